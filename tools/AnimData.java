/*
 * Builds the animation and sprite-sheet files in code. Each builder calls begin to start a fresh
 * set, adds frames made of plain coloured blocks, assigns them to pose slots and calls end, which
 * encodes the set into anims[id] and sheets[id]. Through index, identical blocks and boxes share
 * one entry, and each block gets one atlas cell. main runs every builder and writes both files:
 * each starts with the slot count, then each slot has a presence byte in anim.bin and a byte
 * length in suit.bin. Slots that no builder fills stay empty. The builders share static lists, so
 * they have to run one after another.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes anim.bin (animation sets) and suit.bin (sprite sheets) with placeholder art: every piece
 * is a plain block of colour. Set i draws from sheet i only. Sprites face right and stand on
 * their origin (feet). Run by hand: java AnimData src/main/resources
 */
public class AnimData {
    /**
     * The ids used are 0 to 7, 9 and 30, so 31 slots reach the item set; slot 8 and slots 10 to 29
     * stay empty.
     */
    static final int SETS = 31;
    /**
     * An all-zero box stands for no box. As a frame's body box it makes that frame impossible to
     * strike, and as its weapon box it means no strike.
     */
    static final int[] NONE = {0, 0, 0, 0};

    // The set being built: pieces {w, h, rgb}, frames {bodyBox, weaponBox, piece, x, y, ...},
    // boxes {x1, y1, x2, y2}, poses {dx, dy, frame, ticks, cell, frame, ticks, cell, ...}.
    static List<int[]> pieces, frames, boxesA, boxesB;
    /**
     * Indexed by pose number. pose grows the array, and end fills any gaps with pose 0.
     */
    static int[][] poses;
    /**
     * The body box that f and hit give each frame.
     */
    static int[] body;

    /**
     * Indexed by set id; an unbuilt slot stays null and is written as empty.
     */
    static byte[][] anims = new byte[SETS][];
    static byte[][] sheets = new byte[SETS][];

    public static void main(String[] args) throws IOException {
        // Without an argument the files go to src/main/resources, and the folder is created if it
        // is absent.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        hero();
        pet();
        monster();
        crate();
        npc();
        crystal();
        location();
        cursor();
        effects();
        items();
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        DataOutputStream ao = new DataOutputStream(a);
        DataOutputStream so = new DataOutputStream(s);
        ao.writeShort(SETS);
        so.writeShort(SETS);
        for (int i = 0; i < SETS; i++) {
            // The anim stream marks a set with a byte, while the sheet stream gives an int length,
            // which lets a reader skip or bound each sheet.
            ao.writeByte(anims[i] == null ? 0 : 1);
            if (anims[i] != null) {
                ao.write(anims[i]);
            }
            so.writeInt(sheets[i] == null ? 0 : sheets[i].length);
            if (sheets[i] != null) {
                so.write(sheets[i]);
            }
        }
        write(new File(dir, "anim.bin"), a.toByteArray());
        write(new File(dir, "suit.bin"), s.toByteArray());
    }

    static void write(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        System.out.println(f + ": " + data.length + " bytes");
    }

    // ---- building helpers ----

    static void begin(int[] bodyBox) {
        // Every list is replaced, so no piece, frame or box of the previous set leaks into this
        // one.
        pieces = new ArrayList<int[]>();
        frames = new ArrayList<int[]>();
        boxesA = new ArrayList<int[]>();
        boxesB = new ArrayList<int[]>();
        // NONE always takes weapon index 0, so frames without a weapon write 0. boxesA has no such
        // seed, and NONE gets an index there only when a lying frame uses it.
        boxesB.add(NONE);
        poses = new int[0][];
        body = bodyBox;
    }

    // Index of v in list; v is appended when it is new.
    static int index(List<int[]> list, int[] v) {
        // Arrays.equals compares contents, so equal boxes built separately still share one index;
        // the search is linear.
        for (int i = 0; i < list.size(); i++) {
            if (Arrays.equals(list.get(i), v)) {
                return i;
            }
        }
        list.add(v);
        return list.size() - 1;
    }

