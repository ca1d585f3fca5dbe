public final class TableEntry {
	/**
	 * The type byte is not stored, so callers must cast getData by the type they expect.
	 */
	TableEntry(String entryName, byte type, Object entryData) {
		name = entryName;
		data = entryData;
	}

	public final String getName() {
		return name;
	}

	public final Object getData() {
		return data;
	}

	private String name;

	private Object data;

}
