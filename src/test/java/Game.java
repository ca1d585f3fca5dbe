import javax.microedition.lcdui.Image;

/**
 * Starts CMIDlet once in MicroEmulator's headless phone (record store in memory, classes from the
 * test's class path) and drives it as a player would: key presses and frames of the game's loop.
 */
final class Game {
    /**
     * Key codes as this phone delivers them. Other keys are sent as their characters, such as '1',
     * or 48 for 0.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    interface Check {
        boolean ok();
    }

    static {
        // Not a lambda: that would wait for this class's initialisation, which waits for the phone.
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "CMIDlet"});
            }
        }).start();
        // Waits for state 2, where mainMenu also leaves the game. Thirty seconds allows for
        // loading.
        until(() -> CMIDlet.world != null && GameWorld.state == 2, 30000);
    }

    static void until(Check check, int millis) {
        // A wall-clock limit, polled every 2 ms. A timeout fails the test with AssertionError.
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits up to the given frames of the loop for the check; false when it never held.
     */
    static boolean within(int n, Check check) {
        // The check runs once more after the last frame, so an n of 0 checks only that once.
        int end = GameWorld.frames + n;
        while (GameWorld.frames < end) {
            if (check.ok()) {
                return true;
            }
            frames(1);
        }
        return check.ok();
    }

    static void frames(int n) {
        int end = GameWorld.frames + n;
        // Counts the game's own frames, so a slow host waits longer rather than skipping ahead, up
        // to 20 seconds.
        until(() -> GameWorld.frames >= end, 20000);
    }

    /**
     * A tap: down and up before the next frame, which still sees it pressed.
     */
    static void press(int key) {
        CMIDlet.world.keyPressed(key);
        CMIDlet.world.keyReleased(key);
        // Two counts rather than one, so a whole frame has run after the key even if one was under
        // way when it was sent.
        frames(2);
    }

    static void hold(int key, int n) {
        CMIDlet.world.keyPressed(key);
        // The key stays down for n frames, then two more pass, as in press.
        frames(n);
        CMIDlet.world.keyReleased(key);
        frames(2);
    }

    static void locked(Runnable r) {
        // Serialised with any game code holding GameWorld.lock, so a change never lands part-way
        // through it.
        synchronized (GameWorld.lock) {
            r.run();
        }
    }

    static PlayerActor2 hero() {
        return PlayerActor2.instance;
    }

    static Actor actor(int id) {
        return GameWorld.getActor(id);
    }

    static void place(Actor a, int x, int y) {
        locked(() -> {
            a.state[8] = (short) x;
            a.state[9] = (short) y;
            // The hero's position is also set through setPosition, not only in state.
            if (a == hero()) {
                hero().setPosition((short) x, (short) y);
            }
        });
    }

    /**
     * Back to the main menu from wherever the game is, its cursor on the first item.
     */
    static void mainMenu() {
        // State 3 is waited out before any switch.
        until(() -> GameWorld.state != 3, 5000);
        locked(() -> {
            if (GameWorld.state == 4) {
                GameWorld.setState((byte) 2);
            } else {
                GameUi.pushState(1);
            }
        });
        frames(2);
    }

    /**
     * A fresh game from the main menu, with no save.
     */
    static void newGame() {
        mainMenu();
        // With no save, FIRE on the first item starts at once, with no overwrite prompt.
        locked(GameWorld::deleteSave);
        press(FIRE);
        until(() -> GameWorld.state == 4 && GameWorld.player != null, 10000);
    }

    /**
     * A fresh game in the town, after its opening scene.
     */
    static void town() {
        newGame();
        // Presses through the opening while it blocks input, up to 400 steps, until a quest is
        // taken and no script runs.
        for (int i = 0; i < 400 && (GameWorld.quests.size() == 0 || GameWorld.scriptActive); i++) {
            if (GameWorld.isBusy()) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        frames(2);
    }

    /**
     * A fresh game in the field, reached through the town's way out and the world map.
     */
    static void field() {
        town();
        place(hero(), 390, 270);
        // The way out leads to a scene 240 wide. FIRE beside actor 2 there leads on to the field,
        // 480 wide.
        until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 240, 10000);
        place(actor(2), 170, 100);
        frames(2);
        press(FIRE);
        until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 480, 10000);
        locked(() -> {
            // No dodge or critical rolls unless a test asks for them.
            hero().stats[7] = 0;
            hero().stats[8] = 0;
        });
    }

    static int[] screen() {
        Image img = Image.createImage(240, 320);
        // Paints into an off-screen image, apart from what the phone shows.
        CMIDlet.world.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    static int pixel(int[] screen, int x, int y) {
        // Alpha is dropped. (120, 100) reads index 24120.
        return screen[y * 240 + x] & 0xffffff;
    }

    static int goodsCount(int id) {
        Goods[] held = GameData.getGoodsArray();
        for (int i = 0; i < held.length; i++) {
            // Only the first stack with this id counts. The result is 0 when none is held.
            if (held[i].id == id) {
                return held[i].count;
            }
        }
        return 0;
    }
}