    // Adds a frame drawn from blocks given as (w, h, rgb, x, y) groups; returns its index.
    static int frame(int[] bodyBox, int[] weapon, int... b) {
        // Two box indices, then three ints per block: three blocks of five values give 2 + 9 = 11
        // ints.
        int[] f = new int[2 + b.length / 5 * 3];
        f[0] = index(boxesA, bodyBox);
        f[1] = index(boxesB, weapon);
        for (int i = 0, k = 2; i < b.length; i += 5, k += 3) {
            // A piece is keyed by size and colour only; the position stays with the frame, so the
            // same block drawn at two places uses one atlas cell.
            f[k] = index(pieces, new int[] {b[i], b[i + 1], b[i + 2]});
            f[k + 1] = b[i + 3];
            f[k + 2] = b[i + 4];
        }
        frames.add(f);
        return frames.size() - 1;
    }

    // A frame with the set's body box and no weapon.
    static int f(int... b) {
        return frame(body, NONE, b);
    }

    // A striking frame with the given weapon box.
    static int hit(int[] weapon, int... b) {
        return frame(body, weapon, b);
    }

    // Pose p moves (dx, dy) pixels per frame; entries are (frame, ticks, cell) groups.
    static void pose(int p, int dx, int dy, int... e) {
        // Poses can be set out of order; slots skipped on the way stay null until end.
        if (p >= poses.length) {
            poses = Arrays.copyOf(poses, p + 1);
        }
        int[] v = new int[2 + e.length];
        v[0] = dx;
        v[1] = dy;
        System.arraycopy(e, 0, v, 2, e.length);
        poses[p] = v;
    }

    // Entry cell: cellFlags (reaction caused), poseA (event) and poseB (hit cell).
    static int c(int flags, int a, int b) {
        // flags sit in bits 0 to 7, a in bits 8 to 11 and b from bit 12. For example c(2, 0, 1) =
        // 2 + 4096 = 4098 and c(1, 1, 0) = 1 + 256 = 257.
        return flags | a << 8 | b << 12;
    }

    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    // A standing figure facing right: torso, head and a white eye on the right side.
    static int[] fig(int w, int h, int torso, int head, int dx, int dy) {
        // With fig(20, 40, t, h, 0, 0): a 20x28 torso at (-10, -28), a 12x12 head at (-6, -40) and
        // the eye at (3, -36). The figure spans exactly the hero's body box {-10, -40, 10, 0}.
        return new int[] {w, h - 12, torso, dx - w / 2, dy + 12 - h,
            w - 8, 12, head, dx + 4 - w / 2, dy - h,
            3, 3, 0xFFFFFF, dx + w / 2 - 7, dy + 4 - h};
    }

    // A figure lying on the ground, head to the left (knocked backwards).
    static int[] lie(int len, int torso, int head) {
        // With lie(40, ...): a 30x12 torso at (-10, -12) and a 10x10 head at (-20, -11), all at
        // ground level.
        return new int[] {len - 10, 12, torso, 10 - len / 2, -12, 10, 10, head, -len / 2, -11};
    }

    // A four-legged beast facing right: body, head and eye.
    static int[] beast(int col, int head, int dx, int dy) {
        // With beast(c, h, 0, 0): the body spans x -12 to 12, and the head reaches up to y -20,
        // which matches the pet's body box {-12, -20, 12, 0}.
        return new int[] {24, 12, col, dx - 12, dy - 12, 10, 10, head, dx + 2, dy - 20,
            3, 3, 0xFFFFFF, dx + 8, dy - 17};
    }

    // Finishes the set: fills unlisted poses with pose 0 and stores both streams.
    static void end(int id) throws IOException {
        // Each builder defines pose 0, so every pose a builder leaves out plays the idle pose
        // instead of being null.
        for (int p = 0; p < poses.length; p++) {
            if (poses[p] == null) {
                poses[p] = poses[0];
            }
        }
        // Both streams read the shared lists, so end has to come before the next begin.
        anims[id] = animStream(id);
        sheets[id] = sheetStream();
    }

    // ---- the sets ----

