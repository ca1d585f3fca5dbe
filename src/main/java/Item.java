/**
 * Common base of Goods, Equipment and Skill: a counted entry read from a data table.
 */
public abstract class Item {
    /**
     * How many of this item are held; a new one holds 1.
     */
    public int count = 1;

    public abstract short getProperty(int row, int col);

    public abstract int getId();
}
