/**
 * The view's top-left corner in the level. It follows an actor and stays inside the level.
 */
public final class Camera {
    private static int x;
    private static int y;
    private static short[] bounds = {0, 0, 240, 320};

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    /**
     * The box, in level coordinates, that the hero may walk in.
     */
    public static short[] viewBounds() {
        return bounds;
    }

    public static void setBounds(short[] box) {
        bounds = box;
    }

    /**
     * Centres the view on the target, clamped to a level of the given size. With no target the
     * view shows the level's top-left corner.
     */
    public static void follow(Actor target, int width, int height) {
        if (target == null) {
            x = 0;
            y = 0;
            return;
        }
        // Half the 240-wide view sits left of the target. At x 300 in a 1000-wide level the view
        // starts at 180. A level narrower than the view gives 0.
        x = Math.max(0, Math.min(target.state[8] - 120, width - 240));
        // Puts the target 180 pixels below the top of the 320-high view, lower than the centre.
        y = Math.max(0, Math.min(target.state[9] - 180, height - 320));
    }
}