    static void hero() throws IOException {
        begin(new int[] {-10, -40, 10, 0});
        int b = 0x3050D0, s = 0xF0C8A0, lb = 0x80A0F0, pb = 0xB0C0F0, db = 0x203070, w = 0xC0E0FF;
        // wpn reaches 75 ahead and 5 behind, spin reaches 75 each way, and big reaches 100 ahead
        // and higher.
        int[] wpn = {-5, -70, 75, 15};
        int[] spin = {-75, -70, 75, 15};
        int[] big = {-10, -80, 100, 20};
        int i0 = f(fig(20, 40, b, s, 0, 0));
        int i1 = f(fig(20, 39, b, s, 0, 0));
        int w0 = f(cat(fig(20, 40, b, s, 0, -2), new int[] {6, 4, db, 4, -4}));
        int w1 = f(cat(fig(20, 40, b, s, 0, -2), new int[] {6, 4, db, -10, -4}));
        int d0 = f(cat(fig(20, 36, b, s, 4, 0), new int[] {10, 4, w, -20, -24}));
        int d1 = f(cat(fig(20, 36, b, s, 4, 0), new int[] {10, 4, w, -18, -14}));
        int h1 = f(fig(20, 40, lb, s, -3, 0));
        int h2 = f(fig(20, 40, lb, s, -2, 0));
        int hh = f(fig(20, 38, pb, s, -6, 0));
        int cr = f(fig(20, 26, b, s, 0, 0));
        // Lying frames have no body box, so a fallen actor cannot be struck again.
        int ly = frame(NONE, NONE, lie(40, b, s));
        int dd = frame(NONE, NONE, lie(40, db, 0x806050));
        int a0 = f(cat(fig(20, 40, b, s, -2, 0), new int[] {12, 4, w, -24, -30}));
        int a1 = hit(wpn, cat(fig(20, 40, b, s, 2, 0), new int[] {40, 8, w, 12, -30}));
        int a2 = f(cat(fig(20, 40, b, s, 2, 0), new int[] {8, 20, w, 12, -22}));
        int a3 = hit(wpn, cat(fig(20, 40, b, s, 4, 0), new int[] {50, 12, w, 14, -26}));
        int s0 = f(cat(fig(20, 38, b, s, 0, 0), new int[] {20, 4, w, -30, -28}));
        int s1 = hit(spin, cat(fig(20, 38, b, s, 0, 0), new int[] {30, 6, w, 10, -26, 30, 6, w, -40, -26}));
        int s2 = f(cat(fig(20, 38, b, s, 0, 0), new int[] {6, 30, w, -3, -68}));
        int l0 = f(cat(fig(20, 36, b, s, -3, 0), new int[] {12, 4, w, -24, -26}));
        int l1 = f(cat(fig(20, 34, b, s, 6, 0), new int[] {20, 4, w, 16, -24}));
        int[] lunge = cat(fig(20, 34, b, s, 8, 0), new int[] {40, 6, w, 18, -24});
        int l2 = hit(wpn, lunge);
        int l3 = f(lunge);
        int j0 = f(cat(fig(20, 40, b, s, 0, 0), new int[] {6, 24, w, -16, -44}));
        int j1 = hit(big, cat(fig(20, 40, b, s, 4, 0), new int[] {56, 16, w, 14, -36}));
        int j2 = f(cat(fig(20, 40, b, s, 0, 0), new int[] {24, 24, 0xFFFFA0, 16, -40}));
        int j3 = hit(big, cat(fig(20, 40, b, s, 4, 0), new int[] {70, 24, 0xFFFFA0, 14, -40}));
        // The portrait is larger than the standing figure; p1 differs from p0 only in an eye block
        // 4x1 instead of 4x4, drawn 2 pixels lower.
        int p0 = f(40, 24, b, -20, -24, 24, 26, s, -12, -50, 4, 4, 0x000000, 6, -42);
        int p1 = f(40, 24, b, -20, -24, 24, 26, s, -12, -50, 4, 1, 0x000000, 6, -40);
        // The idle loop is two frames of 6 ticks, a 12-tick cycle.
        pose(0, 0, 0, i0, 6, 0, i1, 6, 0);
        // Walking moves 4 pixels across and 3 down or up per frame; dashing in the next pose moves
        // 8.
        pose(2, 4, 3, w0, 3, 0, i0, 3, 0, w1, 3, 0, i0, 3, 0);
        pose(3, 8, 0, d0, 2, 0, d1, 2, 0, d0, 2, 0, d1, 2, 0);
        pose(5, 0, 0, h1, 2, 0, h2, 2, 0, i0, 2, 0);
        pose(6, 0, 0, hh, 3, 0, hh, 3, 0, h1, 2, 0, i0, 2, 0);
        pose(7, 0, 0, hh, 2, 0, cr, 2, 0, ly, 6, 0);
        pose(8, 0, 0, ly, 3, 0, cr, 3, 0, i0, 2, 0);
        // The death pose follows the fall (7), so it starts on the ground.
        pose(9, 0, 0, ly, 4, 0, dd, 4, 0, ly, 4, 0, dd, 8, 0);
        // Two-hit combo: the window opens (8) and closes (9); without fire the attack ends there.
        pose(10, 0, 0, a0, 2, 0, a1, 2, c(1, 0, 1), a2, 3, c(0, 0, 8), a2, 1, c(0, 0, 9),
            a3, 2, c(2, 0, 1), i0, 2, 0);
        pose(11, 0, 0, s0, 2, 0, s1, 2, c(2, 2, 1), s2, 2, 0, s1, 2, c(2, 0, 1), s0, 2, 0);
        // The lunge moves 3 pixels per frame. The hit cell of 7 comes on the frame after the
        // strike, the same drawing but without the weapon box.
        pose(12, 3, 0, l0, 2, 0, l1, 2, 0, l2, 2, c(2, 0, 1), l3, 2, c(0, 0, 7), i0, 3, 0);
        // Entry 0 is a 1-tick lead-in: an entry 0 event is only seen when the pose wraps.
        pose(13, 0, 0, j0, 1, 0, j0, 2, c(0, 7, 0), j1, 2, c(2, 0, 1), j2, 2, 0,
            j1, 2, c(2, 1, 1), j2, 2, 0, j3, 3, c(2, 0, 1), i0, 2, c(0, 8, 0));
        // Portrait: stepped by the UI with pose 0's timing, so 2 entries of 6 ticks.
        pose(14, 0, 0, p0, 6, 0, p1, 6, 0);
        end(0);
    }

