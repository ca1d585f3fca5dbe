public final class DataTable {
	DataTable(String tableName, TableEntry[] set) {
		entries = set;
	}

	/**
	 * Returns the first entry with a matching name, or null when none matches.
	 */
	public final TableEntry get(String name) {
		for (int i = 0; i < entries.length; i++)
			if (entries[i].getName().equals(name))
				return get(i);
		return null;
	}

	private TableEntry get(int index) {
		if (index < 0 || index >= entries.length)
			return null;
		return entries[index];
	}

	private TableEntry[] entries;
}
