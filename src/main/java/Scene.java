/*
 * Builds the level's ground from a loaded DataTable: the constructor reads the size, camera box,
 * wall grid, two colours, dialog text and an optional particle setup, and after that only the wall
 * grid is read. tileAt answers wall queries from the grid, with anything outside the level
 * counting as a wall. draw paints the ground colour and then the wall tiles seen by a 240 by 320
 * view whose top-left corner is camX, camY.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The loaded level's ground: its size, 16-pixel wall tiles, camera box, colours, dialog text and
 * particles. inShop is set while a shop opened by a script is on screen.
 */
public final class Scene {
    public final int width;
    public final int height;
    /**
     * The second row of the level_info block, kept as it is read.
     */
    public final short[] cameraBox;
    public final String[] texts;
    public DataTableLoader particles;
    public boolean inShop;

    private byte[][] walls;
    private int groundColour;
    private int wallColour;

    public Scene(DataTable level) {
        short[][] info = ((short[][][]) level.get("level_info").getData())[0];
        width = info[0][0];
        height = info[0][1];
        cameraBox = info[1];
        walls = ((byte[][][]) level.get("level_walls").getData())[0];
        int[] colours = ((int[][][]) level.get("level_colour").getData())[0][0];
        groundColour = colours[0];
        wallColour = colours[1];
        texts = ((String[][][]) level.get("level_text").getData())[0][0];
        TableEntry p = level.get("level_particle");
        // When a level has no level_particle entry, particles stays null, so callers must test it
        // before drawing.
        if (p != null) {
            int[] v = ((int[][][]) p.getData())[0][0];
            // The 18 values are passed in order; values 3 to 6 and 7 to 10 each go in as a
            // four-element array.
            particles = DataTableLoader.create(v[0], v[1], v[2], new int[] {v[3], v[4], v[5], v[6]},
                    new int[] {v[7], v[8], v[9], v[10]}, v[11], v[12], v[13], v[14], v[15], v[16], v[17]);
        }
    }

    /**
     * Outside the level every tile is a wall.
     */
    public final int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 1;
        }
        // Shifting by 4 turns pixels into tiles: x 37, y 20 reads walls[1][2]. The grid is indexed
        // row first.
        return walls[y >> 4][x >> 4];
    }

    public final void draw(Graphics g, int camX, int camY) {
        GameWorld.fillScreen(g, groundColour);
        g.setColor(wallColour);
        // Each loop's bound is inclusive, so a partly shown tile at the right or bottom edge is
        // still drawn. With camX 40, columns 2 to 17 are visited. The walls.length and
        // walls[row].length tests stop it at the grid's edge.
        for (int row = camY >> 4; row <= (camY + 320) >> 4 && row < walls.length; row++) {
            for (int col = camX >> 4; col <= (camX + 240) >> 4 && col < walls[row].length; col++) {
                if (walls[row][col] != 0) {
                    // With camX 40, column 2 is drawn at x -8, so its left half is cut off at the
                    // screen's edge.
                    g.fillRect((col << 4) - camX, (row << 4) - camY, 16, 16);
                }
            }
        }
    }
}