    static void pet() throws IOException {
        // The pet has no poses 1, 3 or 10 to 12; end gives them pose 0.
        begin(new int[] {-12, -20, 12, 0});
        int o = 0xE08020, h = 0xA05010, lo = 0xF0B070, po = 0xF8D0A0;
        int[] wpn = {-5, -60, 60, 15};
        int i0 = f(beast(o, h, 0, 0));
        int i1 = f(beast(o, h, 0, -1));
        int w0 = f(beast(o, h, 0, -2));
        int a0 = f(beast(o, h, -3, 0));
        int a1 = hit(wpn, cat(beast(o, h, 4, 0), new int[] {10, 6, 0xFFE0A0, 16, -16}));
        int h1 = f(beast(lo, h, -3, 0));
        int h2 = f(beast(po, h, -6, 0));
        int fl = frame(NONE, NONE, 28, 8, o, -14, -8, 8, 8, h, -20, -8);
        int dd = frame(NONE, NONE, 28, 8, 0x805030, -14, -8, 8, 8, h, -20, -8);
        int m0 = f(8, 8, po, -4, -8);
        int m1 = f(16, 14, lo, -8, -14);
        pose(0, 0, 0, i0, 6, 0, i1, 6, 0);
        pose(2, 3, 2, w0, 3, 0, i0, 3, 0);
        pose(4, 0, 0, a0, 2, 0, a1, 2, c(1, 0, 1), i0, 3, 0);
        pose(5, 0, 0, h1, 2, 0, h1, 2, 0, i0, 2, 0);
        pose(6, 0, 0, h2, 3, 0, h2, 3, 0, h1, 2, 0, i0, 2, 0);
        pose(7, 0, 0, h2, 2, 0, fl, 6, 0);
        pose(8, 0, 0, fl, 3, 0, h1, 3, 0, i0, 2, 0);
        pose(9, 0, 0, fl, 4, 0, dd, 4, 0, fl, 4, 0, dd, 8, 0);
        pose(13, 0, 0, m0, 3, 0, m1, 3, 0, i0, 3, 0);
        end(1);
    }

