/*
 * Builds the game's data tables and three levels as binary files for a runtime loader. `main`
 * stores the output directory in the shared static `dir`, then each builder writes one file
 * through `write`. `write` takes triples of {name, type, nested array} and streams them in a
 * row/cell/value layout. `goods`, `role`, `shop`, `skill` and `quest` fill the tables directly.
 * `town`, `field` and `worldMap` assemble actor state arrays with `actor`, `hero` and `pet`,
 * assemble script bytes with `script`, and pass everything to `level`, which adds the wall grid
 * and other per-level tables.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Writes the data tables (goods, role, shop, skill, quest) and the levels (level0 town, level1
 * field, level2 world map) in DataTableLoader's format. Run by hand:
 * javac -d /tmp/leveldata tools/LevelData.java && java -cp /tmp/leveldata LevelData src/main/resources
 */
public class LevelData {
    /**
     * Output directory shared by every builder, so `main` must set it before the first `write`.
     * Each file is named exactly after its table, with no extension.
     */
    static String dir;

    public static void main(String[] args) throws IOException {
        dir = args[0];
        goods();
        role();
        shop();
        skill();
        quest();
        town();
        field();
        worldMap();
    }

    // One table: its name, then entries of {entry name, type name, 3-level array}.
    static void write(String file, Object... entries) throws IOException {
        // The file name is also written first as the table's own name, so callers must pass the
        // two as one string.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/" + file));
        out.writeUTF(file);
        // Only one byte holds the entry count, so callers must pass complete triples. A level has
        // 8 entries, or 9 when particles are added.
        out.writeByte(entries.length / 3);
        for (int e = 0; e < entries.length; e += 3) {
            out.writeUTF((String) entries[e]);
            String type = (String) entries[e + 1];
            out.writeUTF(type);
            Object data = entries[e + 2];
            int rows = Array.getLength(data);
            // Layout per entry: row count, then each row's cell count, then a zero short, then
            // every cell as a value count followed by its values.
            out.writeShort(rows);
            for (int r = 0; r < rows; r++) {
                out.writeShort(Array.getLength(Array.get(data, r)));
            }
            out.writeShort(0);
            for (int r = 0; r < rows; r++) {
                Object row = Array.get(data, r);
                for (int i = 0; i < Array.getLength(row); i++) {
                    Object cell = Array.get(row, i);
                    out.writeShort(Array.getLength(cell));
                    for (int j = 0; j < Array.getLength(cell); j++) {
                        Object v = Array.get(cell, j);
                        // The type string picks the value width: modified UTF, byte, short, or a
                        // 4-byte int for anything else, so "int" falls to the last branch. A boxed
                        // value of another type fails the cast with ClassCastException.
                        if (type.equals("string")) {
                            out.writeUTF((String) v);
                        } else if (type.equals("byte")) {
                            out.writeByte((Byte) v);
                        } else if (type.equals("short")) {
                            out.writeShort((Short) v);
                        } else {
                            out.writeInt((Integer) v);
                        }
                    }
                }
            }
        }
        out.close();
    }

