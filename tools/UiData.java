import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder UI data ud.bin (frames and groups) and ur.bin (images)
 * read by GameUi. Every image is a plain block of colour.
 * Usage: java UiData OUTPUT_DIR
 */
public class UiData {

    // Colours
    static final int BLACK = 0x000000, BACK = 0x101018, PLATE = 0x2A2F45, FRAME = 0x404860;
    static final int INNER = 0x1A1E2C, GOLD = 0xC09030, EMPTY = 0x202020;
    static final int HP = 0xD03030, MP = 0x3060D0, EN = 0xE0C030, EXP = 0x40B040;

    // Frames: image regions {img, 0, 0, w, h} and layout rects {-1, 0, 0, 0, w, h}
    static List<short[]> frames = new ArrayList<short[]>();
    static Map<String, Integer> frameIds = new HashMap<String, Integer>();
    // Images: {rgb, w, h, border}, one per distinct block
    static List<int[]> images = new ArrayList<int[]>();
    static Map<String, Integer> imageIds = new HashMap<String, Integer>();
    // animTable[i][j][k] = list of {frame, relX, relY} triples
    static List<List<List<List<Short>>>> table = new ArrayList<List<List<List<Short>>>>();
    static List<Short> seq;
    static int cx, cy; // point the current group is drawn around
    static int border = 1; // 1 = blocks get a darker 1-px border

    public static void main(String[] args) throws IOException {
        // Without an argument the files are written to the current directory.
        File dir = new File(args.length > 0 ? args[0] : ".");
        build();
        writeUd(new File(dir, "ud.bin"));
        writeUr(new File(dir, "ur.bin"));
        System.out.println(frames.size() + " frames, " + images.size() + " images");
    }

    // ---- building helpers ----

    // Start group id, drawn around the screen centre.
    static void group(int id) {
        groupAt(id, 120, 160);
    }

    // Start group id, drawn around (x, y).
    static void groupAt(int id, int x, int y) {
        // A group id packs three indexes as i << 16 | j << 8 | k, each 0..255. For example, 65541
        // is (1, 0, 5) and 590848 is (9, 4, 0). Skipped lower indexes are padded with empty
        // sequences, which writeUd fills.
        int i = id >> 16 & 255, j = id >> 8 & 255, k = id & 255;
        while (table.size() <= i) table.add(new ArrayList<List<List<Short>>>());
        List<List<List<Short>>> lj = table.get(i);
        while (lj.size() <= j) lj.add(new ArrayList<List<Short>>());
        List<List<Short>> lk = lj.get(j);
        while (lk.size() <= k) lk.add(new ArrayList<Short>());
        // Starting an id that was already started appends to its sequence, so build must run only
        // once per process.
        seq = lk.get(k);
        cx = x;
        cy = y;
    }

    // Start group id, drawn centred on rect r.
    static void groupOn(int id, int[] r) {
        // Takes the centre with halved width and height. The pet rect r(0, 42, 96, 22) gives (48,
        // 53).
        groupAt(id, r[0] + (r[2] >> 1), r[1] + (r[3] >> 1));
    }

    static void add(int frame, int relX, int relY) {
        seq.add((short) frame);
        seq.add((short) relX);
        seq.add((short) relY);
    }

    static int frame(short[] f) {
        // Frames are shared by content: equal arrays get the same id.
        String key = Arrays.toString(f);
        Integer id = frameIds.get(key);
        if (id == null) {
            id = frames.size();
            frames.add(f);
            frameIds.put(key, id);
        }
        return id;
    }

    static int image(int rgb, int w, int h) {
        // The border flag is part of the key, so the same colour and size with and without a
        // border become two images.
        String key = rgb + "," + w + "," + h + "," + border;
        Integer id = imageIds.get(key);
        if (id == null) {
            id = images.size();
            images.add(new int[]{rgb, w, h, border});
            imageIds.put(key, id);
        }
        return id;
    }

    // Colour block with its top-left at screen (x, y).
    static void block(int rgb, int x, int y, int w, int h) {
        int f = frame(new short[]{(short) image(rgb, w, h), 0, 0, (short) w, (short) h});
        // Stores the offset from the group's drawing point to the block's centre. In group 0, a
        // 200x110 block at (20, 30) has its centre at (120, 85) and is stored as (0, -75).
        add(f, x + (w >> 1) - cx, y + (h >> 1) - cy);
    }