    static void monster() throws IOException {
        // The body box matches fig(24, 44, ...): the torso spans x -12 to 12 and the head reaches
        // y -44.
        begin(new int[] {-12, -44, 12, 0});
        int r = 0xC02020, h = 0x801010, lr = 0xE07070, pr = 0xF0A0A0, cl = 0xFF9090;
        // The box reaches 30 behind and 60 ahead; at (200, 250) facing right this gives {170, 190,
        // 260, 265}.
        int[] wpn = {-30, -60, 60, 15};
        int i0 = f(fig(24, 44, r, h, 0, 0));
        int i1 = f(fig(24, 43, r, h, 0, 0));
        int w0 = f(cat(fig(24, 44, r, h, 0, -2), new int[] {6, 4, h, 5, -4}));
        int w1 = f(cat(fig(24, 44, r, h, 0, -2), new int[] {6, 4, h, -11, -4}));
        int up = f(fig(24, 44, r, h, 0, -8));
        int sq = f(fig(26, 40, r, h, 0, 0));
        int h1 = f(fig(24, 44, lr, h, -3, 0));
        int h2 = f(fig(24, 42, pr, h, -6, 0));
        int cr = f(fig(24, 28, r, h, 0, 0));
        int ly = frame(NONE, NONE, lie(44, r, h));
        int dd = frame(NONE, NONE, lie(44, 0x602020, 0x401010));
        int a0 = f(cat(fig(24, 44, r, h, -3, 0), new int[] {12, 8, cl, -26, -34}));
        int a1 = hit(wpn, cat(fig(24, 44, r, h, 3, 0), new int[] {24, 8, cl, 14, -30}));
        pose(0, 0, 0, i0, 6, 0, i1, 6, 0);
        pose(2, 2, 2, w0, 3, 0, i0, 3, 0, w1, 3, 0, i0, 3, 0);
        pose(4, 0, 0, up, 3, 0, sq, 3, 0);
        pose(5, 0, 0, h1, 2, 0, h1, 2, 0, i0, 2, 0);
        pose(6, 0, 0, h2, 3, 0, h2, 3, 0, h1, 2, 0, i0, 2, 0);
        pose(7, 0, 0, h2, 2, 0, cr, 2, 0, ly, 6, 0);
        pose(8, 0, 0, ly, 3, 0, cr, 3, 0, i0, 2, 0);
        pose(9, 0, 0, ly, 4, 0, dd, 6, 0);
        // Entries of 3, 2 and 3 ticks: the strike frame a1 with its weapon box is entry 1, and one
        // pass lasts 8 ticks.
        pose(10, 0, 0, a0, 3, 0, a1, 2, c(1, 0, 1), i0, 3, 0);
        end(2);
    }

    static void crate() throws IOException {
        begin(new int[] {-14, -28, 14, 0});
        int br = 0x8B5A2B, dk = 0x5A3A1A;
        int i0 = f(28, 28, br, -14, -28, 28, 4, dk, -14, -16);
        int k0 = f(28, 28, br, -16, -28, 28, 4, dk, -16, -16);
        int k1 = f(28, 28, br, -12, -28, 28, 4, dk, -12, -16);
        // Break frames have no body box, so a broken crate cannot be struck again.
        int b0 = frame(NONE, NONE, 12, 28, br, -17, -28, 12, 28, br, 5, -28);
        int b1 = frame(NONE, NONE, 8, 8, br, -20, -14, 8, 8, dk, -6, -20, 8, 8, br, 10, -12);
        int b2 = frame(NONE, NONE, 6, 6, dk, -22, -6, 6, 6, br, -4, -6, 6, 6, dk, 14, -6);
        // The crate defines only poses 0, 5 and 9, so end gives poses 1 to 4 and 6 to 8 the idle
        // frame.
        pose(0, 0, 0, i0, 6, 0);
        pose(5, 0, 0, k0, 2, 0, k1, 2, 0);
        // The drop is given on entry 0 (poseA 1, non-zero cellFlags), seen when the pose wraps.
        pose(9, 0, 0, b0, 3, c(1, 1, 0), b1, 3, 0, b2, 4, 0);
        end(3);
    }

    static void npc() throws IOException {
        begin(new int[] {-10, -40, 10, 0});
        int g = 0x30A040, s = 0xF0C8A0;
        int i0 = f(fig(20, 40, g, s, 0, 0));
        int i1 = f(fig(20, 39, g, s, 0, 0));
        int w0 = f(cat(fig(20, 40, g, s, 0, -2), new int[] {6, 4, 0x206020, 4, -4}));
        pose(0, 0, 0, i0, 6, 0, i1, 6, 0);
        // Pose 2 stands still in one frame, while pose 3 walks 2 pixels each way per frame.
        pose(2, 0, 0, i0, 6, 0);
        pose(3, 2, 2, w0, 3, 0, i0, 3, 0);
        end(4);
    }

