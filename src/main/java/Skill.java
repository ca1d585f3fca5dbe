import java.io.DataInputStream;

/**
 * A skill read from the static skill table. loadSkills must run before any skill is created.
 */
public final class Skill extends Item {
    private static String[][][] skillNames;
    private static short[][][] skillProps;

    /**
     * Tiers of skill numbers 1 to 10 (a skill grid slot plus 1); each tier unlocks from the one
     * before it.
     */
    public static short[][] skillTree;

    public final int id;

    public static void loadSkills() {
        // Any failure is printed and swallowed. The tables then stay null and later lookups throw
        // NullPointerException.
        try {
            DataInputStream dis = GameWorld.openResource("skill");
            DataTable reader = DataTableLoader.load(dis);
            skillNames = (String[][][]) reader.get("skill_name").getData();
            skillProps = (short[][][]) reader.get("skill_property").getData();
            // Only the tree's first record is kept.
            skillTree = ((short[][][]) reader.get("skill_tree").getData())[0];
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Skill(int skillId) {
        this.id = skillId;
    }

    /**
     * Rows outside the table return -1.
     */
    public final short getProperty(int row, int col) {
        // Only the row is checked. A column past the row's end still throws.
        if (row >= 0 && row < skillProps[this.id].length) {
            return skillProps[this.id][row][col];
        }
        return -1;
    }

    public final short[] getValues(int row) {
        return skillProps[this.id][row];
    }

    public static String getName(int skillId) {
        // Record 0 holds the name and record 1 the description.
        return skillNames[skillId][0][0];
    }

    public static String getDescription(int skillId) {
        return skillNames[skillId][1][0];
    }

    public final int getId() {
        return this.id;
    }
}
