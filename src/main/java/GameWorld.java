import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game's Canvas and main loop. It loads the tables and art, runs the levels, their actors and
 * scripts, and hands the screens on top to GameUi.
 */
public final class GameWorld extends Canvas implements Runnable {
    public static boolean running;
    public static boolean hasSave;
    public static boolean exitScreenShown;
    public static boolean lowMp;
    public static boolean lowEnergy;
    public static int softKeyMode;
    public static byte inputMode;
    public static int loadingPercent;

    /**
     * Indexed by actor id, so ids run 0 to 63. actorIds lists the filled slots in the order they
     * were registered.
     */
    public static Actor[] actors = new Actor[64];
    public static int[] actorIds = new int[64];
    public static int actorCount;
    public static short[] typeFlags = new short[64];
    public static PlayerActor2 player;

    public static AnimationData[] animations;
    /**
     * The animation set of the hit sparks and the level-up banner.
     */
    public static short spriteSheet = 9;

    public static Scene currentScene;
    public static byte shopId;
    /**
     * The quests taken, each an int[] {questId}.
     */
    public static Vector quests = new Vector();
    /**
     * The once-only scripts finished in this game, each an Integer (level << 24 | actor id << 8 |
     * script index).
     */
    private static Vector finishedScripts = new Vector();

    /**
     * Set by runScript when a command makes it wait. They go back into resumeScript to continue
     * after that command.
     */
    public static int resumeIndex;
    public static int resumeOffset;
    public static boolean scriptActive;

    /**
     * Counts the frames of the loop.
     */
    public static int frames;

    // 2 main menu, 3 loading a level, 4 play; paused while a menu or a shop is open. The loop and
    // paint hold the lock, and so may a test that reads or sets the world between frames.
    static byte state;
    static boolean paused;
    static final Object lock = new Object();
    private static int releasedKeys;

    private static int level;
    private static int previousLevel;
    /**
     * -1 means no level change is pending.
     */
    private static int pendingLevel = -1;
    /**
     * -1 keeps the place from the level data or the save; otherwise command 8 sets it.
     */
    private static int entryX = -1;
    private static int entryY = -1;
    private static DataInputStream recordIn;

    // The script being run: its bytes, the next byte to read and the number of the next command.
    private static byte[] script;
    private static int pc;
    private static int line;
    private static boolean finished;
    private static Actor waiting;
    private static int eventType = -1;
    private static int eventParam;
    /**
     * An event sent during a frame becomes the current event at the start of the next play frame.
     */
    private static int postedType = -1;
    private static int postedParam;

    private static String dialogText;
    private static int speaker;
    private static int noticeTimer;
    static int flashTimer;
    private static int flashColour;
    static int shakeSize;
    private static long shakeEnd;

    // Script header: the trigger, its two arguments, and 1 when the script runs only once.
    private static final int HEADER = 4;