    static void crystal() throws IOException {
        begin(new int[] {-8, -32, 8, 0});
        int i0 = f(16, 32, 0x9040C0, -8, -32);
        pose(0, 0, 0, i0, 6, 0);
        // Three entries of 4 ticks make a 12-tick cycle, each frame a lighter shade.
        pose(1, 0, 0, i0, 4, 0, f(16, 32, 0xB060E0, -8, -32), 4, 0,
            f(16, 32, 0xD090FF, -8, -32), 4, 0);
        end(5);
    }

    static void location() throws IOException {
        // The box reaches 8 below the origin, past the bottom of both blocks.
        begin(new int[] {-20, -20, 20, 8});
        pose(0, 0, 0, f(32, 24, 0xC8A878, -16, -18), 6, 0);
        pose(1, 0, 0, f(40, 28, 0xF0D8A8, -20, -20), 6, 0);
        end(6);
    }

    static void cursor() throws IOException {
        // The cursor is a pointer, so it is centred on its origin.
        begin(new int[] {-6, -6, 6, 6});
        int on = f(12, 12, 0xFFFFFF, -6, -6);
        // Pose 0 blinks: 6 ticks white, 4 ticks grey.
        pose(0, 0, 0, on, 6, 0, f(12, 12, 0xB0B0B0, -6, -6), 4, 0);
        pose(1, 0, 0, f(12, 12, 0xFFFF60, -6, -6), 3, 0, f(14, 14, 0xFFFFFF, -7, -7), 3, 0);
        end(7);
    }

    static void effects() throws IOException {
        // NONE as the body box gives every effect frame no body box.
        begin(NONE);
        pose(0, 0, 0, f(3, 3, 0xE0F0FF, -1, -1), 4, 0);
        // Hit spark around body height (about 24 pixels above the origin).
        pose(2, 0, 0, f(16, 16, 0xFFFF40, -8, -32), 2, 0, f(10, 10, 0xFFE020, -5, -29), 2, 0,
            f(4, 4, 0xFFC000, -2, -26), 2, 0);
        int g0 = f(120, 20, 0xFFC020, -60, -10);
        int g1 = f(120, 20, 0xFFF0A0, -60, -10);
        // The glow alternates between two shades, 4 and 3 ticks, three times: 21 ticks in all.
        pose(8, 0, 0, g0, 4, 0, g1, 3, 0, g0, 4, 0, g1, 3, 0, g0, 4, 0, g1, 3, 0);
        end(9);
    }

    static void items() throws IOException {
        begin(new int[] {-20, -30, 20, 10});
        // The last four colours are equal, so poses 8 to 11 share one 16-pixel piece and poses 20
        // to 23 share one 12-pixel piece.
        int[] col = {0xE02020, 0x801010, 0x2040E0, 0xF08020, 0x808080, 0x20A040,
            0xF0E020, 0x8B5A2B, 0xC0C0C0, 0xC0C0C0, 0xC0C0C0, 0xC0C0C0};
        for (int i = 0; i < 12; i++) {
            // Pose i is the large 16-pixel block and pose i + 12 the small 12-pixel one, both
            // centred on the origin.
            pose(i, 0, 0, f(16, 16, col[i], -8, -8), 4, 0);
            pose(i + 12, 0, 0, f(12, 12, col[i], -6, -6), 4, 0);
        }
        end(30);
    }

    // ---- streams ----

