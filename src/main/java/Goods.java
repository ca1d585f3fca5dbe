/*
 * Describes one kind of goods by its id, reading its name, description, note and property rows
 * from the tables that loadGoods reads. loadGoods must run before create, because the constructor
 * reads the name table. Type and subtype come from property row 10.
 */
import java.io.DataInputStream;

public final class Goods extends Item {
    private static DataTable goodsReader;
    private static String[][][] goodsNames;
    private static short[][][] goodsProps;

    public final int id;
    public final String name;
    public final String description;

    public static void loadGoods() {
        try {
            DataInputStream dis = GameWorld.openResource("goods");

            goodsReader = DataTableLoader.load(dis);
            goodsNames = (String[][][]) goodsReader.get("goods_name").getData();
            goodsProps = (short[][][]) goodsReader.get("goods_property").getData();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Goods create(int goodsId) {
        if (goodsId < 0) {
            return null;
        } else {
            return new Goods(goodsId);
        }
    }

    private Goods(int goodsId) {
        this.id = goodsId;
        this.name = goodsNames[goodsId][0][0];
        this.description = goodsNames[goodsId][1][0];
    }

    /**
     * Rows 0 to 13 are read. Any other row returns -1 without touching the table.
     */
    public final short getProperty(int row, int col) {
        if (row >= 0 && row < 14) {
            return goodsProps[this.id][row][col];
        } else {
            return -1;
        }
    }

    /**
     * Returns the table's own row array, so writes through it affect every Goods with this id.
     */
    public final short[][] getProperties() {
        return goodsProps[this.id];
    }

    public final String getNote() {
        return goodsNames[id][2][0];
    }

    public final byte getType() {
        return (byte) this.getProperty(10, 0);
    }

    /**
     * The subtype, column 1 of row 10, is only given for type 1. Other types return -1.
     */
    public final byte getSubType() {
        if (this.getType() != 1) {
            return -1;
        } else {
            return (byte) this.getProperty(10, 1);
        }
    }

    public final int getId() {
        return this.id;
    }
}