    /**
     * Narrows each int by dropping its high bits; every value passed in this file fits a short.
     */
    static short[] s(int... v) {
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (short) v[i];
        }
        return r;
    }

    /**
     * Each line becomes its own row with one cell, so a good's name, description and price text
     * are rows 0, 1 and 2.
     */
    static String[][] text(String... lines) {
        String[][] r = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            r[i] = new String[] {lines[i]};
        }
        return r;
    }

    // Goods rows: 0 attack, 1 defence, 2 HP restored (negative: percent of max), 3 MP restored,
    // 4 max HP, 5 max MP, 6 dodge, 7 critical, 8 experience bonus, 10 {type, slot}, 13 price.
    static void goods() throws IOException {
        String[][][] names = {
            text("小还丹", "恢复100点生命。", "价格：20"),
            text("大还丹", "恢复一半生命。", "价格：60"),
            text("回气丹", "恢复50点法力。", "价格：30"),
            text("力士符", "攻击+10，经验+20%。", "价格：80"),
            text("金刚符", "防御+10，生命上限+100。", "价格：80"),
            text("轻身符", "闪避+50。", "价格：80"),
            text("破军符", "暴击+50，法力上限+30。", "价格：80"),
            text("兽皮", "野狼的皮，可以卖钱。", "价格：10")};
        int[][] rows = {
            {0, 0, 100, 0, 0, 0, 0, 0, 0, 3, 0, 20},
            {0, 0, -50, 0, 0, 0, 0, 0, 0, 3, 0, 60},
            {0, 0, 0, 50, 0, 0, 0, 0, 0, 3, 0, 30},
            {10, 0, 0, 0, 0, 0, 0, 0, 20, 1, 0, 80},
            {0, 10, 0, 0, 100, 0, 0, 0, 0, 1, 1, 80},
            {0, 0, 0, 0, 0, 0, 50, 0, 0, 1, 2, 80},
            {0, 0, 0, 0, 0, 30, 0, 50, 0, 1, 3, 80},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10}};
        // Every good gets 14 rows: rows 0 to 8 are copied straight across, and rows 9, 11 and 12
        // hold zero. For 力士符, `{10,…,20,1,0,80}` gives row 0 = 10, row 8 = 20, row 10 = {1, 0} and
        // row 13 = 80.
        short[][][] props = new short[rows.length][14][];
        for (int g = 0; g < rows.length; g++) {
            for (int r = 0; r < 9; r++) {
                props[g][r] = s(rows[g][r]);
            }
            props[g][9] = s(0);
            props[g][10] = s(rows[g][9], rows[g][10]);
            props[g][11] = s(0);
            props[g][12] = s(0);
            props[g][13] = s(rows[g][11]);
        }
        write("goods", "goods_name", "string", names, "goods_property", "short", props);
    }

    // Role rows: 6 main skill, 7 skills learnt at start (ids above 0), 8 start level, 9 goods.
    static void role() throws IOException {
        short[][][] props = new short[2][10][];
        for (int r = 0; r < 2; r++) {
            for (int i = 0; i < 6; i++) {
                props[r][i] = s(0);
            }
            // The main skill id equals the role index, so role 0 uses skill 0 and role 1 uses
            // skill 1.
            props[r][6] = s(r);
            props[r][7] = s(0);
            props[r][8] = s(1);
        }
        props[0][9] = s(0, 0, 2);
        props[1][9] = s(-1);
        // Per level: attack, defence, max HP, max MP, dodge, critical, experience to the next.
        short[][][] levels = new short[41][7][];
        for (int l = 0; l <= 40; l++) {
            // Stats grow linearly with the level. At level 10: attack 42, defence 24, HP 500, MP
            // 160, dodge 80, critical 110, and 340 experience to the next level. Level 40 peaks at
            // HP 1700, so every value stays within a short.
            int[] v = {12 + 3 * l, 4 + 2 * l, 100 + 40 * l, 60 + 10 * l, 60 + 2 * l, 80 + 3 * l, 40 + 30 * l};
            for (int i = 0; i < 7; i++) {
                levels[l][i] = s(v[i]);
            }
        }
        write("role", "role_name", "string", new String[][][] {text("勇士"), text("灵狐")},
            "role_property", "short", props, "role_levelup_0", "short", levels);
    }

    static void shop() throws IOException {
        // Row 0 lists goods 0 to 6, so good 7 (兽皮) is never offered.
        write("shop", "shop_name", "string", new String[][][] {text("杂货铺")},
            "shop_data", "short", new short[][][] {{s(0, 1, 2, 3, 4, 5, 6), s(-1)}});
    }

    // Skill rows: 0 damage, 3 cost, 4 passive {stat, amount} pairs, 5 pose, 6 slot, 8 kind
    // (1 passive). Skills 2 to 11 sit in the skill screen's slots 0 to 9.
    static void skill() throws IOException {
        String[][][] names = {
            text("普通攻击", "连按攻击键可以连击。"), text("撕咬", "宠物的攻击。"),
            text("旋风斩", "1键施放，消耗20法力。"), text("强身", "攻击+8。"),
            text("突刺", "3键施放，消耗30法力。"), text("铁骨", "防御+8。"),
            text("气海", "生命上限+10%，法力上限+20。"), text("凝神", "法力上限+40。"),
            text("合击", "7键与宠物合体攻击，消耗100内力。"), text("身法", "闪避+50。"),
            text("会心", "暴击+50。"), text("悟性", "经验+20%。")};
        // Each active entry is {damage, cost, pose, slot}, and passives hold null. The array stops
        // at skill 8, so skills 9 to 11 take the zero default below.
        int[][] active = {{10, 0, 10, 0}, {8, 0, 4, 0}, {30, 20, 11, 0}, null, {40, 30, 12, 1}, null, null, null,
            {60, 100, 13, 2}};
        short[][] passive = {null, null, null, s(5, 8), null, s(6, 8), s(1, -10, 3, 20), s(3, 40), null,
            s(8, 50), s(7, 50), s(14, 20)};
        short[][][] props = new short[12][9][];
        for (int k = 0; k < 12; k++) {
            // The length check is needed because `active` has 9 entries against 12 skills;
            // indexing `active[9]` would throw.
            int[] a = k < active.length && active[k] != null ? active[k] : new int[] {0, 0, 0, 0};
            props[k][0] = s(a[0]);
            props[k][1] = s(0);
            props[k][2] = s(0);
            props[k][3] = s(a[1]);
            // A skill without a passive still gets a {0, 0} pair. Skill 6 carries two pairs in one
            // cell.
            props[k][4] = passive[k] != null ? passive[k] : s(0, 0);
            props[k][5] = s(a[2]);
            props[k][6] = s(a[3]);
            props[k][7] = s(0);
            // Kind comes only from whether a passive pair exists, so every other skill gets kind
            // 2.
            props[k][8] = s(passive[k] != null ? 1 : 2);
        }
        // One tree whose five rows hold the ids 1 to 10 in groups of 2, 2, 3, 2 and 1.
        short[][][] tree = {{s(1, 2), s(3, 4), s(5, 6, 7), s(8, 9), s(10)}};
        write("skill", "skill_name", "string", names, "skill_property", "short", props, "skill_tree", "short", tree);
    }

    static void quest() throws IOException {
        write("quest", "quest_name", "string", new String[][][] {
            text("清剿野狼", "村长托付：村外野狼成群，去野外清剿它们。"),
            text("收集兽皮", "杂货铺收购兽皮，打败野狼可以得到。"),
            text("拜访村长", "回村向村长复命。")});
    }

    // An actor's state: 0 class, 1 id, 2 flags, 5 scripts on (0) or off (-1), 6 animation set,
    // 8 x, 9 y, 10-13 box, 15 facing, 17 1 = stats from the role table, 18 role, 19.. per class.
    static short[] actor(int cls, int id, int flags, int set, int x, int y, int[] box, boolean scripts) {
        // Fields that are not set stay 0. Each box corner is copied in, so the caller's box array
        // is never stored.
        short[] st = new short[43];
        st[0] = (short) cls;
        st[1] = (short) id;
        st[2] = (short) flags;
        st[5] = (short) (scripts ? 0 : -1);
        st[6] = (short) set;
        st[8] = (short) x;
        st[9] = (short) y;
        for (int i = 0; i < 4; i++) {
            st[10 + i] = (short) box[i];
        }
        st[15] = 1;
        // These three fields start at -1 rather than 0 for every actor.
        st[25] = st[27] = st[29] = -1;
        return st;
    }

    /**
     * Shared zero box; this is harmless because `actor` copies its values.
     */
    static final int[] NONE = {0, 0, 0, 0};

    static short[] hero(int x, int y) {
        // Class 8, id 0, flags 8 and animation set 0, with scripts off and stats taken from the
        // role table.
        short[] st = actor(8, 0, 8, 0, x, y, NONE, false);
        st[17] = 1;
        return st;
    }

    // The pet, hidden until summoned: level from role 1, scale 10, attack range 50, chance 30,
    // cooldown 20.
    static short[] pet(int x, int y) {
        short[] st = actor(5, 1, 256, 1, x, y, NONE, false);
        st[17] = 1;
        st[18] = 1;
        st[19] = 10;
        st[22] = 50;
        st[23] = 30;
        st[24] = 20;
        return st;
    }

    // Script bytes: header {trigger, argument, argument, once}, then commands (GameWorld.runScript).
    static byte[] script(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = (byte) b[i];
        }
        return r;
    }

    /**
     * High byte of a two-byte value: `hi(340)` is 1, and `340 & 255` is 84.
     */
    static int hi(int v) {
        return v >> 8;
    }

    static void level(String file, int w, int h, int[] camera, int ground, int wall, int[][] wallBoxes,
            String[] texts, int[] particles, byte[] classes, short[] types, short[][] states, byte[][][] scripts)
            throws IOException {
        // One wall cell per 16x16 pixel tile, so the town's 400x320 is 20 rows by 25 columns.
        byte[][] walls = new byte[h / 16][w / 16];
        for (int[] b : wallBoxes) {
            // Boxes are {col0, row0, col1, row1} in tiles, inclusive at both ends. A box past the
            // grid throws ArrayIndexOutOfBoundsException.
            for (int r = b[1]; r <= b[3]; r++) {
                for (int c = b[0]; c <= b[2]; c++) {
                    walls[r][c] = 1;
                }
            }
        }
        short[][][] stateRows = new short[states.length][][];
        for (int i = 0; i < states.length; i++) {
            // Each actor's state becomes one row holding a single cell.
            stateRows[i] = new short[][] {states[i]};
        }
        // `classes`, `types`, `states` and `scripts` are indexed by actor. In every level here
        // `classes[i]` equals `states[i][0]` and all four have the same length.
        Object[] entries = {"level_info", "short", new short[][][] {{s(w, h), s(camera)}},
            "level_walls", "byte", new byte[][][] {walls},
            "level_colour", "int", new int[][][] {{{ground, wall}}},
            "level_text", "string", new String[][][] {{texts}},
            "actor_class", "byte", new byte[][][] {{classes}},
            "actor_type", "short", new short[][][] {{types}},
            "actor_state", "short", stateRows,
            "actor_script", "byte", scripts};
        // The particle table is added as a ninth entry only when particles are given.
        if (particles != null) {
            Object[] more = new Object[entries.length + 3];
            System.arraycopy(entries, 0, more, 0, entries.length);
            more[entries.length] = "level_particle";
            more[entries.length + 1] = "int";
            more[entries.length + 2] = new int[][][] {{particles}};
            entries = more;
        }
        write(file, entries);
    }

    // The town: the elder walks up, the lantern glows, a quest is given and the elder walks back to
    // his place, where he keeps the shop; the crystal saves, and the opening on the right leads to
    // the world map.
    static void town() throws IOException {
        // The elder: class 2, id 2, animation set 4, at (300, 130), with scripts on.
        short[] npc = actor(2, 2, 0, 4, 300, 130, new int[] {276, 104, 324, 150}, true);
        npc[23] = 1;
        short[] saveCrystal = actor(1, 4, 0, 5, 100, 130, new int[] {80, 104, 120, 150}, true);
        // The right wall column covers only rows 0 to 14, leaving rows 15 to 18 (y 240 to 303)
        // open under the exit box x 372..400, y 236..304. In the last script, `hi(200), 200, 0,
        // 130` moves the elder to (200, 130) and `hi(300), 300, 0, 130` returns him to his start
        // at (300, 130). Header `once` = 1 marks that script.
        level("level0", 400, 320, new int[] {16, 72, 399, 304}, 0x4a6b3a, 0x2b2b2b,
            new int[][] {{0, 0, 24, 3}, {0, 0, 0, 19}, {0, 19, 24, 19}, {24, 0, 24, 14}, {10, 12, 14, 14}},
            new String[] {"村长：勇士，你终于来了！&请随我来。", "村长：村外野狼成群，伤了不少乡亲。请去野外清剿它们！",
                "获得任务：$清剿野狼", "村长：出发前要备些药品吗？", "游戏已保存。"},
            null,
            new byte[] {8, 5, 2, 1, 1, 0, 0},
            new short[] {0, 16, 0, 0, 0, 0, 0},
            new short[][] {hero(80, 220), pet(80, 225), npc, actor(1, 3, 0, 5, 240, 100, NONE, false), saveCrystal,
                actor(0, 5, 0, -1, 0, 0, new int[] {372, 236, 400, 304}, true),
                actor(0, 6, 0, -1, 0, 0, NONE, true)},
            new byte[][][] {{}, {}, {script(3, 0, 0, 0, 1, 4, 3, 5, 0, 0)}, {},
                {script(3, 0, 0, 0, 7, 1, 0, 4, 0)},
                {script(2, 0, 0, 0, 8, 2, 0, 0, 0, 0)},
                {script(1, 0, 0, 1, 1, 4, 0, 2, 2, hi(200), 200, 0, 130, 0, 3, 3, 3, 1, 2, 1, 4, 1, 6, 0, 1, 0, 2, 2, 2, hi(300), 300, 0, 130, 0, 3, 0)}});
    }

    // The field: two wolves, a crate with a drop, falling leaves, and the way back on the left.
    static void field() throws IOException {
        // Eight actors in a fixed order: hero, pet, two wolves, crate, the class-4 actor, the exit
        // and a script-less class-0 actor. This order matches `classes` and `scripts` below.
        short[][] states = new short[8][];
        states[0] = hero(48, 190);
        states[1] = pet(48, 195);
        for (int i = 0; i < 2; i++) {
            short[] wolf = actor(2, 2 + i, 8, 2, 300 + 60 * i, 150 + 130 * i, NONE, false);
            // Pairs of {state index, value}. For example, 19→14 and 33→60 are written into the
            // wolf's state.
            int[] v = {19, 14, 20, 3, 23, 90, 25, 0, 26, 100, 33, 60, 34, 40, 35, 5, 36, 20, 37, 45, 39, 30,
                41, 7, 42, 15};
            for (int k = 0; k < v.length; k += 2) {
                wolf[v[k]] = (short) v[k + 1];
            }
            states[2 + i] = wolf;
        }
        short[] crate = actor(3, 4, 8, 3, 200, 300, new int[] {186, 272, 214, 300}, false);
        crate[23] = 30;
        crate[33] = 100;
        crate[34] = 20;
        crate[35] = 5;
        crate[41] = 0;
        states[4] = crate;
        states[5] = actor(4, 5, 256, 30, 0, 0, NONE, false);
        states[6] = actor(0, 6, 0, -1, 0, 0, new int[] {0, 156, 20, 228}, true);
        states[7] = actor(0, 7, 0, -1, 0, 0, NONE, false);
        // The left wall column skips rows 10 to 13 (y 160 to 223), the gap that the exit box y
        // 156..228 at x 0..20 covers.
        level("level1", 480, 400, new int[] {8, 40, 470, 392}, 0x6b8a3a, 0x3a2a1a,
            new int[][] {{0, 0, 29, 1}, {0, 24, 29, 24}, {29, 0, 29, 24}, {0, 0, 0, 9}, {0, 14, 0, 24},
                {12, 8, 16, 9}},
            new String[] {""},
            new int[] {9, 0, 20, 0, -10, 240, 0, -20, -20, 260, 330, 4, 0, 3, -1, 1, 0, 1},
            new byte[] {8, 5, 2, 2, 3, 4, 0, 0},
            new short[] {0, 16, 0, 0, 0, 0, 0, 0},
            states,
            new byte[][][] {{}, {}, {}, {}, {}, {}, {script(2, 0, 0, 0, 8, 2, 0, 0, 0, 0)}, {}});
    }

    // The world map: a cursor, the town and the field; choosing one sends event 76 with its id.
    static void worldMap() throws IOException {
        // Two markers of class 7 whose ids, 3 and 4, are the arguments the two scripts below match
        // against.
        short[] town = actor(7, 3, 16, 6, 70, 220, new int[] {46, 196, 94, 240}, false);
        short[] field = actor(7, 4, 16, 6, 170, 100, new int[] {146, 76, 194, 120}, false);
        // Each script follows command 8 with a level number and two-byte x and y. The field script
        // sends the hero to (48, 190), which is the field hero's start position. The town script
        // lands at (340, 250), left of the town exit box.
        level("level2", 240, 320, new int[] {0, 0, 240, 320}, 0x8a7a4a, 0x5a4a2a, new int[0][],
            new String[] {""}, null,
            new byte[] {6, 7, 7, 0},
            new short[] {0, 16, 16, 0},
            new short[][] {actor(6, 2, 0, 7, 120, 160, NONE, false), town, field, actor(0, 5, 0, -1, 0, 0, NONE, true)},
            new byte[][][] {{}, {}, {},
                {script(4, 76, 3, 0, 8, 0, hi(340), 340 & 255, 0, 250), script(4, 76, 4, 0, 8, 1, 0, 48, 0, 190)}});
    }
}
