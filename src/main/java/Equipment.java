/**
 * Wraps an equipment table index as an Item. create returns null for a negative index and
 * otherwise returns a new instance whose getId is that index.
 */
public final class Equipment extends Item {
    public final int index;

    public static Equipment create(int equipIndex) {
        if (equipIndex < 0) {
            return null;
        } else {
            return new Equipment(equipIndex);
        }
    }

    private Equipment(int equipIndex) {
        this.index = equipIndex;
    }

    public final short getProperty(int row, int col) {
        if (row >= 0 && row < 9) {
            short[] props = null;
            return props[col];
        }
        return -1;
    }

    public final int getId() {
        return this.index;
    }
}
