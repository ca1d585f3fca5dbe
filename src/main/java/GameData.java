/*
 * Holds the player's shared inventory state and the role and shop tables read from resources.
 * loadRoleData must run before the level, role and shop methods, because they index those tables
 * directly. Goods live in one Vector: addGoods merges entries with an equal id and consumeGoods
 * draws them down. save and load handle that list, the twelve equipment slots, the coin count and
 * the list positions of the two selected goods, always in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class GameData {
    private static int coins = 200;

    private static Vector goodsList = new Vector();

    public static Goods selectedGoods = null;
    public static Goods secondaryGoods = null;

    private static Equipment[] equipSlots = new Equipment[12];

    private static short[][][] roleProperties;

    private static short[][][][] levelUpTables;

    private static short[][][] shopData;

    private GameData() {
    }

    /**
     * Sets the level and two level values from column 6 of table 0. stats[15] gets the previous
     * level's value, or 0 at level 1, and stats[11] gets the current one. After recalcStats,
     * stats[1] is copied to stats[2] and stats[3] to stats[4], so those take the recalculated
     * values.
     */
    public static void setLevel(PlayerActor2 unit, int level) {
        if (unit == null) {
            return;
        }
        unit.stats[9] = level;
        unit.stats[15] = level > 1 ? GameData.getLevelValue(0, level - 1, 6) : 0;
        unit.stats[11] = GameData.getLevelValue(0, level, 6);
        unit.recalcStats();
        unit.stats[2] = unit.stats[1];
        unit.stats[4] = unit.stats[3];
    }

    public static void setLevel(EnemyUnit enemy, int level) {
        if (enemy == null) {
            return;
        }
        enemy.stats[9] = level;
        enemy.stats[15] = level > 1 ? GameData.getLevelValue(0, level - 1, 6) : 0;
        // Enemies get 70 percent of the table value with integer division, e.g. 155 gives 7*155/10
        // = 108.
        enemy.stats[11] = 7 * GameData.getLevelValue(0, level, 6) / 10;
        enemy.recalcStats();
        enemy.stats[2] = enemy.stats[1];
        enemy.stats[4] = enemy.stats[3];
    }

    public static void applyRoleDefaults(PlayerActor2 player) {
        if (player == null) {
            return;
        }

        // state[18] is used as the row index into roleProperties.
        short roleId = player.state[18];
        // Row 8, column 0 holds the starting level.
        GameData.setLevel(player, roleProperties[roleId][8][0]);

        // Row 6, entry 0 is the main weapon skill id. A negative id leaves mainWeapon unchanged.
        if (roleProperties[roleId][6].length > 0 && roleProperties[roleId][6][0] >= 0) {
            player.mainWeapon = new Skill(roleProperties[roleId][6][0]);
        }

        // Row 7 lists the skills applied to the player. Only ids above 0 are used, so an entry of
        // 0 is skipped here, unlike in rows 6 and 9.
        for (int i = 0; i < roleProperties[roleId][7].length; i++) {
            if (roleProperties[roleId][7][i] > 0) {
                player.applyItem(new Skill(roleProperties[roleId][7][i]));
            }
        }

        // Row 9 lists starting goods. Each non-negative id adds one unit via addGoods, so repeated
        // ids merge into one entry.
        for (int i = 0; i < roleProperties[roleId][9].length; i++) {
            if (roleProperties[roleId][9][i] >= 0) {
                GameData.addGoods(Goods.create(roleProperties[roleId][9][i]));
            }
        }
    }

    public static void applyRoleLevel(EnemyUnit enemy) {
        if (enemy == null) {
            return;
        }
        short roleId = enemy.state[18];
        GameData.setLevel(enemy, roleProperties[roleId][8][0]);

        if (roleProperties[roleId][6].length > 0 && roleProperties[roleId][6][0] >= 0) {
            enemy.skill = new Skill(roleProperties[roleId][6][0]);
        }
    }

    /**
     * Only table 0 is filled by loadRoleData. The result is the first element of the stat cell.
     */
    public static short getLevelValue(int table, int level, int stat) {
        return levelUpTables[table][level][stat][0];
    }

    public static void addGoods(Goods item) {
        if (item == null) {
            return;
        }

        // An id already in the list gains exactly one unit, whatever count the new item carries.
        // Otherwise the item object itself is stored.
        boolean merged = false;
        Enumeration en = GameData.goodsList.elements();

        while (en.hasMoreElements()) {
            Goods existing = (Goods) en.nextElement();
            if (existing.id == item.id) {
                existing.count++;
                merged = true;
                break;
            }
        }

        if (!merged) {
            goodsList.addElement(item);
        }
    }

    /**
     * Takes units from entries with the given id in list order. An entry of 3 with quantity 5 is
     * removed and 2 remain due for later matches; an entry of 5 with quantity 2 drops to 3. A
     * negative quantity removes the first matching entry outright.
     */
    public static void consumeGoods(int itemId, int quantity) {
        Enumeration en = GameData.goodsList.elements();

        while (en.hasMoreElements()) {
            Goods g = (Goods) en.nextElement();

            if (g.id == itemId) {
                if (quantity < 0) {
                    goodsList.removeElement(g);
                    return;
                }

                if (g.count <= quantity) {
                    quantity -= g.count;
                    g.count = 0;
                    goodsList.removeElement(g);
                } else {
                    g.count -= quantity;
                    quantity = 0;
                }
            }
        }
    }

    /**
     * Returns an array in list order that holds the same Goods objects the list does.
     */
    public static Goods[] getGoodsArray() {
        Goods[] array = new Goods[goodsList.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (Goods) goodsList.elementAt(i);
        }
        return array;
    }

    public static void loadRoleData() {
        try {
            // Any failure is printed and swallowed, which leaves the tables as they were, possibly
            // null.
            DataInputStream dis = GameWorld.openResource("role");
            DataTable reader = DataTableLoader.load(dis);
            reader.get("role_name");
            GameData.roleProperties = (short[][][]) reader.get("role_property").getData();

            // Only slot 0 of the level-up tables is read.
            GameData.levelUpTables = new short[2][][][];
            GameData.levelUpTables[0] = (short[][][]) reader.get("role_levelup_0").getData();
            dis.close();

            dis = GameWorld.openResource("shop");
            reader = DataTableLoader.load(dis);
            GameData.shopData = (short[][][]) reader.get("shop_data").getData();
            reader.get("shop_name");
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row 0 of a shop holds goods ids and row 1 holds equipment ids. Negative ids are skipped, and
     * goods come before equipment in the result.
     */
    public static Item[] getShopItems(byte shopId) {
        Vector items = new Vector();
        short[] goodsIds = GameData.shopData[shopId][0];
        short[] equipIds = GameData.shopData[shopId][1];

        for (int i = 0; i < goodsIds.length; i++) {
            if (goodsIds[i] >= 0) {
                items.addElement(Goods.create(goodsIds[i]));
            }
        }

        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] >= 0) {
                items.addElement(Equipment.create(equipIds[i]));
            }
        }

        Item[] itemArray = new Item[items.size()];
        int idx = 0;
        Enumeration en = items.elements();
        while (en.hasMoreElements()) {
            itemArray[idx] = (Item) en.nextElement();
            idx++;
        }

        return itemArray;
    }

    /**
     * Layout: the goods count, then an id short and a count short per goods entry. Next, for each
     * equipment slot, a boolean followed, when true, by index and count shorts. Last come coins
     * and the list positions of selectedGoods and secondaryGoods, with -1 when absent. load must
     * read in exactly this order.
     */
    public static void save(DataOutputStream dos) throws IOException {
        dos.writeInt(GameData.goodsList.size());

        int selectedIdx = -1;
        int secondaryIdx = -1;

        int i = 0;
        Enumeration en = goodsList.elements();
        while (en.hasMoreElements()) {
            Goods g = (Goods) en.nextElement();
            dos.writeShort(g.id);
            dos.writeShort(g.count);
            // Matched by identity, so the saved positions point at these exact list entries.
            if (g == selectedGoods) {
                selectedIdx = i;
            }
            if (g == secondaryGoods) {
                secondaryIdx = i;
            }
            i++;
        }

        for (i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] != null) {
                dos.writeBoolean(true);
                dos.writeShort(equipSlots[i].index);
                dos.writeShort(equipSlots[i].count);
            } else {
                dos.writeBoolean(false);
            }
        }

        dos.writeInt(coins);
        dos.writeInt(selectedIdx);
        dos.writeInt(secondaryIdx);
    }

    public static void load(DataInputStream dis) throws IOException {
        // The goods list is replaced entirely rather than merged into.
        GameData.goodsList.removeAllElements();
        int size = dis.readInt();

        for (int i = 0; i < size; i++) {
            short id = dis.readShort();
            short stock = dis.readShort();
            Goods g = Goods.create(id);
            g.count = stock;
            GameData.goodsList.addElement(g);
        }

        for (int i = 0; i < equipSlots.length; i++) {
            boolean hasEquip = dis.readBoolean();

            if (hasEquip) {
                short id = dis.readShort();
                short stock = dis.readShort();
                Equipment eq = Equipment.create(id);
                eq.count = stock;
                equipSlots[i] = eq;
            } else {
                equipSlots[i] = null;
            }
        }

        GameData.coins = dis.readInt();

        // The positions refer to the goods list just rebuilt, in the order in which it was saved.
        int selectedIdx = dis.readInt();
        if (selectedIdx >= 0) {
            GameData.selectedGoods = (Goods) GameData.goodsList.elementAt(selectedIdx);
        } else {
            GameData.selectedGoods = null;
        }

        int secondaryIdx = dis.readInt();
        if (secondaryIdx >= 0) {
            GameData.secondaryGoods = (Goods) GameData.goodsList.elementAt(secondaryIdx);
        } else {
            GameData.secondaryGoods = null;
        }
    }
}