    // One AnimationData stream, in the order AnimationData.load reads it.
    static byte[] animStream(int id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(1);                 // suitCount
        o.writeShort(id);                // suitIds
        o.writeShort(0);                 // suitFrames[0] is empty
        o.writeByte(0);                  // no alternate suits
        o.writeShort(pieces.size());
        for (int i = 0; i < pieces.size(); i++) {
            // The set id goes in the high half and the piece index in the low half: set 2, piece 5
            // gives 131077.
            o.writeInt(id << 16 | i);
        }
        o.writeShort(frames.size());
        for (int[] f : frames) {
            // One byte each caps a set at 256 body boxes and 256 weapon boxes.
            o.writeByte(f[0]);
            o.writeByte(f[1]);
        }
        for (int[] f : frames) {
            o.writeByte((f.length - 2) / 3);
        }
        int off = 0;
        // Each frame's start in the draw list is the running sum of the earlier frames' block
        // counts. The total is written after the last frame and again as drawCount.
        for (int[] f : frames) {
            o.writeShort(off);
            off += (f.length - 2) / 3;
        }
        o.writeShort(off);
        o.writeShort(off);               // drawCount
        for (int[] f : frames) {
            for (int k = 2; k < f.length; k += 3) {
                // The piece index starts at bit 18, and x and y keep their low 9 bits each. For
                // piece 3 at (-10, -28): 786432 + 502 * 512 + 484 = 1043940.
                o.writeInt(f[k] << 18 | (f[k + 1] & 511) << 9 | (f[k + 2] & 511));
            }
        }
        o.writeShort(poses.length);
        for (int p = 0; p < poses.length; p++) {
            o.writeByte(p);              // poseIndex: one action record per pose
        }
        for (int[] p : poses) {
            o.writeByte((p.length - 2) / 3);
        }
        off = 0;
        for (int[] p : poses) {
            o.writeShort(off);
            // Each entry takes two shorts, so the offsets advance by twice the entry count, and
            // seqCount is half the final total.
            off += (p.length - 2) / 3 * 2;
        }
        o.writeShort(off);
        o.writeShort(off / 2);           // seqCount
        for (int[] p : poses) {
            for (int k = 2; k < p.length; k += 3) {
                // The frame index goes in the low 10 bits and the ticks from bit 10: frame 5 for 6
                // ticks gives 5 + 6144 = 6149. The second short is the cell from c.
                o.writeShort(p[k] | p[k + 1] << 10);
                o.writeShort(p[k + 2]);
            }
        }
        // Both counts come first, then each box as four shorts x1, y1, x2, y2, body boxes before
        // weapon boxes.
        o.writeShort(boxesA.size());
        o.writeShort(boxesB.size());
        for (int[] box : boxesA) {
            for (int v : box) {
                o.writeShort(v);
            }
        }
        for (int[] box : boxesB) {
            for (int v : box) {
                o.writeShort(v);
            }
        }
        o.writeShort(poses.length);
        for (int[] p : poses) {
            // Each pose ends with its per-frame movement dx and dy as single bytes, followed by
            // three zero bytes.
            o.write(new byte[] {(byte) p[0], (byte) p[1], 0, 0, 0});
        }
        return bytes.toByteArray();
    }

    // One SpriteSheet stream: piece sizes and positions, then an atlas PNG of coloured blocks.
    static byte[] sheetStream() throws IOException {
        // Shelf packing in a 128-wide atlas: blocks go left to right, and a block that would pass
        // x 128 starts a new row below the tallest block so far. Widths 20, 12 and 3 sit at x 0,
        // 20 and 32.
        int width = 128, x = 0, y = 0, rowH = 0;
        int[] pos = new int[pieces.size() * 2];
        for (int i = 0; i < pieces.size(); i++) {
            int[] p = pieces.get(i);
            if (x + p[0] > width) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            pos[i * 2] = x;
            pos[i * 2 + 1] = y;
            x += p[0];
            rowH = Math.max(rowH, p[1]);
        }
        // The height is rounded up to a multiple of 4: 58 becomes (58 + 3) & ~3 = 60.
        BufferedImage img = new BufferedImage(width, (y + rowH + 3) & ~3, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pieces.size(); i++) {
            int[] p = pieces.get(i);
            for (int py = 0; py < p[1]; py++) {
                for (int px = 0; px < p[0]; px++) {
                    // The colours carry no alpha, so 0xFF000000 makes every block opaque, while
                    // the rest of the ARGB image stays transparent.
                    img.setRGB(pos[i * 2] + px, pos[i * 2 + 1] + py, 0xFF000000 | p[2]);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // A zero byte says that per-piece sizes and positions follow: first all the width and
        // height pairs, then all the x and y pairs in the same order.
        o.writeByte(0);                  // per-piece offsets follow
        o.writeShort(pieces.size());
        for (int[] p : pieces) {
            o.writeShort(p[0]);
            o.writeShort(p[1]);
        }
        for (int i = 0; i < pos.length; i++) {
            o.writeShort(pos[i]);
        }
        o.writeByte(1);                  // paletteCount
        o.writeShort(0);                 // paletteSize 0: plain PNG, no palettes
        // The PNG's byte length comes before its bytes, so a reader knows where the image ends.
        o.writeInt(png.size());
        png.writeTo(o);
        return bytes.toByteArray();
    }
}