    static void block(int rgb, int[] r) {
        block(rgb, r[0], r[1], r[2], r[3]);
    }

    // Colour block centred on the group's drawing point, moved by (dx, dy).
    static void center(int rgb, int w, int h, int dx, int dy) {
        int f = frame(new short[]{(short) image(rgb, w, h), 0, 0, (short) w, (short) h});
        add(f, dx, dy);
    }

    // Layout rectangle at screen (x, y); GameUi always places rects around (120, 160).
    static void rect(int x, int y, int w, int h) {
        int f = frame(new short[]{-1, 0, 0, 0, (short) w, (short) h});
        // Offsets are taken from (120, 160) whatever the group's drawing point is. In groupOn
        // groups, blocks and rects therefore use different origins.
        add(f, x + (w >> 1) - 120, y + (h >> 1) - 160);
    }

    static void rect(int[] r) {
        rect(r[0], r[1], r[2], r[3]);
    }

    // Full-screen backdrop from eight 240x40 strips.
    static void backdrop(int rgb) {
        // Strips are drawn without a border so they join without dark seams. The flag is set back
        // to 1 afterwards, so anything that changes it must restore 1 too. Eight strips of 40
        // cover the 320-pixel height.
        border = 0;
        for (int y = 0; y < 320; y += 40) block(rgb, 0, y, 240, 40);
        border = 1;
    }