    // Animation data transform codes 0 to 7 as MIDP transforms. Codes 4, 5, 6 and 7 are the mirror
    // images of 0, 2, 1 and 3, the pairs that AnimationData.drawFrame flips into each other.
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR_ROT90};

    public GameWorld() {
        setFullScreenMode(true);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        startup();
        while (running) {
            long start = System.currentTimeMillis();
            // Only tick holds the lock. serviceRepaints waits for paint, which takes the same lock
            // from another thread, so calling it inside would block both.
            synchronized (lock) {
                tick();
            }
            repaint();
            serviceRepaints();
            // Aims at 20 frames a second. A frame that runs past 50 ms still sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        CMIDlet.midlet.destroyApp(true);
        CMIDlet.midlet.notifyDestroyed();
    }

    /**
     * Loads every table, the UI data, the animation sets and the sprite sheets they use, behind
     * the loading screen, then shows the main menu.
     */
    private void startup() {
        // UI state 4 is the same screen that setState(3) pushes, drawn from loadingPercent.
        synchronized (lock) {
            GameUi.loadResources();
            GameUi.loadMissingImages();
            GameUi.pushState(4);
        }
        // Outside the lock, since showLoading waits for paint.
        showLoading(10);
        Goods.loadGoods();
        GameData.loadRoleData();
        Skill.loadSkills();
        ItemTable.loadQuests();
        showLoading(30);
        try {
            DataInputStream in = openResource("anim.bin");
            animations = new AnimationData[in.readShort()];
            // One bit per sprite sheet, 256 in all, set for each sheet some animation set uses.
            // Sheet 70 is bit 6 of marks[1]. suit.bin may hold no more than 256 sheets.
            long[] marks = new long[4];
            for (int i = 0; i < animations.length; i++) {
                // A zero byte marks an empty slot, which stays null.
                if (in.readByte() != 0) {
                    animations[i] = AnimationData.load(in);
                    animations[i].markSuits(marks);
                }
            }
            in.close();
            showLoading(60);
            in = openResource("suit.bin");
            AnimationData.suits = new SpriteSheet[in.readShort()];
            for (int i = 0; i < AnimationData.suits.length; i++) {
                // Each sheet is prefixed by its byte size, so a sheet no animation uses is skipped
                // without being read.
                int size = in.readInt();
                if ((marks[i / 64] & (1L << (i % 64))) != 0) {
                    AnimationData.suits[i] = SpriteSheet.read(in);
                } else {
                    in.skipBytes(size);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Effect.initPool();
        EffectSprite.initPool();
        hasSave = checkSave();
        showLoading(100);
        synchronized (lock) {
            // Replaces the loading screen with the main menu.
            GameUi.popState();
            GameUi.pushState(1);
            state = 2;
        }
    }

    /**
     * Shows the loading screen at the given percent.
     */
    private void showLoading(int percent) {
        loadingPercent = percent;
        repaint();
        serviceRepaints();
    }

    /**
     * One frame: keys, the screen on top, then loading or the world.
     */
    private void tick() {
        KeyInput.update();
        // A key let go during the frame counts as pressed for that frame.
        KeyInput.keyState &= ~releasedKeys;
        releasedKeys = 0;
        GameUi.updateState();
        if (state == 3) {
            // From setState(3) the percent runs 25, 50, 75, 100: the level loads once, on the
            // second frame, and play starts on the fourth.
            loadingPercent += 25;
            if (loadingPercent == 50) {
                loadLevel();
            }
            if (loadingPercent >= 100) {
                setState((byte) 4);
            }
        } else if (state == 4 && !paused) {
            play();
        }
        frames++;
    }

    private void play() {
        Actor.autoUpdate = true;
        // While a dialog line is open, actors, camera and effects are not updated.
        if (dialogText != null) {
            if (KeyInput.isPressed(20608)) {
                KeyInput.reset();
                dialogText = null;
            }
            return;
        }
        if (KeyInput.isPressed(4096)) {
            KeyInput.reset();
            pauseWith(2);
            return;
        }
        if (KeyInput.isPressed(8192)) {
            KeyInput.reset();
            pauseWith(3);
            return;
        }
        // An event lasts exactly one frame. It is cleared here, so sending it again is needed for
        // it to match a later frame.
        eventType = postedType;
        eventParam = postedParam;
        postedType = -1;
        // Reached only with no dialog open. Once the shop has closed too, the actor a script left
        // waiting may go on.
        if (waiting != null && !currentScene.inShop) {
            waiting.busy = false;
            waiting = null;
        }
        // The hero strikes breakable objects with his bounds, so they follow his weapon box.
        if (player != null) {
            System.arraycopy(player.computeSlide(), 0, player.state, 10, 4);
        }
        EffectRenderer.clear();
        // Once a script asks for a new level, the remaining actors are not updated this frame.
        for (int i = 0; i < actorCount && pendingLevel < 0; i++) {
            Actor a = actors[actorIds[i]];
            // Flag 256 keeps an actor out of both the update and the draw list.
            if (!a.testFlag(256)) {
                a.onPostUpdate();
                a.process();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[actorIds[i]];
            if (!a.testFlag(256) && a.state[6] >= 0) {
                EffectRenderer.render((short) actorIds[i], (byte) 0, a.state[8], a.state[9], a.state[4]);
            }
        }
        // After the actors move, so the view shows this frame's positions.
        Camera.follow(player, currentScene.width, currentScene.height);
        if (currentScene.particles != null) {
            currentScene.particles.update();
        }
        Effect.flushAll();
        EffectSprite.broadcastState();
        if (flashTimer > 0) {
            flashTimer--;
        }
        // The notice is set to 20 on its first frame, then counts down. The flags clear when it
        // reaches 0, about 21 frames later. A new shortage during the count does not restart it.
        if (lowMp || lowEnergy) {
            if (noticeTimer == 0) {
                noticeTimer = 20;
            } else if (--noticeTimer == 0) {
                lowMp = false;
                lowEnergy = false;
            }
        }
        // Checked before the level change, so a hero with flag 256 sends the game to the main menu
        // even if a level change is pending.
        if (player != null && player.testFlag(256)) {
            setState((byte) 2);
        } else if (pendingLevel >= 0) {
            // Kept so the world map's cursor starts on the level just left.
            previousLevel = level;
            level = pendingLevel;
            pendingLevel = -1;
            setState((byte) 3);
        }
    }

    /**
     * The HUD leaves the stack while a menu or a shop is open, since it takes over the layout that
     * the pause menu and the shop draw with; the world stays drawn beneath.
     */
    private static void pauseWith(int uiState) {
        paused = true;
        Actor.autoUpdate = false;
        // In play the HUD is on top of the UI stack, since setState(4) pushed it.
        GameUi.popState();
        GameUi.pushState(uiState);
    }

    /**
     * 2 returns to the main menu, 3 loads the level of the game just started or loaded, 4 plays
     * with the HUD on top.
     */
    public static void setState(byte newState) {
        switch (newState) {
            case 2:
                // While paused, the pause menu or shop sits in the HUD's place, so that is what
                // gets popped.
                if (state == 4) {
                    GameUi.popState();
                }
                clearLevel();
                hasSave = checkSave();
                GameUi.pushState(1);
                break;
            case 3:
                if (state == 4) {
                    GameUi.popState();
                }
                // Starts the count that tick advances to 50 and then 100.
                loadingPercent = 0;
                GameUi.pushState(4);
                break;
            case 4:
                if (state == 3) {
                    GameUi.popState();
                }
                GameUi.pushState(5);
                paused = false;
                Actor.autoUpdate = true;
                break;
        }
        state = newState;
    }

    /**
     * PlayerActor2.instance and EnemyUnit.instance survive this, so the hero and pet carry over to
     * the next level.
     */
    private static void clearLevel() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
            typeFlags[i] = 0;
        }
        actorCount = 0;
        player = null;
        dialogText = null;
        waiting = null;
        postedType = -1;
        flashTimer = 0;
        shakeSize = 0;
        ActorRegistry.clearAll();
        EffectRenderer.clear();
        Effect.initPool();
        EffectSprite.initPool();
    }

    /**
     * Builds the level's ground and actors. The hero and the pet keep their objects from level to
     * level; a fresh game creates them from the level's entries.
     */
    private static void loadLevel() {
        clearLevel();
        DataTable table;
        try {
            table = DataTableLoader.load(openResource("level" + level));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        currentScene = new Scene(table);
        Camera.setBounds(currentScene.cameraBox);
        byte[] classes = ((byte[][][]) table.get("actor_class").getData())[0][0];
        short[] types = ((short[][][]) table.get("actor_type").getData())[0][0];
        short[][][] states = (short[][][]) table.get("actor_state").getData();
        byte[][][] scripts = (byte[][][]) table.get("actor_script").getData();
        ActorRegistry cursor = null;
        for (int i = 0; i < classes.length; i++) {
            short[] s = states[i][0];
            // Indexed by actor id, so every id in a level must be below 64.
            typeFlags[s[1]] = types[i];
            Actor a;
            switch (classes[i]) {
                case 8:
                    if (PlayerActor2.instance != null) {
                        // The kept hero skips typeId, scripts and init, so he keeps his own state
                        // and his own id.
                        register(PlayerActor2.instance);
                        continue;
                    }
                    a = PlayerActor2.instance = new PlayerActor2();
                    break;
                case 5:
                    if (EnemyUnit.instance != null) {
                        // A pet read back from a save has no type yet.
                        EnemyUnit.instance.typeId = s[1];
                        register(EnemyUnit.instance);
                        continue;
                    }
                    a = EnemyUnit.instance = new EnemyUnit();
                    break;
                case 2:
                    a = new PlayerActor();
                    break;
                case 3:
                    a = new AttackerUnit();
                    break;
                case 4:
                    a = new EffectSprite();
                    break;
                case 6:
                    // Remembered so the cursor is placed only after every location exists.
                    a = cursor = new ActorRegistry();
                    break;
                case 1:
                case 7:
                    a = new TimerActor();
                    break;
                default:
                    a = new EmptyActor(types[i]);
                    break;
            }
            a.typeId = s[1];
            a.scripts = scripts[i];
            for (int k = 0; k < scripts[i].length; k++) {
                // Key example: level 2, actor 5, script 1 gives 33555713. Setting the trigger to 0
                // switches the script off in this loaded table.
                if (finishedScripts.contains(new Integer(level << 24 | s[1] << 8 | k))) {
                    scripts[i][k][0] = 0;
                }
            }
            a.init(s);
            // Class 7 is a location of the world map, chosen with the map's cursor.
            if (classes[i] == 7) {
                ActorRegistry.addSorted(a);
            }
        }
        // The hero becomes the player only when his id is 0.
        if (actors[0] == PlayerActor2.instance && actors[0] != null) {
            player = PlayerActor2.instance;
            // A level entered by command 8 puts the hero at the given place, facing 0.
            if (entryX >= 0) {
                player.setPosition((short) entryX, (short) entryY);
                player.setAction((short) 0);
                player.changeDirection((short) 0, player.state[15]);
            } else {
                // Sets where the pet comes when it is summoned before the hero's first step.
                player.setPosition(player.state[8], player.state[9]);
            }
        }
        // Cleared so a later load does not reuse this entry point.
        entryX = -1;
        // The world map's locations, in the order of their ids, lead to levels 0, 1, ...; the
        // cursor starts on the one the player came from.
        if (cursor != null) {
            cursor.select(ActorRegistry.getActor(previousLevel));
        }
        GameUi.setPlayer(PlayerActor2.instance);
        // Places the view before the first frame draws.
        Camera.follow(player, currentScene.width, currentScene.height);
    }

    /**
     * An actor goes in the slot of its id. A copy made at run time (a drop) finds its template's
     * slot taken and stays out of the list; the pool of drops updates it.
     */
    public static void register(Actor actor) {
        int id = actor.state[1];
        // With a duplicate id, the first actor registered keeps the slot. Each slot is filled
        // once, so actorCount never passes 64.
        if (actors[id] != null) {
            return;
        }
        actors[id] = actor;
        actorIds[actorCount++] = id;
    }

    public static Actor getActor(int id) {
        // Out-of-range ids give null rather than an exception.
        if (id < 0 || id >= actors.length) {
            return null;
        }
        return actors[id];
    }

    /**
     * A fresh game starting in the given level.
     */
    public static void newGame(int startLevel) {
        level = startLevel;
        entryX = -1;
        // Cleared so loadLevel builds a new hero and pet from the level's entries.
        PlayerActor2.instance = null;
        EnemyUnit.instance = null;
        Goods[] held = GameData.getGoodsArray();
        for (int i = 0; i < held.length; i++) {
            GameData.consumeGoods(held[i].id, -1);
        }
        GameData.selectedGoods = null;
        GameData.secondaryGoods = null;
        GameUi.skillUnlocked = new short[10];
        quests.removeAllElements();
        finishedScripts.removeAllElements();
    }

    // The save, record 1 of store "ssrg": the level, GameData, the hero, the pet, the quests and
    // the finished once-only scripts.

    public static void saveGame() {
        // loadGame reads these fields in this same order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            GameData.save(out);
            // Without a hero or pet the NullPointerException is caught here, and nothing is
            // written.
            PlayerActor2.instance.save(out);
            EnemyUnit.instance.save(out);
            out.writeInt(quests.size());
            for (int i = 0; i < quests.size(); i++) {
                out.writeInt(((int[]) quests.elementAt(i))[0]);
            }
            out.writeInt(finishedScripts.size());
            for (int i = 0; i < finishedScripts.size(); i++) {
                out.writeInt(((Integer) finishedScripts.elementAt(i)).intValue());
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("ssrg", true);
            // A new store gives its first record id 1, the id that setRecord and openRecord use.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            hasSave = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openRecord(String name, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // The whole record is read into memory; recordIn stays open until loadGame closes it.
            recordIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the record opened by openRecord. The hero keeps the place he was saved at.
     */
    public static void loadGame() {
        try {
            // Order must match saveGame.
            level = recordIn.readInt();
            entryX = -1;
            GameData.load(recordIn);
            // Set here so the next loadLevel keeps these objects instead of creating new ones.
            PlayerActor2.instance = new PlayerActor2();
            PlayerActor2.instance.load(recordIn);
            EnemyUnit.instance = new EnemyUnit();
            EnemyUnit.instance.load(recordIn);
            quests.removeAllElements();
            for (int i = recordIn.readInt(); i > 0; i--) {
                quests.addElement(new int[] {recordIn.readInt()});
            }
            finishedScripts.removeAllElements();
            for (int i = recordIn.readInt(); i > 0; i--) {
                finishedScripts.addElement(new Integer(recordIn.readInt()));
            }
            recordIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteSave() {
        try {
            // Deleting a store that does not exist throws; either way hasSave ends false.
            RecordStore.deleteRecordStore("ssrg");
        } catch (Exception e) {
        }
        hasSave = false;
    }

    private static boolean checkSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ssrg", false);
            boolean found = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return found;
        } catch (Exception e) {
            // Any failure, including a store that does not exist, counts as no save.
            return false;
        }
    }

    // Scripts. An actor's scripts are its byte arrays in Actor.scripts: a header (trigger,
    // two arguments, once) then commands. Triggers: 0 never, 1 level start, 2 the hero touches the
    // actor, 3 fire pressed while touching, 4 the event (type, param) sent last frame.

    public static int findScript(Actor actor) {
        if (actor.scripts == null) {
            return -1;
        }
        // The first matching script in array order wins. A script with trigger 1 matches on every
        // call until finishScript sets its trigger to 0. Trigger 0 and unknown triggers never
        // match.
        for (int i = 0; i < actor.scripts.length; i++) {
            byte[] s = actor.scripts[i];
            boolean touching = player != null && actor.collidesWith(player);
            switch (s[0]) {
                case 1:
                    return i;
                case 2:
                    if (touching) {
                        return i;
                    }
                    break;
                case 3:
                    if (touching && KeyInput.isPressed(16512)) {
                        return i;
                    }
                    break;
                case 4:
                    if (eventType == s[1] && eventParam == s[2]) {
                        return i;
                    }
                    break;
            }
        }
        return -1;
    }

    public static void startScript(Actor actor, byte[] bytes) {
        script = bytes;
        // Commands start after the four header bytes.
        pc = HEADER;
        line = 0;
        scriptActive = true;
    }

    public static void resumeScript(Actor actor, byte[] bytes, int index, int offset) {
        script = bytes;
        line = index;
        pc = offset;
        runScript(actor);
    }

    public static boolean isScriptFinished() {
        return finished;
    }

    /**
     * A script that runs only once is switched off when it ends, and stays off in this game.
     */
    public static void finishScript(Actor actor) {
        // Recording the key lets loadLevel switch the script off again after a reload, and lets
        // the save keep it.
        if (script[3] == 1) {
            script[0] = 0;
            for (int i = 0; i < actor.scripts.length; i++) {
                if (actor.scripts[i] == script) {
                    finishedScripts.addElement(new Integer(level << 24 | actor.state[1] << 8 | i));
                }
            }
        }
    }

    /**
     * Scripts wait while a dialog line is on screen.
     */
    public static boolean isBusy() {
        return dialogText != null;
    }

    public static void sendEvent(int type, int param) {
        // Only the last event sent before the next play frame takes effect.
        postedType = type;
        postedParam = param;
    }

    /**
     * Runs commands until one must wait (the actor stays busy until it is done) or the script
     * ends. Commands: 0 end; 1 dialog (speaker's animation set, text line); 2 move (actor, x, y as
     * shorts, final facing, walking pose); 3 play an actor's pose n times (actor, pose, n); 4 wait
     * (frames as a short); 5 open shop n; 6 add quest n; 7 save the game; 8 go to level (level,
     * hero x, y as shorts).
     */
    public static void runScript(Actor owner) {
        // Commands 1 to 5 run one at a time and then store the resume point. Commands 6 and 7 go
        // straight on to the next command. Command 0, 8 or an unknown one ends the script.
        finished = false;
        while (true) {
            line++;
            switch (script[pc++]) {
                case 1:
                    speaker = script[pc++];
                    // The index is a signed byte, so only texts 0 to 127 can be reached.
                    dialogText = currentScene.texts[script[pc++]];
                    waiting = owner;
                    break;
                case 2: {
                    Actor target = actors[script[pc++]];
                    short x = readShort();
                    short y = readShort();
                    // The two bytes after x and y are the final facing and the walking pose.
                    target.place(x, y, script[pc], script[pc + 1], false, owner);
                    pc += 2;
                    break;
                }
                case 3:
                    actors[script[pc]].setTarget(owner, script[pc + 1], script[pc + 2], true);
                    pc += 3;
                    break;
                case 4:
                    owner.duration = readShort();
                    break;
                case 5:
                    shopId = script[pc++];
                    currentScene.inShop = true;
                    waiting = owner;
                    // The owner stays waiting until play sees inShop false again.
                    pauseWith(11);
                    break;
                case 6:
                    addQuest(script[pc++]);
                    continue;
                case 7:
                    saveGame();
                    continue;
                case 8:
                    // Stops the rest of this frame's actor updates. The level changes at the end
                    // of the frame.
                    pendingLevel = script[pc++];
                    entryX = readShort();
                    entryY = readShort();
                    finished = true;
                    return;
                default:
                    finished = true;
                    return;
            }
            // Points after the command just run, so resumeScript continues with the next one.
            resumeIndex = line;
            resumeOffset = pc;
            return;
        }
    }

    private static short readShort() {
        pc += 2;
        // Big-endian: bytes 0x01 0xF4 give 500, and 0xFF 0xFE give -2. The low byte is masked so
        // its sign does not spread.
        return (short) ((script[pc - 2] << 8) | (script[pc - 1] & 0xff));
    }

    private static void addQuest(int questId) {
        // A quest already held is not added twice.
        for (int i = 0; i < quests.size(); i++) {
            if (((int[]) quests.elementAt(i))[0] == questId) {
                return;
            }
        }
        quests.addElement(new int[] {questId});
    }

    // Screen effects started by animation events.

    /**
     * Flashes the screen in the colour for the given frames. The middle argument, 100 from every
     * caller, is not used.
     */
    public static void showEffect(int frameCount, int unused, int colour) {
        // The screen is filled on odd timer values, so 6 gives three flashed frames out of six.
        flashTimer = frameCount;
        flashColour = colour;
    }

    /**
     * Shakes the view by up to size pixels for the given milliseconds; (0, 0) stops it.
     */
    public static void playEffect(int size, int millis) {
        shakeSize = size;
        shakeEnd = System.currentTimeMillis() + millis;
    }

    // Drawing.

    protected void paint(Graphics g) {
        synchronized (lock) {
            // Assumes a 240 by 320 screen, the size Camera and fillScreen also use.
            g.setClip(0, 0, 240, 320);
            if (state == 4 && currentScene != null) {
                drawWorld(g);
            }
            GameUi.renderState(g);
            // Drawn after the UI, so the dialog and notice sit above the HUD.
            if (state == 4 && currentScene != null) {
                if (dialogText != null) {
                    GameUi.drawSpriteAt(g, 393728, speaker);
                    g.setColor(0xffffff);
                    GameUi.drawWrappedText(g, dialogText, 0, GameUi.getSpriteRect(393728, 0), 20);
                }
                if (noticeTimer > 0 && (lowMp || lowEnergy)) {
                    // When both flags are set, the MP box and text are used.
                    int[] rect = GameUi.getStatusBox()[lowMp ? 0 : 1];
                    GameUi.drawSpriteGroup(g, 393984, 120, 160);
                    TextPainter.drawText(g, lowMp ? "法力不足！" : "内力不足！", rect[1] + rect[3] / 2,
                            rect[2] + rect[4] / 2, Graphics.HCENTER | Graphics.VCENTER, 0xffffff, 0, 0);
                }
            }
        }
    }

    private static void drawWorld(Graphics g) {
        int dx = 0;
        int dy = 0;
        // A new random offset in [-size, size] on each paint. It is undone before the flash, so
        // the flash and UI stay in place.
        if (shakeSize > 0 && System.currentTimeMillis() < shakeEnd) {
            dx = MathUtil.randomRange(-shakeSize, shakeSize);
            dy = MathUtil.randomRange(-shakeSize, shakeSize);
        }
        g.translate(dx, dy);
        currentScene.draw(g, Camera.getX(), Camera.getY());
        EffectRenderer.draw(g);
        if (currentScene.particles != null) {
            currentScene.particles.draw(g, true);
        }
        g.translate(-dx, -dy);
        if ((flashTimer & 1) != 0) {
            fillScreen(g, flashColour);
        }
    }

    /**
     * Draws a region of an image with an animation data transform code: 0 none, 4 mirrored.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y,
            int anchor, int transform) {
        if (img != null && w > 0 && h > 0) {
            // Only the low 3 bits pick the transform: code 12 acts as 4, mirrored. A null image or
            // an empty region draws nothing.
            g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, anchor);
        }
    }

    public static void fillScreen(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws the first frame of an animation set standing on (x + 16, y): the speaker of a dialog.
     */
    public static void drawIcon(Graphics g, int index, int x, int y) {
        if (animations[index] != null) {
            animations[index].drawFrame(g, 0, 0, x + 16, y, false);
        }
    }

    /**
     * A resource of the jar, or null when there is none.
     */
    public static DataInputStream openResource(String name) {
        // The leading slash looks the name up from the root of the jar.
        InputStream in = GameWorld.class.getResourceAsStream("/" + name);
        return in == null ? null : new DataInputStream(in);
    }

    // Keys: negative codes (arrows, fire, soft keys) are negated for KeyInput.keyToMask.

    protected void keyPressed(int keyCode) {
        KeyInput.keyState |= KeyInput.keyToMask(keyCode < 0 ? -keyCode : keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Applied at the next tick, after KeyInput.update.
        releasedKeys |= KeyInput.keyToMask(keyCode < 0 ? -keyCode : keyCode);
    }

    /**
     * Frees what startup loaded.
     */
    public static void release() {
        // The loop ends after the current frame, and run then destroys the MIDlet.
        running = false;
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                if (animations[i] != null) {
                    animations[i].release();
                }
            }
            animations = null;
        }
        if (AnimationData.suits != null) {
            for (int i = 0; i < AnimationData.suits.length; i++) {
                if (AnimationData.suits[i] != null) {
                    AnimationData.suits[i].release();
                }
            }
            AnimationData.suits = null;
        }
    }
}