    static int[] r(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    // ---- the groups ----

    static void build() {
        // Main menu: title art, menu plate, selection area and arrows
        group(0);
        block(0x703020, 20, 30, 200, 110);
        block(PLATE, 30, 214, 180, 36);
        rect(70, 220, 100, 24);
        rect(46, 226, 6, 12);
        rect(188, 226, 6, 12);
        group(1);
        center(0xF0D040, 6, 12, 0, 0);
        group(2);
        center(0xF0D040, 6, 12, 0, 0);
        int[] sel = {0xB04040, 0x40A040, 0x4060C0, 0, 0, 0xA040A0, 0x40A0A0, 0xA08040};
        for (int k = 0; k < 8; k++) {
            // Zero entries skip groups 259 and 260. These stay empty and get the filler frame.
            if (sel[k] != 0) {
                group(256 + k);
                center(sel[k], 100, 24, 0, 0);
            }
        }

        // Loading screen: progress bar and tip box
        group(512);
        backdrop(BLACK);
        block(PLATE, 14, 140, 212, 88);
        block(EMPTY, 26, 246, 188, 14);
        rect(30, 248, 180, 10);
        rect(20, 146, 200, 75);
        group(513);
        center(0x40B0E0, 180, 10, 0, 0);

        hud();
        menus();
        messages();
        glyphs();

        // Menu cursor trail, head first
        group(524288);
        center(0xFFF080, 6, 6, 0, 4);
        group(524289);
        center(0xC0B060, 4, 4, 0, 4);
        group(524290);
        center(0x807040, 2, 2, 0, 4);
    }

    static void hud() {
        int[] hp = r(42, 5, 94, 7), mp = r(42, 16, 94, 7), en = r(42, 27, 70, 5);
        int[] port = r(2, 2, 36, 36), star = r(190, 4, 22, 22), hash = r(214, 4, 22, 22);
        int[][] skill = {r(124, 294, 24, 24), r(150, 294, 24, 24), r(176, 294, 24, 24)};
        int[] hitBadge = r(186, 82, 50, 14), hitNum = r(150, 60, 86, 20);
        int[] pet = r(0, 42, 96, 22), petHp = r(26, 46, 66, 5), petExp = r(26, 55, 66, 5);
        int[] keyL = r(2, 304, 30, 14), keyR = r(208, 304, 30, 14);

        group(65536);
        block(PLATE, 0, 0, 140, 40);
        block(HP, hp);
        block(MP, mp);
        block(EN, en);
        block(INNER, star);
        block(INNER, hash);
        rect(hp);
        rect(mp);
        rect(en);
        rect(port);
        rect(star);
        rect(hash);
        for (int[] s : skill) rect(s);
        // Five 12-pixel slot rects 14 pixels apart, from x 40 to 96. Their colours are in groups
        // 66048 to 66052.
        for (int i = 0; i < 5; i++) rect(40 + 14 * i, 300, 12, 12);
        rect(hitBadge);
        rect(hitNum);
        rect(pet);
        rect(petHp);
        rect(petExp);
        rect(keyL);
        rect(keyR);

        group(65537); // portrait
        center(0x806050, 36, 36, 0, 0);
        group(65538); // emptied parts of the bars
        center(EMPTY, 94, 7, 0, 0);
        group(65539);
        center(EMPTY, 94, 7, 0, 0);
        group(65540);
        center(EMPTY, 70, 5, 0, 0);
        groupOn(65541, pet); // pet panel with full bars
        block(PLATE, pet);
        block(0x806050, 3, 45, 18, 16);
        block(HP, petHp);
        block(EXP, petExp);
        group(65542);
        center(EMPTY, 66, 5, 0, 0);
        group(65543);
        center(EMPTY, 66, 5, 0, 0);
        group(65792); // hit counter badge
        center(0xE08020, 50, 14, 0, 0);
        int[] slot = {0x60C060, 0xC06060, 0x6060C0, 0xC0C060, 0xC060C0};
        for (int i = 0; i < 5; i++) {
            group(66048 + i);
            center(slot[i], 12, 12, 0, 0);
        }
        group(66304); // badge left of a floating number
        center(0xE06020, 16, 15, -9, 7);
        group(66560);
        center(FRAME, 30, 14, 0, 0);
        group(66561);
        center(FRAME, 30, 14, 0, 0);

        // Skill icons: three lit, then the same three unlit
        int[] lit = {0xE04040, 0x40A0E0, 0xE0A020};
        for (int i = 0; i < 3; i++) {
            group(131072 + i);
            center(lit[i], 24, 24, 0, 0);
            group(131075 + i);
            center(0x505050, 24, 24, 0, 0);
        }
    }

    // Title plate, panel box and title rect shared by the panel screens.
    static void panel() {
        backdrop(BACK);
        block(0x5A3A20, 66, 10, 108, 22);
        rect(10, 40, 220, 250);
        rect(70, 12, 100, 18);
    }

    // 3x3 item grid with scroll track at 45..195 x 50..182.
    static void grid(boolean rects) {
        for (int i = 0; i < 9; i++) {
            // Cells are 40 pixels on a 46-pixel pitch, so columns start at 45, 91 and 137 and rows
            // at 50, 96 and 142. The last column ends at 177, before the track at 187.
            int x = 45 + 46 * (i % 3), y = 50 + 46 * (i / 3);
            if (rects) rect(x, y, 40, 40); else block(INNER, x, y, 40, 40);
        }
        if (rects) rect(187, 50, 8, 132); else block(EMPTY, 187, 50, 8, 132);
    }

    static void menus() {
        // Game menu: five entries in a row
        group(196608);
        block(PLATE, 2, 248, 236, 56);
        for (int i = 0; i < 5; i++) block(FRAME, 8 + 46 * i, 256, 40, 40);
        for (int i = 0; i < 5; i++) rect(8 + 46 * i, 256, 40, 40);
        group(196864);
        center(GOLD, 44, 44, 0, 0);
        group(196865);
        int[] icon = {0xC05050, 0x50A0C0, 0x60B060, 0xB070C0, 0xC0A050};
        for (int i = 0; i < 5; i++) block(icon[i], 12 + 46 * i, 260, 32, 32);

        group(197120);
        panel();

        // Status screen
        int[] petBox = r(112, 80, 85, 101);
        group(197376);
        block(FRAME, 20, 48, 40, 20);
        block(FRAME, 64, 48, 40, 20);
        block(INNER, 18, 76, 88, 104);
        int[] bar = {HP, MP, EXP};
        for (int i = 0; i < 3; i++) {
            block(bar[i], 112, 84 + 24 * i, 16, 9);
            block(bar[i], 112, 96 + 24 * i, 85, 6);
        }
        for (int i = 0; i < 6; i++) block(FRAME, i % 2 == 0 ? 18 : 114, 196 + 18 * (i / 2), 26, 12);
        rect(20, 48, 40, 20);
        rect(64, 48, 40, 20);
        rect(18, 76, 88, 104);
        for (int i = 0; i < 3; i++) {
            // The value rect starts at 130, past the 16-wide block at 112, and ends at 197 like
            // the bar below it.
            rect(130, 84 + 24 * i, 67, 9);
            rect(112, 96 + 24 * i, 85, 6);
        }
        for (int i = 0; i < 6; i++) {
            // Value rects start at 48 and 146, past the 26-wide label blocks at 18 and 114.
            rect(i % 2 == 0 ? 48 : 146, 196 + 18 * (i / 2), i % 2 == 0 ? 60 : 66, 12);
        }
        rect(petBox);
        group(197377); // selected tab
        center(GOLD, 40, 20, 0, 0);
        groupOn(197378, petBox); // pet values; GameUi moves the rects to these spots
        block(HP, 119, 116, 18, 9);
        block(HP, 119, 133, 70, 6);
        rect(142, 116, 50, 9);
        rect(119, 133, 70, 6);

        // Equipment: four slots around the portrait, description below
        int[][] eq = {r(106, 54, 28, 28), r(50, 112, 28, 28), r(106, 170, 28, 28), r(162, 112, 28, 28)};
        group(197632);
        for (int[] s : eq) block(FRAME, s);
        block(INNER, 88, 88, 64, 76);
        block(INNER, 14, 204, 212, 83);
        for (int[] s : eq) rect(s);
        rect(18, 208, 204, 75);
        rect(88, 88, 64, 76);
        group(197633); // sub-menu
        block(PLATE, 152, 146, 72, 70);
        for (int i = 0; i < 3; i++) rect(158, 152 + 22 * i, 60, 18);
        group(197634);
        center(FRAME, 60, 18, 0, 0);
        group(197635);
        center(GOLD, 60, 18, 0, 0);

        // Items
        group(197888);
        grid(false);
        block(INNER, 14, 188, 212, 68);
        block(INNER, 14, 258, 212, 24);
        grid(true);
        rect(18, 192, 204, 60);
        rect(18, 260, 204, 20);
        group(197890); // use menu
        block(PLATE, 74, 96, 92, 108);
        for (int i = 0; i < 5; i++) rect(80, 100 + 20 * i, 80, 18);

        // Skills: columns hold slots {0,1} {2,3,4} {5,6} {7,8,9}, matching the key moves
        int[] col = {0, 0, 1, 1, 1, 2, 2, 3, 3, 3}, row = {0, 1, 0, 1, 2, 1, 2, 0, 1, 2};
        group(198144);
        for (int i = 0; i < 10; i++) block(FRAME, 28 + 50 * col[i], 52 + 40 * row[i], 34, 34);
        block(INNER, 14, 172, 212, 24);
        block(INNER, 14, 198, 212, 64);
        for (int i = 0; i < 10; i++) rect(30 + 50 * col[i], 54 + 40 * row[i], 30, 30);
        rect(18, 174, 204, 20);
        rect(18, 200, 204, 60);
        rect(18, 266, 204, 12);
        group(198145); // locked
        center(0x505050, 30, 30, 0, 0);
        for (int i = 0; i < 10; i++) {
            group(198146 + i);
            // HSBtoRGB sets alpha 0xFF in the top byte. The mask keeps only RGB so the image key
            // matches the form of the other colours.
            center(Color.HSBtoRGB(i / 10f, 0.6f, 0.85f) & 0xFFFFFF, 30, 30, 0, 0);
        }

        // Tasks
        group(198400);
        block(EMPTY, 208, 50, 8, 74);
        block(INNER, 16, 132, 208, 148);
        for (int i = 0; i < 3; i++) rect(20, 50 + 26 * i, 182, 22);
        rect(20, 136, 200, 140);
        rect(208, 50, 8, 74);
        group(198402);
        center(FRAME, 182, 22, 0, 0);
        group(198403);
        center(GOLD, 182, 22, 0, 0);

        // Pause menu
        group(262144);
        block(PLATE, 44, 96, 152, 126);
        for (int i = 0; i < 3; i++) rect(60, 106 + 38 * i, 120, 26);
        group(262145);
        center(FRAME, 120, 26, 0, 0);
        group(262146);
        center(GOLD, 120, 26, 0, 0);

        // Shop
        group(327680);
        panel();
        group(327681);
        grid(false);
        block(INNER, 14, 186, 212, 66);
        block(EN, 18, 256, 14, 12);
        block(INNER, 84, 272, 70, 14);
        grid(true);
        rect(18, 190, 204, 60);
        rect(36, 256, 70, 12);
        rect(18, 272, 64, 14);
        rect(84, 272, 70, 14);
        group(327682); // scroll slider, top-left at the given point
        center(0xA0A8C0, 8, 26, 4, 13);
    }

    static void messages() {
        // Message box
        group(393472);
        block(FRAME, 26, 118, 188, 84);
        block(PLATE, 30, 122, 180, 76);
        rect(30, 122, 180, 76);
        // Dialog box at the bottom: text area, continue marker, speaker icon area
        group(393728);
        block(PLATE, 2, 238, 236, 80);
        block(INNER, 72, 244, 164, 68);
        rect(74, 248, 160, 60);
        rect(224, 309, 10, 8);
        rect(6, 244, 62, 70);
        // Notice banner: banner, low-MP text, low-energy text
        group(393984);
        block(0x5A2020, 44, 146, 152, 28);
        rect(44, 146, 152, 28);
        rect(50, 150, 140, 20);
        rect(50, 150, 140, 20);
    }

    // Glyph blocks for drawText ('0'..'9', '-', '+', '/'), top-left at the pen position.
    static void glyphs() {
        // {group base, advance width, height, colour}; 590848 serves styles 2 and 4, sized for 4
        int[][] styles = {
            {458752, 6, 7, 0xF0F0F0}, {459008, 15, 15, 0xFFD040}, {459264, 16, 17, 0xFF8040},
            {590592, 4, 5, 0xF0F0F0}, {590848, 4, 5, 0xC0E0FF}, {591104, 10, 14, 0x80FF80},
            {591360, 15, 14, 0xFF6060}};
        for (int[] s : styles) {
            // The block is one pixel narrower than the advance, which leaves a gap between glyphs.
            // The 6-wide style draws 5x7 blocks, moved by (2, 3) so their top-left sits at the
            // pen.
            int w = s[1] - 1, h = s[2];
            for (int j = 0; j < 13; j++) {
                group(s[0] + j);
                // Shifting right halves each channel, and the mask drops the bit each channel
                // would pass into the one below. For example, 0xF0F0F0 becomes 0x787878.
                int rgb = j < 10 ? s[3] : (s[3] >> 1) & 0x7F7F7F; // symbols darker
                center(rgb, w, h, w >> 1, h >> 1);
            }
        }
    }

    // ---- output ----

    static void writeUd(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The filler frame must be registered before frames.size() is written, so it is counted
        // and written with the rest. If it equals an existing frame, it reuses that id.
        int filler = frame(new short[]{-1, 0, 0, 0, 1, 1}); // before writing the frames
        out.writeShort(frames.size());
        for (short[] f : frames) {
            out.writeShort(f.length);
            for (short v : f) out.writeShort(v);
        }
        out.writeShort(table.size());
        for (List<List<List<Short>>> lj : table) {
            out.writeShort(lj.size());
            for (List<List<Short>> lk : lj) {
                out.writeShort(lk.size());
                for (List<Short> s : lk) {
                    // GameUi reads the first triple of every sequence, so unused ones get a 1x1 rect
                    if (s.isEmpty()) {
                        s.add((short) filler);
                        s.add((short) 0);
                        s.add((short) 0);
                    }
                    out.writeShort(s.size());
                    for (short v : s) out.writeShort(v);
                }
            }
        }
        out.close();
    }

    static void writeUr(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(images.size());
        out.writeShort(images.size());
        for (int id = 0; id < images.size(); id++) {
            byte[] png = png(images.get(id));
            out.writeShort(id);
            out.writeInt(png.length);
            out.write(png);
        }
        out.close();
    }

    // Solid block with a 1-px darker border.
    static byte[] png(int[] im) throws IOException {
        int rgb = im[0], w = im[1], h = im[2];
        // TYPE_INT_RGB has no alpha channel, so every pixel of the PNG is opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        // Blocks with a side of 4 pixels or less get no border, e.g. the 4x4 cursor trail and the
        // 3x5 glyphs. Two darker() calls scale each channel by 0.7 twice, to about half.
        if (im[3] == 1 && w > 4 && h > 4) {
            g.setColor(new Color(rgb).darker().darker());
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
