/*
 * Runs the game's menu, HUD and panel screens and the cursor trail drawn over them. loadResources
 * reads frame and animation tables from ud.bin and turns placeholder frames into rectangle layouts
 * keyed by a packed id. loadMissingImages must follow, because it reads those tables and the image
 * slots sized from ur.bin. Screens live on a small state stack: pushState sets up a screen's
 * layouts, cursors and flags, and popState clears them. Each frame, updateState handles keys only
 * for the top state, and renderState draws every stacked state from bottom to top, then the trail.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏界面管理类，处理各种界面的显示和交互逻辑
 */
public final class GameUi {

	// 图像资源
	private static Image[] images;

	// 动画帧数据
	private static short[][] frameData;

	// 精灵动画表
	private static short[][][][] animTable;

	// 精灵组缓存
	private static Hashtable spriteGroups;

	// 屏幕矩形
	private static int[] screenRect = {0, 0, 0, 240, 320};

	// 状态管理
	private static int prevState;
	/**
	 * Top of the stack, or -1 when it is empty. updateState switches on this value alone, while
	 * renderState walks the whole stack.
	 */
	private static int state;
	/**
	 * Holds at most 15 states. Slots above stackTop are never read, because both renderState and
	 * pushState's search stop at stackTop.
	 */
	private static int[] stateStack = new int[15];
	/**
	 * -1 means empty. Pushing a state that is already on the stack cuts the stack back to it
	 * instead of adding a second copy.
	 */
	private static int stackTop = -1;

	// 布局管理
	private static int[] activeRect;
	/**
	 * Scratch layout that pushState and several renderState cases reassign; whatever indexes it
	 * reads the layout assigned last.
	 */
	private static int[][] currentLayout;

	static {
		// Every rectangle in this class uses slots 1..4 for x, y, width and height; slot 0 holds
		// the image index copied in by loadResources.
		activeRect = new int[5];
		// 无实际作用的数组赋值
		(new int[1][])[0] = new int[]{32, 32};
	}

	// 主菜单
	private static String[] mainMenuItems = {"新游戏", "继续游戏", "声音  开", "帮助", "关于", "退出"};
	/**
	 * Overlay flags. In the main menu, updateState checks exit confirm, about, help, delete-save
	 * and no-save in that order, and only the first flag that is set gets input; showHelp is
	 * shared with the pause menu.
	 */
	private static boolean showHelp;
	private static boolean showAbout;
	private static boolean showExitConfirm;
	private static boolean showNoSave;
	private static boolean showDeleteSave;
	/**
	 * Rebuilt on every pushState(1) with one entry per mainMenuItems element, filled 0..5 in
	 * order.
	 */
	private static GridMenu menuCursor;
	/**
	 * Shared selection index for the main menu, status, equipment, item, skill, task and shop
	 * screens. Each screen's pushState resets it, and the main-menu renderer reads it to pick the
	 * highlight group.
	 */
	private static int selected;
	/**
	 * Kept within 0..1 by up and down while the about dialog is open.
	 */
	private static int helpPage = 0;
	/**
	 * Vertical text offset used by drawDialog. Opening help or about sets it to 40, and each draw
	 * lowers it by 2 when the text is taller than 200 pixels.
	 */
	private static int dialogScroll;

	// 各界面布局
	private static int[][] startLayout;
	/**
	 * These layouts are fetched from spriteGroups by pushState and set to null by popState, so a
	 * screen's draw method may run only while that screen is on the stack.
	 */
	private static int[][] charLayout;
	private static int[][] skillLayout;
	private static int[][] itemLayout;
	private static int[][] equipLayout;
	private static int[][] taskLayout;
	private static int[][] panelLayout;

	// 游戏菜单
	private static GridMenu gameMenuCursor;
	/**
	 * Game-menu entry 0..4; it indexes startLayout both for the camera target and for the
	 * highlight group.
	 */
	private static int startIndex;

	// 状态界面
	private static GridMenu charCursor;
	/**
	 * On the status screen, updateState replaces it every frame with
	 * GameWorld.animations[selected], so the hero and pet entries show different sprites.
	 */
	private static AnimationData portraitSprite;
	/**
	 * Two-short frame state that advanceFrame moves on after each drawFrame.
	 */
	private static short[] portraitFrame;

	// 装备界面
	private static boolean itemSubMenu;
	/**
	 * Two rectangles for the equipment submenu, indexed by subIndex.
	 */
	private static int[][] itemSubLayout;
	/**
	 * Index 0 takes the item off and puts it back into goods; index 1 takes it off without
	 * returning it.
	 */
	private static final String[] itemSubOptions = {"卸下", "丢弃"};

	// 物品界面
	private static GridMenu inventoryMenu;
	/**
	 * 3x3 window of item ids, with -1 marking an empty cell; window row i shows grid row firstRow
	 * + i.
	 */
	private static int[][] gridItems;
	/**
	 * Five entries that line up with subMenuLabels.
	 */
	private static GridMenu useMenu;
	/**
	 * Cursor row and column in the full 4x3 grid, not in the visible window.
	 */
	private static int cursorRow;
	private static int cursorCol;
	/**
	 * cursorRow - firstRow, which stays in 0..2 because firstRow follows the cursor one row per
	 * update.
	 */
	private static int rowOffset;
	/**
	 * First grid row shown. Each update moves it by at most one row, which is enough because the
	 * cursor also moves one row at a time.
	 */
	private static int firstRow;
	private static boolean showUseMenu;
	private static int subIndex;
	/**
	 * Snapshot of GameData.getGoodsArray(). loadInventory refreshes it after every use, sale or
	 * drop, so grid ids keep matching entries here.
	 */
	private static Goods[] inventoryItems;
	private static Goods selectedItem;
	private static AnimationData itemIconSprite;
	private static short[] iconFrame;
	private static String[] subMenuLabels = {"使用", "设为*键", "设为#键", "卖出", "丢弃"};
	/**
	 * Scratch centre point used when drawing icons, recomputed for each cell.
	 */
	private static int hoverX;
	private static int hoverY;
	/**
	 * Description text in drawWrappedText form: name, '&' for a line break, then '$' so the note
	 * that follows is drawn in the highlight colour.
	 */
	private static String hoverText = null;
	/**
	 * Set once idleTicks passes 10. Item and task descriptions scroll only after that, so a
	 * freshly selected text starts out still.
	 */
	private static boolean idleExpired;
	private static int[][] subLayout;
	/**
	 * Shared scroll offset for description text. resetIdle and refreshSkillText set it back to 0.
	 */
	private static int textScroll = 0;

	// 技能激活标记
	public static short[] skillUnlocked = new short[10];

	/**
	 * Counts update frames since the last resetIdle and stops at 10.
	 */
	private static int idleTicks;
	/**
	 * Index into taskNames and taskDescs for the row under the cursor, or -1 for none.
	 */
	private static int selectedTask;
	private static String skillDesc;
	private static String skillName;
	/**
	 * Number of skills unlocked. The k-th unlock needs stats[9] of at least 3k.
	 */
	private static int usedSkillPoints = 0;
	/**
	 * Row and column in Skill.skillTree where the selected skill's number was last found.
	 */
	private static int[] skillPos = new int[2];

	// 任务文本
	public static String[] taskNames;
	/**
	 * Indexed by each quest's position in GameWorld.quests. pushState(10) writes into both arrays
	 * without allocating them, so they must already exist with room for every quest.
	 */
	public static String[] taskDescs;

	// 任务界面
	private static GridMenu taskCursor;
	/**
	 * Task indices shown in the three visible rows, with -1 for an empty row.
	 */
	private static int[] taskSlots;
	/**
	 * Number of quests counted when the task screen was pushed.
	 */
	private static int taskCount;

	// 商店界面
	private static Item[] shopItems;
	private static int[][] shopLayout;
	/**
	 * Goods under the shop cursor, or null when the cell is empty.
	 */
	private static Goods shopGoods;
	private static GridMenu shopCursor;
	/**
	 * Shop modal flag, set both for not enough gold and for picking an empty cell. It keeps the
	 * message box up until confirm is pressed.
	 */
	private static boolean noMoney;
	/**
	 * Name, description and note shown in the description box of the equipment, item and shop
	 * screens.
	 */
	private static String equipName;
	private static String equipDesc;
	private static String equipPrice;

	// 载入界面
	private static int loadProgress;
	/**
	 * Two rectangles: 0 is the progress bar and 1 is the tip text box.
	 */
	private static int[][] tipLayout;
	/**
	 * Tip scroll offset, lowered 2 per frame only when the tip is taller than its box.
	 */
	private static int tipScroll;
	private static final String[] tipTexts = {
		"【小提示】 每升3级可获得一个技能点，可用来激活新的技能。",
		"【小提示】游戏中0键召唤宠物，主角可与宠物发动强大合体技能。",
		"【小提示】 遇到强大的敌人，请努力提升等级后，再来挑战。",
		"【小提示】 多到保存点保存游戏，可使游戏更容易。"};
	/**
	 * Picked again on every pushState(4), using MathUtil.randomInt(4) as an index into tipTexts.
	 */
	private static String currentTip;

	// 游戏界面
	private static int[][] cachedLayout;
	/**
	 * HUD icon sprite, GameWorld.animations[30]. The quick-key icons use frame popupItemId + 12.
	 */
	private static AnimationData effectSprite;
	/**
	 * Scratch anchor point reused by the game menu, the status portrait and the HUD quick-key
	 * icons.
	 */
	private static int popupX;
	private static int popupY;
	/**
	 * Goods id of the quick-key icon drawn last. drawEquipScreen shows hover text only while this
	 * is not -1.
	 */
	private static int popupItemId;

	// 暂停菜单
	private static final String[] pauseMenuItems = {"继续游戏", "帮助", "返回主菜单"};
	private static boolean confirmReturn;
	/**
	 * Created once, and init is called again on every pushState(2).
	 */
	private static GridMenu pauseCursor = new GridMenu();
	/**
	 * Pause entry under the cursor; it indexes both pauseMenuItems and currentLayout.
	 */
	private static int pauseSelected;

	// 消息框
	private static boolean showMessage;
	/**
	 * Text of the message box drawn by drawMessage; showMessage sets it.
	 */
	private static String messageText;
	private static String messageLeft;
	private static String messageRight;
	/**
	 * A negative value means the box stays until dismissed; otherwise drawMessage counts
	 * messageTick up to this value.
	 */
	private static int messageTimer;
	/**
	 * Frames counted by drawMessage while a timed message is shown.
	 */
	private static int messageTick;

	/**
	 * 绘制滚动条滑块
	 */
	private static final void drawScrollSlider(Graphics g, int total, int current, int[] baseRect) {
		// An empty list draws no slider. This return, together with the total != 1 test, keeps the
		// division below away from zero.
		if (total <= 0) return;

		int x = baseRect[1];
		int y = baseRect[2];

		if (total != 1) {
			// The slider travels baseRect[4] - 26 pixels over total - 1 steps; for example, height
			// 100, total 4 and current 2 move it 2 * 74 / 3 = 49 pixels down.
			y += current * (baseRect[4] - 26) / (total - 1);
		}

		// drawSpriteGroup places each piece of the group relative to this point.
		drawSpriteGroup(g, 327682, x, y);
	}

	/**
	 * 加载游戏资源
	 */
	public static void loadResources() {
		try {
			// ud.bin holds a count of frame definitions, each a length-prefixed list of shorts,
			// followed by the animation table stored four levels deep with a count before each
			// level.
			DataInputStream dis = GameWorld.openResource("ud.bin");

			// For image frames, slot 0 is the image index, slots 1..4 are the source rectangle and
			// slot 5 is an optional transform. A negative slot 0 marks a placeholder whose width
			// and height are in slots 4 and 5.
			frameData = new short[dis.readShort()][];
			for (int i = 0; i < frameData.length; ++i) {
				frameData[i] = new short[dis.readShort()];
				for (int j = 0; j < frameData[i].length; ++j) {
					frameData[i][j] = dis.readShort();
				}
			}

			// Each animTable[i][j][k] is a flat list of (frame index, x offset, y offset) triples.
			animTable = new short[dis.readShort()][][][];
			for (int i = 0; i < animTable.length; ++i) {
				animTable[i] = new short[dis.readShort()][][];
				for (int j = 0; j < animTable[i].length; ++j) {
					animTable[i][j] = new short[dis.readShort()][];
					for (int k = 0; k < animTable[i][j].length; ++k) {
						animTable[i][j][k] = new short[dis.readShort()];
						for (int l = 0; l < animTable[i][j][k].length; ++l) {
							animTable[i][j][k][l] = dis.readShort();
						}
					}
				}
			}
			dis.close();

			// Only the image count is read here. loadImageBundle reads the image bytes later.
			dis = GameWorld.openResource("ur.bin");
			images = new Image[dis.readShort()];
			dis.close();
		} catch (Exception e) {}

		// The stack starts empty, so state is -1 and updateState returns -1 until something is
		// pushed.
		state = prevState = -1;
		for (int i = stateStack.length - 1; i >= 0; --i) {
			stateStack[i] = -1;
		}

		// spriteGroups maps the decimal string of i<<16 | j<<8 | k to that animation entry's
		// rectangles.
		spriteGroups = new Hashtable();
		Hashtable groupCache = new Hashtable();

		// Only placeholder frames, those with a negative first value, become layout rectangles.
		for (int i = 0; i < frameData.length; i++) {
			if (frameData[i][0] < 0) {
				groupCache.put(String.valueOf(i), frameData[i]);
			}
		}

		// With no placeholder frames, spriteGroups stays empty and every getSpriteGroup call
		// returns null.
		if (groupCache.size() == 0) return;

		for (int i = 0; i < animTable.length; i++) {
			for (int j = 0; j < animTable[i].length; j++) {
				for (int k = 0; k < animTable[i][j].length; k++) {
					Vector tempVector = new Vector();
					// One pass per triple, and at least one pass.
					int refCount = animTable[i][j][k].length / 3;
					if (refCount == 0) refCount = 1;

					for (int l = 0; l < refCount; l++) {
						String key = String.valueOf(animTable[i][j][k][l * 3]);
						if (groupCache.containsKey(key)) {
							short[] frame = (short[])groupCache.get(key);
							short imageIdx = frame[0];
							short frameWidth = frame[4];
							short frameHeight = frame[5];
							short xPos = animTable[i][j][k][l * 3 + 1];
							short yPos = animTable[i][j][k][l * 3 + 2];
							int[] element = new int[5];
							element[0] = imageIdx;
							// Offsets are relative to the screen centre (120, 160) and become a
							// top-left corner; for example, a 40x20 placeholder at offset (-50,
							// 30) gives x = -50 - 20 + 120 = 50 and y = 30 - 10 + 160 = 180.
							element[1] = xPos - (frameWidth >> 1) + 120;
							element[2] = yPos - (frameHeight >> 1) + 160;
							element[3] = frameWidth;
							element[4] = frameHeight;
							tempVector.addElement(element);
						}
					}

					// Only entries that refer to at least one placeholder get a key; entries made
					// only of images have no layout.
					if (tempVector.size() != 0) {
						int[][] result = new int[tempVector.size()][5];
						for (int m = 0; m < result.length; ++m) {
							result[m] = (int[])tempVector.elementAt(m);
						}
						// For example, i = 3, j = 1, k = 2 gives the key 196608 + 256 + 2 =
						// 196866. j and k must stay below 256, because drawSpriteGroup unpacks
						// them with & 255.
						spriteGroups.put(String.valueOf(i << 16 | j << 8 | k), result);
					}
				}
			}
		}
	}

	/**
	 * 加载缺失的图片资源
	 */
	public static void loadMissingImages() {
		// Gathers the image index of every non-placeholder frame used by any animation entry whose
		// slot in images is still null. An image may be listed more than once; loadImageBundle
		// only checks whether an id is in the list.
		Vector requiredImages = new Vector();

		// 遍历动画表中所有引用图片
		for (int i = 0; i < animTable.length; ++i) {
			short[][][] group = animTable[i];

			for (int j = 0; j < group.length; ++j) {
				short[][] animInfo = group[j];

				for (int k = 0; k < animInfo.length; ++k) {
					short[] seq = animInfo[k];

					// Steps by 3 because each entry is a (frame, x, y) triple; only the frame
					// index is needed here.
					for (int l = 0; l < seq.length; l += 3) {
						short frameIdx = seq[l];
						short imgRef = frameData[frameIdx][0];

						if (imgRef >= 0 && images[imgRef] == null) {
							requiredImages.addElement(new int[]{imgRef});
						}
					}
				}
			}
		}

		// 构建图片加载列表
		int[] imagesToLoad = new int[requiredImages.size()];
		for (int i = 0; i < imagesToLoad.length; ++i) {
			imagesToLoad[i] = ((int[])requiredImages.elementAt(i))[0];
		}

		// 加载缺失图片
		loadImageBundle("ur.bin", imagesToLoad);
	}

	/**
	 * 加载图片资源包
	 */
	private static void loadImageBundle(String filename, int[] imageFilter) {
		// ur.bin holds the total slot count, which is skipped here, then the number of stored
		// images, then for each image its id, its byte length and its encoded bytes.
		try {
			DataInputStream dis = GameWorld.openResource(filename);

			dis.readShort(); // 图片总数
			int storedCount = dis.readShort();

			for (int i = 0; i < storedCount; ++i) {
				short imageId = dis.readShort();
				int dataSize = dis.readInt();

				boolean shouldLoad = false;

				// 检查是否在需要加载的列表中
				if (imageFilter != null) {
					for (int j = 0; j < imageFilter.length; ++j) {
						if (imageFilter[j] == imageId) {
							shouldLoad = true;
							break;
						}
					}
				} else {
					shouldLoad = true;
				}

				// An image loads only when it was requested, or no filter was given, and its slot
				// is still empty. Every other record is skipped by its length, so the stream stays
				// lined up on the next record.
				if (shouldLoad && (!shouldLoad || images[imageId] == null)) {
					byte[] imageBytes = new byte[dataSize];
					dis.readFully(imageBytes);
					images[imageId] = Image.createImage(imageBytes, 0, imageBytes.length);
				} else {
					dis.skipBytes(dataSize); // 跳过图片数据
				}
			}

			dis.close();
		} catch (Exception e) {}
	}

	/**
	 * 获取精灵组
	 */
	private static int[][] getSpriteGroup(int groupId) {
		// Returns the shared rectangle arrays themselves, or null when the key has no layout.
		return (int[][])spriteGroups.get(String.valueOf(groupId));
	}

	/**
	 * 绘制精灵组
	 */
	public static void drawSpriteGroup(Graphics g, int groupId, int centerX, int centerY) {
		// Unpacks the key with the same i<<16 | j<<8 | k scheme used to build spriteGroups.
		short[] groupData = animTable[groupId >> 16 & 255][groupId >> 8 & 255][groupId & 255];

		int i = 0;
		while (i < groupData.length) {
			short index = groupData[i++];
			short[] frameDef = frameData[index];

			// Placeholder frames only define layout rectangles, so their position pair is consumed
			// and nothing is drawn.
			if (frameDef[0] < 0) {
				i++; // 跳过X坐标
				i++; // 跳过Y坐标
				continue;
			}

			// 处理变换类型
			short transform = (frameDef.length > 5) ? frameDef[5] : 0;

			// Each piece is centred on (centerX + relX, centerY + relY); for example, a 32x16
			// piece at relative (10, 0) around (120, 160) gets its top-left corner at (114, 152).
			// Anchor 20 in MIDP is TOP | LEFT.
			short relX = groupData[i++];
			short relY = groupData[i++];

			// 绘制图片精灵
			GameWorld.drawRegion(g,
				images[frameDef[0]],    // 图片资源
				frameDef[1],           // 源X
				frameDef[2],           // 源Y
				frameDef[3],           // 宽度
				frameDef[4],           // 高度
				centerX + relX - (frameDef[3] >> 1),  // 目标X
				centerY + relY - (frameDef[4] >> 1),  // 目标Y
				20,                    // 锚点
				transform);            // 变换
		}
	}

	/**
	 * 绘制居中精灵组
	 */
	private static void drawCenteredGroup(Graphics g, int groupId, int[] rect) {
		// Centre of the rectangle; for example, x 20, y 40, width 100, height 30 gives (70, 55).
		drawSpriteGroup(g, groupId,
			rect[1] + (rect[3] >> 1),
			rect[2] + (rect[4] >> 1));
	}

	/**
	 * 绘制屏幕尺寸精灵组
	 */
	private static void drawGroupDefault(Graphics g, int groupId) {
		// screenRect covers 240x320 from the origin, so groups are drawn around (120, 160), the
		// same centre that loadResources used to build the offsets.
		drawCenteredGroup(g, groupId, screenRect);
	}

	/**
	 * 绘制自动换行文本，'&' 换行，'$' 之后的文本改用高亮色
	 */
	public static int drawWrappedText(Graphics g, String text, int yOffset, int[] rect, int anchor) {
		// Returns the height of the emitted lines at 15 pixels each, so three lines give 45 and an
		// empty string gives 0.
		int x = rect[1];
		int y = rect[2];
		int width = rect[3];
		int height = rect[4];

		String currentText = null;
		int lineWidth = 0;
		int drawX = x;
		int currentY = y;
		int lastY = 0;
		int color = g.getColor();
		int lineStart = 0;
		boolean highlight = false;

		for (int i = 0; i < text.length(); ++i) {
			char currentChar = text.charAt(i);
			// A character's width is added before the tests, so the line that overflows is
			// detected at the character that does not fit.
			lineWidth += FontRenderer.charWidth(currentChar);

			// '&' ends the line, and the '&' itself is not drawn.
			if (currentChar == '&') {
				// 新行分隔符
				currentText = text.substring(lineStart, i);
				lineStart = i + 1;
				lineWidth = 0;
			} else if (currentChar == '$') {
				// 高亮文本
				highlight = true;
				currentText = text.substring(lineStart, i);
				lineStart = i + 1;
				lineWidth = 0;
			} else if (lineWidth > width) {
				// 自动换行
				i--;
				currentText = text.substring(lineStart, i + 1);
				lineWidth = 0;
				lineStart = i + 1;
			} else if (i == text.length() - 1) {
				// 最后一行
				currentText = text.substring(lineStart, i + 1);
				lineWidth = 0;
			}

			// 绘制当前文本
			if (currentText != null) {
				// Clipping to the rectangle hides lines that yOffset has pushed outside the box.
				g.setClip(x, y, width, height);

				// Anchor 17 falls through into the draw after moving drawX to the centre, anchor
				// 20 draws at the left edge, and any other anchor draws nothing but still advances
				// the lines.
				switch (anchor) {
					case 17: drawX = x + width / 2; // 居中
					case 20: // 左对齐
						FontRenderer.drawString(g, currentText, drawX, currentY + yOffset, anchor, color);
						break;
					default:
						break;
				}

				currentY += 15; // 行高
				lastY = currentY;
				currentText = null;

				if (highlight) {
					color = 3353554; // 高亮色
				}

				// Restores the full 240x320 clip for the drawing that comes next.
				g.setClip(0, 0, 240, 320); // 重置裁剪
			}
		}

		return lastY - y;
	}

	/**
	 * 状态更新
	 */
	public static int updateState() {
		// Returns -1 only for states with no case, which includes -1 on an empty stack.
		switch (state) {
			case 0:
				return 0;

			case 1: { // 主菜单
				if (showExitConfirm) {
					if (KeyInput.isPressed(20608)) { // 确定键
						KeyInput.reset();
						// The first confirm only sets exitScreenShown; a confirm while that screen
						// is already shown calls Background.open, and a cancel then stops the game
						// loop instead of closing the prompt.
						if (GameWorld.exitScreenShown) {
							Background.open(true);
							return 0;
						}
						GameWorld.exitScreenShown = true;
					} else if (KeyInput.isPressed(40960)) { // 取消键
						KeyInput.reset();
						if (GameWorld.exitScreenShown) {
							GameWorld.running = false;
							return 0;
						}
						showExitConfirm = false;
					}
					return 0;
				}

				// Reset to 0 on each update; renderState sets it to 1 while the main menu is
				// drawn.
				GameWorld.softKeyMode = 0;

				if (showAbout) {
					if (KeyInput.isPressed(1)) { // 上
						KeyInput.reset();
						if (--helpPage < 0) {
							helpPage = 0;
						}
					}

					if (KeyInput.isPressed(2)) { // 下
						KeyInput.reset();
						if (++helpPage > 1) {
							helpPage = 1;
						}
					}

					if (KeyInput.isPressed(40960)) { // 返回
						KeyInput.reset();
						showAbout = false;
					}
					return 0;
				}

				if (showHelp) { // 显示帮助
					if (KeyInput.isPressed(40960)) { // 返回
						KeyInput.reset();
						showHelp = false;
					}
					return 0;
				}

				if (showDeleteSave) {
					if (KeyInput.isPressed(20608)) { // 确定
						KeyInput.reset();
						// Confirm deletes the save, starts a new game, takes the main menu off the
						// stack and moves the world to state 3.
						showDeleteSave = false;
						GameWorld.deleteSave();
						GameWorld.newGame(0);
						popState();
						GameWorld.setState((byte) 3);
					}

					if (KeyInput.isPressed(40960)) { // 返回
						KeyInput.reset();
						showDeleteSave = false;
					}
					return 0;
				}

				if (showNoSave) {
					if (KeyInput.isPressed(40960)) { // 返回
						KeyInput.reset();
						showNoSave = false;
					}
					return 0;
				}

				// 处理菜单选择
				int action = menuCursor.handleInput(1);
				selected = menuCursor.getIndex();

				switch (action) {
					case -1: // 选择
						switch (selected) {
							case 0: // 新游戏
								if (GameWorld.hasSave) {
									showDeleteSave = true;
								} else {
									GameWorld.newGame(0);
									popState();
									GameWorld.setState((byte) 3);
								}
								break;

							case 1: // 继续游戏
								if (GameWorld.hasSave) {
									// Record 1 of the "ssrg" store is opened before loadGame reads
									// it.
									GameWorld.openRecord("ssrg", 1);
									GameWorld.loadGame();
									popState();
									GameWorld.setState((byte) 3);
								} else {
									showNoSave = true;
								}
								break;

							case 2: // 声音开/关
								Background.open(true);
								break;

							case 3: // 帮助
								showHelp = true;
								// Help and about text starts 40 pixels down and then scrolls
								// upward in drawDialog.
								dialogScroll = 40;
								break;

							case 4: // 关于
								showAbout = true;
								dialogScroll = 40;
								break;

							case 5: // 退出
								showExitConfirm = true;
								break;
						}
						break;
				}

				return 0;
			}

			case 2: { // 暂停菜单
				if (confirmReturn) {
					// Confirm removes the pause menu and switches the world to state 2.
					if (KeyInput.isPressed(20608)) { // 确定
						KeyInput.reset();
						confirmReturn = false;
						popState();
						GameWorld.setState((byte) 2);
					}

					if (KeyInput.isPressed(40960)) { // 返回
						KeyInput.reset();
						confirmReturn = false;
					}
				} else if (showHelp) { // 显示帮助
					if (KeyInput.isPressed(40960)) { // 返回
						KeyInput.reset();
						showHelp = false;
					}
				} else {
					// 处理暂停菜单选择
					int action = pauseCursor.handleInput(2);
					pauseSelected = pauseCursor.getIndex();

					// While the cursor moves over entries, the trail stays visible; opening help
					// or the return prompt hides it behind the overlay.
					active = true;
					moveCamera(currentLayout[pauseSelected], false);

					switch (action) {
						// Back and "resume" do the same thing: pop the pause menu and switch the
						// world to state 4.
						case -2: // 返回
							popState();
							GameWorld.setState((byte) 4);
							break;

						case -1: // 选择
							switch (pauseSelected) {
								case 0: // 继续游戏
									popState();
									GameWorld.setState((byte) 4);
									break;

								case 1: // 帮助
									showHelp = true;
									active = false;
									break;

								case 2: // 返回主菜单
									confirmReturn = true;
									active = false;
									break;
							}
							break;
					}
				}
				return 0;
			}

			case 3: { // 游戏菜单
				int action = gameMenuCursor.handleInput(1);
				startIndex = gameMenuCursor.getIndex();
				// Passing true snaps the camera straight to the entry instead of gliding to it.
				moveCamera(startLayout[startIndex], true);

				popupX = startLayout[startIndex][1] + startLayout[startIndex][3] / 2;
				// The popup point is the entry's centre, raised by 3 pixels.
				popupY = startLayout[startIndex][2] + startLayout[startIndex][4] / 2 - 3;

				switch (action) {
					case -2: // 返回
						popState();
						GameWorld.setState((byte) 4);
						active = false;
						break;

					case -1: // 选择
						// Each entry replaces the game menu with its screen, popping first and
						// then pushing; each screen's back key pops itself and pushes 3 again, so
						// the stack depth stays the same.
						switch (startIndex) {
							case 0: // 状态
								popState();
								pushState(6);
								break;

							case 1: // 装备
								popState();
								pushState(7);
								break;

							case 2: // 物品
								popState();
								pushState(8);
								break;

							case 3: // 技能
								popState();
								pushState(9);
								break;

							case 4: // 任务
								popState();
								pushState(10);
								break;
						}
						break;
				}
				return 0;
			}

			case 4: // 载入界面
				return 0;

			case 5: // 游戏界面
				return 0;

			case 6: { // 状态界面
				int action = charCursor.handleInput(1);
				selected = charCursor.getIndex();
				moveCamera(charLayout[selected], false);

				// 更新显示位置
				popupX = charLayout[2][1] + charLayout[2][3] / 2 - 6;
				// Anchor point for the portrait, below and left of the centre of rectangle 2.
				popupY = charLayout[2][2] + charLayout[2][4] / 2 + 30;

				portraitSprite = GameWorld.animations[selected];

				// Back returns to the game menu the same way it was left: pop, then push 3.
				if (action == -2) { // 返回
					KeyInput.reset();
					popState();
					pushState(3);
				}
				return 0;
			}

			case 7: // 装备界面
				if (itemSubMenu) {
					// 处理二级菜单
					if (KeyInput.isPressed(2)) { // 下
						KeyInput.reset();
						if (++subIndex > 1) {
							subIndex = 1;
						}
					}

					if (KeyInput.isPressed(1)) { // 上
						KeyInput.reset();
						if (--subIndex < 0) {
							subIndex = 0;
						}
					}

					if (KeyInput.isPressed(20608)) { // 确定
						KeyInput.reset();
						// Confirm always takes the item off; only option 0 returns it to goods.
						// selectedItem is non-null here, because the submenu opens only for a
						// filled slot and the slot lookup below ran on the same selection.
						PlayerActor2.instance.removeEffect(selectedItem.id);
						if (subIndex == 0) { // 卸下后放回物品栏
							GameData.addGoods(selectedItem);
						}
						itemSubMenu = false;
					}

					if (KeyInput.isPressed(40960)) { // 返回
						KeyInput.reset();
						itemSubMenu = false;
					}

					moveCamera(itemSubLayout[subIndex], false);
					return 0;
				}

				if (KeyInput.isPressed(40960)) { // 返回
					KeyInput.reset();
					popState();
					pushState(3);
				} else {
					if (KeyInput.isPressed(20608)) { // 确定
						KeyInput.reset();
						if (PlayerActor2.instance.effectIds[selected] != -1) {
							itemSubMenu = true;
						}
					}

					// 处理方向键
					if (KeyInput.isPressed(4)) { // 左
						KeyInput.reset();
						selected = 1;
					}

					if (KeyInput.isPressed(8)) { // 右
						KeyInput.reset();
						selected = 3;
					}

					if (KeyInput.isPressed(1)) { // 上
						KeyInput.reset();
						selected = 0;
					}

					if (KeyInput.isPressed(2)) { // 下
						KeyInput.reset();
						selected = 2;
					}

					moveCamera(equipLayout[selected], false);

					// 获取选中物品
					if (PlayerActor2.instance.effectIds[selected] != -1) {
						selectedItem = Goods.create(PlayerActor2.instance.effectIds[selected]);
					} else {
						selectedItem = null;
					}

					// 更新显示信息
					if (selectedItem != null) {
						equipName = selectedItem.name;
						equipDesc = selectedItem.description;
						equipPrice = selectedItem.getNote();
					}
				}
				return 0;

			case 8: { // 物品界面
				// Idle counter stops at 10; it only controls when description text starts
				// scrolling.
				if (++idleTicks > 10) {
					idleExpired = true;
					idleTicks = 10;
				}

				if (showMessage) {
					// 处理消息显示
					if (KeyInput.isPressed(20608)) { // 确定
						// Confirm dismisses the message without KeyInput.reset, so the same press
						// is still visible to checks that run later in this frame.
						showMessage = false;
					}
				} else if (showUseMenu) {
					// 处理使用菜单
					int action = useMenu.handleInput(2);
					subIndex = useMenu.getIndex();
					moveCamera(subLayout[subIndex], false);

					switch (action) {
						case -2: // 返回
							showUseMenu = false;
							break;

						case -1: // 选择
							switch (subIndex) {
								case 0: // 使用
									// Goods of type 0 cannot be used.
									if (selectedItem.getType() == 0) {
										showMessage("无法使用！", "确定", "", -1);
										showMessage = true;
										showUseMenu = false;
									} else {
										// 使用物品效果
										PlayerActor2.instance.applyEffect(selectedItem);
										// Uses up one item of the stack.
										GameData.consumeGoods(selectedItem.id, 1);
										// A quick key on a stack that ran out is cleared.
										if (selectedItem.count <= 0) {
											if (GameData.selectedGoods == selectedItem) GameData.selectedGoods = null;
											if (GameData.secondaryGoods == selectedItem) GameData.secondaryGoods = null;
										}
										// The inventory is reloaded and the window refreshed, so
										// emptied stacks leave the grid and the ids stay in step
										// with inventoryItems.
										loadInventory();
										updateInventoryView();
										showMessage = true;
										showUseMenu = false;
										showMessage("使用成功！", "确定", "", -1);
									}
									break;

								case 1: // 设为*键
									// Only goods of type 3 can go on a quick key, and one goods id
									// cannot sit on both keys at once.
									if (selectedItem.getType() == 3) {
										if (GameData.secondaryGoods != null && GameData.secondaryGoods.id == selectedItem.id) {
											GameData.secondaryGoods = null; // 清除重复设置
										}
										GameData.selectedGoods = selectedItem;
									} else {
										showMessage = true;
										showMessage("无法设置为快捷键！", "确定", "", -1);
									}
									showUseMenu = false;
									break;

								case 2: // 设为#键
									if (selectedItem.getType() == 3) {
										if (GameData.selectedGoods != null && GameData.selectedGoods.id == selectedItem.id) {
											GameData.selectedGoods = null; // 清除重复设置
										}
										GameData.secondaryGoods = selectedItem;
									} else {
										showMessage = true;
										showMessage("无法设置为快捷键！", "确定", "", -1);
									}
									showUseMenu = false;
									break;

								case 3: // 卖出
									GameData.consumeGoods(selectedItem.id, -1);
									// The whole stack is gone, and with it any quick key on it.
									if (GameData.selectedGoods == selectedItem) GameData.selectedGoods = null;
									if (GameData.secondaryGoods == selectedItem) GameData.secondaryGoods = null;
									// Gold is count times property 13, halved and rounded down;
									// for example, 3 items priced 25 give 75 / 2 = 37.
									PlayerActor2.instance.addGold(selectedItem.count * selectedItem.getProperty(13, 0) / 2);
									loadInventory();
									updateInventoryView();
									showUseMenu = false;
									break;

								case 4: // 丢弃
									GameData.consumeGoods(selectedItem.id, -1);
									if (GameData.selectedGoods == selectedItem) GameData.selectedGoods = null;
									if (GameData.secondaryGoods == selectedItem) GameData.secondaryGoods = null;
									loadInventory();
									updateInventoryView();
									showUseMenu = false;
									break;
							}
							break;
					}
				} else {
					// 处理物品栏导航
					int action = inventoryMenu.handleInput(0);
					selected = inventoryMenu.getIndex();
					cursorRow = inventoryMenu.getRow();
					cursorCol = inventoryMenu.getCol();
					// Runs before the item lookup, so firstRow and gridItems already reflect this
					// frame's move.
					updateInventoryView();

					// 获取选中物品
					Goods tempItem = null;
					// Linear search with the last match winning; the result is null when the cell
					// is empty or the id is not in the snapshot.
					for (int i = 0, len = inventoryItems.length; i < len; ++i) {
						if (inventoryMenu.getCell(cursorRow, cursorCol) == inventoryItems[i].id) {
							tempItem = inventoryItems[i];
						}
					}
					selectedItem = tempItem;

					// 更新显示信息
					if (tempItem != null) {
						equipName = selectedItem.name;
						equipDesc = selectedItem.description;
						equipPrice = selectedItem.getNote();
					}

					switch (action) {
						// handleInput returns -3 when the cursor moved to a new cell, so
						// description scrolling starts over.
						case -3: // 重置闲置计时器
							resetIdle();
							break;

						case -2: // 返回
							popState();
							pushState(3);
							break;

						case -1: // 选择
							if (selectedItem != null) {
								showUseMenu = true;
							}
							break;
					}
				}
				return 0;
			}

			case 9: // 技能界面
				if (showMessage) {
					// 处理消息显示
					if (KeyInput.isPressed(20608)) { // 确定
						showMessage = false;
					}
				} else {
					// Ten skill slots; up and down wrap from 0 to 9 and from 9 to 0.
					moveCamera(skillLayout[selected], false);

					// 处理方向键
					if (KeyInput.isPressed(1)) { // 上
						KeyInput.reset();
						if (selected == 0) selected = 9;
						else --selected;
						refreshSkillText();
					} else if (KeyInput.isPressed(2)) { // 下
						KeyInput.reset();
						if (selected == 9) selected = 0;
						else ++selected;
						refreshSkillText();
					} else if (KeyInput.isPressed(4)) { // 左
						KeyInput.reset();
						// Left and right follow the on-screen arrangement rather than the index
						// order; for example, left from 8 goes to 5 and left from 3 goes to 1,
						// while right from 5 goes to 8, from 7 to 0 and from 9 to 4.
						if (selected == 0) selected = 9;
						else if (selected == 1) selected = 1;
						else if (selected == 4) selected = 9;
						else if (selected == 7) selected = 2;
						else selected = (selected > 7) ? selected - 3 : selected - 2;
						refreshSkillText();
					} else if (KeyInput.isPressed(8)) { // 右
						KeyInput.reset();
						if (selected == 2) selected = 7;
						else if (selected == 5 || selected == 6) selected += 3;
						else if (selected == 7 || selected == 8) selected -= 7;
						else if (selected == 9) selected = 4;
						else selected += 2;
						refreshSkillText();
					} else if (KeyInput.isPressed(20608)) { // 确定
						KeyInput.reset();

						// 检查技能是否已激活
						if (skillUnlocked[selected] != 1) {
							// 检查技能点是否足够
							if (PlayerActor2.instance.stats[9] >= (usedSkillPoints + 1) * 3) {
								boolean canUnlock = true;

								// 技能树结构查找
								for (int i = 0, len = Skill.skillTree.length; i < len; i++) {
									for (int j = 0; j < Skill.skillTree[i].length; j++) {
										if (selected + 1 == Skill.skillTree[i][j]) {
											skillPos[0] = i;
											skillPos[1] = j;
										}
									}
								}

								// 检查前置技能
								if (skillPos[0] != 0) {
									if (skillPos[0] == 3 && skillPos[1] == 1 && skillUnlocked[4] == 1) {
										skillPos[1] = 2;
									}
									if (skillPos[0] == 2 && skillPos[1] == 2) {
										skillPos[1] = 1;
									}
									if (skillPos[0] == 4 && skillUnlocked[8] == 1) {
										skillPos[1] = 1;
									}

									// 检查前置技能是否满足
									if (skillUnlocked[Skill.skillTree[skillPos[0] - 1][skillPos[1]] - 1] != 1) {
										canUnlock = false;
									}
								}

								// 解锁技能
								if (canUnlock) {
									// The unlock goes through player, which setPlayer must have
									// set; the Skill object is built with id selected + 2, while
									// the tree lookup used selected + 1.
									player.applyItem(new Skill(selected + 2));
									showMessage = true;
									showMessage("技能激活成功！", "确定", "", -1);
									++usedSkillPoints;
								} else {
									showMessage = true;
									showMessage("当前技能无法激活！", "确定", "", -1);
								}
							} else {
								showMessage = true;
								showMessage("没有足够的技能点！", "确定", "", -1);
							}
						} else {
							showMessage = true;
							showMessage("此技能已经激活！", "确定", "", -1);
						}
						// A second reset clears any key state left over from the message calls
						// above.
						KeyInput.reset();
					} else if (KeyInput.isPressed(40960)) { // 返回
						KeyInput.reset();
						popState();
						pushState(3);
					}
				}
				return 0;

			case 10: { // 任务界面
				int action = taskCursor.handleInput(2);
				selected = taskCursor.getRow();
				selectedTask = taskCursor.getCurrent();

				// The three-row window follows the cursor one row per update.
				if (selected > firstRow + 2) firstRow++;
				if (selected < firstRow) firstRow--;

				// Fewer than three quests leave the remaining slots at their -1 from pushState.
				int displayCount = (taskCount >= 3) ? 3 : taskCount;
				for (int i = 0; i < displayCount; ++i) {
					taskSlots[i] = taskCursor.getCell(firstRow + i, 0);
				}

				rowOffset = selected - firstRow;
				// The rectangle for the highlighted row is the cursor's position within the
				// window.
				moveCamera(taskLayout[rowOffset], false);

				switch (action) {
					case -3: // 重置闲置计时器
						resetIdle();
						break;

					case -2: // 返回
						popState();
						pushState(3);
						break;

					default:
						break;
				}
				return 0;
			}

			case 11: { // 商店界面
				if (++idleTicks > 10) {
					idleTicks = 10;
					idleExpired = true;
				}

				// While this box is open, confirm is the only input handled.
				if (noMoney) {
					if (KeyInput.isPressed(20608)) { // 确定
						KeyInput.reset();
						noMoney = false;
					}
					return 0;
				}

				if (showMessage) {
					// 处理购买确认消息
					if (KeyInput.isPressed(20608)) { // 确定
						KeyInput.reset();

						// 检查金钱是否足够
						if (PlayerActor2.instance.stats[12] >= shopGoods.getProperty(13, 0)) {
							// 购买并添加物品
							PlayerActor2.instance.stats[12] -= shopGoods.getProperty(13, 0);
							GameData.addGoods(Goods.create(shopGoods.id));
							showMessage = false;
						} else {
							// The text changes but the showMessage flag goes off; noMoney keeps
							// the box on screen, because drawShopScreen draws it when either flag
							// is set.
							showMessage("金币不足！", "确定", "", -1);
							showMessage = false;
							noMoney = true;
						}
					}

					if (KeyInput.isPressed(40960)) { // 取消
						KeyInput.reset();
						showMessage = false;
					}
					return 0;
				}

				// 处理商店导航
				int action = shopCursor.handleInput(0);
				selected = shopCursor.getIndex();

				// 获取选中物品
				int itemId = shopCursor.getCurrent();
				// getCurrent returns -1 for an empty cell, which clears every description field.
				if (itemId != -1) {
					shopGoods = Goods.create(itemId);
					equipName = shopGoods.name;
					equipDesc = shopGoods.description;
					equipPrice = shopGoods.getNote();
				} else {
					shopGoods = null;
					equipName = null;
					equipDesc = null;
					equipPrice = null;
				}

				cursorRow = shopCursor.getRow();
				cursorCol = shopCursor.getCol();

				// 更新显示滚动
				if (cursorRow > firstRow + 2) ++firstRow;
				if (cursorRow < firstRow) --firstRow;

				// 填充网格
				for (int i = 0; i < 3; ++i) {
					for (int j = 0; j < 3; ++j) {
						gridItems[i][j] = shopCursor.getCell(firstRow + i, j);
					}
				}

				rowOffset = cursorRow - firstRow;
				// Cell rectangle index is rowOffset * 3 + cursorCol; for example, the second
				// visible row and third column give 5.
				moveCamera(currentLayout[rowOffset * 3 + cursorCol], false);

				switch (action) {
					case -3: // 重置闲置计时器
						resetIdle();
						break;

					case -2: // 返回
						popState();
						GameWorld.setState((byte) 4);
						// Leaving the shop clears the scene's shop flag and hides the trail.
						GameWorld.currentScene.inShop = false;
						active = false;
						break;

					case -1: // 选择
						// 显示购买确认
						if (shopGoods == null) {
							showMessage("没有装备", "确定", "", -1);
							showMessage = false;
							noMoney = true;
						} else {
							showMessage("确定购买" + equipName + "？", "确定", "取消", -1);
							showMessage = true;
						}
						break;
				}
				return 0;
			}

			default:
				return -1;
		}
	}

	/**
	 * 绘制当前状态
	 */
	public static void renderState(Graphics g) {
		// Draws from the bottom of the stack up, so screens pushed later appear over earlier ones.
		for (int i = 0; i <= stackTop; ++i) {
			switch (stateStack[i]) {
				case 1: { // 主菜单
					// Once the exit screen is shown, it replaces the whole menu drawing.
					if (GameWorld.exitScreenShown) {
						Background.paint(g, 240, 320);
						break;
					}

					GameWorld.fillScreen(g, 0);
					// mainMenuLayout is set when the main menu is pushed and cleared when it is
					// popped, so this screen relies on being on the stack.
					currentLayout = mainMenuLayout;
					drawGroupDefault(g, 0);

					activeRect = currentLayout[0];
					int spriteId = -1;

					// 确定选择精灵
					switch (selected) {
						case 0: spriteId = 256; break;
						case 1: spriteId = 257; break;
						case 2: spriteId = 258; break;
						case 3: spriteId = 261; break;
						case 4: spriteId = 262; break;
						case 5: spriteId = 263; break;
					}

					// 绘制选择指示器
					drawCenteredGroup(g, spriteId, activeRect);

					// 更新闪烁效果
					if (blinkTick == 0) blinkOffset = 0;
					else if (blinkTick == 2) blinkOffset = -1;

					// 绘制左右指示器
					activeRect = currentLayout[1];
					drawSpriteGroup(g, 1, activeRect[1] + 3 + blinkOffset, activeRect[2] + 6);

					activeRect = currentLayout[2];
					drawSpriteGroup(g, 2, activeRect[1] + 3 - blinkOffset, activeRect[2] + 6);

					// 更新闪烁计时器
					++blinkTick;
					if (blinkTick > 3) blinkTick = 0;

					GameWorld.softKeyMode = 1;
					TextPainter.drawText(g, "确定", 0, 320, 36, 16777215, 0, 0);

					if (showHelp) {
						drawDialog(g, "帮助",
							"【基本操作】&移动&导航键或者数字键2/4/6/8&攻击&导航中间键或者数字键5&召唤宠物&数字0键&其它&左软键确认，右软键取消。&游戏中&左软键调出系统菜单，&右软键调出游戏菜单。");
					}

					if (showAbout) {
						drawDialog(g, "关于",
							"开发商：示例游戏工作室&客服电话：4000000000&客服邮箱：service@support.example&&示例游戏工作室为<<烈火骑士-圣光>>游戏软件著作权人，在中国大陆从事本游戏的商业运营，同时负责处理本游戏运营的相关服务和技术支持。");
					}

					if (showExitConfirm) {
						GameWorld.fillScreen(g, 3025707);
						g.setColor(16573562);
						g.drawString("是否退出游戏？", 120, 154, 17);
						g.drawString("确定", 0, 320, 36);
						g.drawString("取消", 240, 320, 40);
					}

					if (showNoSave) {
						GameWorld.fillScreen(g, 3025707);
						g.setColor(16573562);
						g.drawString("没有有效的存档", 120, 154, 17);
						g.drawString("返回", 240, 320, 40);
					}

					if (showDeleteSave) {
						GameWorld.fillScreen(g, 3025707);
						g.setColor(16573562);
						g.drawString("是否删除存档", 120, 154, 17);
						g.drawString("确定", 0, 320, 36);
						g.drawString("返回", 240, 320, 40);
					}
					break;
				}

				case 2: // 暂停菜单
					drawPauseMenu(g);
					break;

				case 3: // 游戏菜单
					// 绘制背景
					drawGroupDefault(g, 196608);

					// 绘制菜单项
					drawCenteredGroup(g, 196864, startLayout[startIndex]);

					drawGroupDefault(g, 196865);
					break;

				case 4: { // 载入界面
					loadProgress = GameWorld.loadingPercent;
					currentLayout = tipLayout;
					activeRect = currentLayout[0];
					drawGroupDefault(g, 512);

					// 绘制进度条
					int progressWidth = loadProgress * activeRect[3] / 100;
					g.setClip(activeRect[1], activeRect[2], progressWidth, activeRect[3]);
					drawCenteredGroup(g, 513, activeRect);
					g.setClip(0, 0, 240, 320);

					// 绘制加载文本
					FontRenderer.drawString(g, "载入中…", 240, 320, 40, 16777215);

					// 绘制提示文本
					activeRect = currentLayout[1];
					g.setColor(16777215);
					int textHeight = drawWrappedText(g, currentTip, tipScroll, activeRect, 20);

					// Tip text scrolls only when it is taller than its box; once it has moved
					// fully past the top, it restarts from the box height.
					if (textHeight > activeRect[4]) {
						tipScroll -= 2;
						if (tipScroll < -textHeight) {
							tipScroll = activeRect[4];
						}
					}
					break;
				}

				case 5: { // 游戏界面
					// HUD layout group 65536 is also kept in cachedLayout for the icon code below.
					currentLayout = getSpriteGroup(65536);
					cachedLayout = currentLayout;
					drawGroupDefault(g, 65536);

					// 绘制HP/MP/经验条
					int hpRatio = (player.stats[2] * (activeRect = currentLayout[0])[3]) / player.stats[1];
					g.setClip(activeRect[1] + hpRatio, activeRect[2], activeRect[3] - hpRatio, activeRect[4]);
					drawCenteredGroup(g, 65538, activeRect);

					int mpRatio = (player.stats[4] * (activeRect = currentLayout[1])[3]) / player.stats[3];
					g.setClip(activeRect[1] + mpRatio, activeRect[2], activeRect[3] - mpRatio, activeRect[4]);
					drawCenteredGroup(g, 65539, activeRect);

					// Experience is stats[16], counted out of 100.
					int expRatio = (player.stats[16] * (activeRect = currentLayout[2])[3]) / 100;
					g.setClip(activeRect[1] + expRatio, activeRect[2], activeRect[3] - expRatio, activeRect[4]);
					drawCenteredGroup(g, 65540, activeRect);

					activeRect = currentLayout[3];
					g.setClip(activeRect[1], activeRect[2], activeRect[3], activeRect[4]);
					drawCenteredGroup(g, 65537, activeRect);
					g.setClip(0, 0, 240, 320);

					// 第二角色状态条
					if (!EnemyUnit.instance.hasFlag(256) && EnemyUnit.instance.hasFlag(16)) {
						activeRect = currentLayout[16];
						drawCenteredGroup(g, 65541, activeRect);

						int bossHpRatio = (EnemyUnit.instance.stats[2] * (activeRect = currentLayout[17])[3]) / EnemyUnit.instance.stats[1];
						g.setClip(activeRect[1] + bossHpRatio, activeRect[2],
									activeRect[3] - bossHpRatio, activeRect[4]);
						drawCenteredGroup(g, 65542, activeRect);

						int bossMpRatio = (EnemyUnit.instance.stats[10] * (activeRect = currentLayout[18])[3]) / EnemyUnit.instance.stats[11];
						g.setClip(activeRect[1] + bossMpRatio, activeRect[2],
									activeRect[3] - bossMpRatio, activeRect[4]);
						drawCenteredGroup(g, 65543, activeRect);

						g.setClip(0, 0, 240, 320);
					}

					// 连击提示
					if (PlayerActor2.instance.hitCount > 0) {
						activeRect = currentLayout[14];
						drawCenteredGroup(g, 65792, activeRect);

						activeRect = currentLayout[15];
						drawTextInRect(g, PlayerActor2.instance.hitCount + "", activeRect, 7, 2);
					}

					// 技能绘制
					// 1 号技能
					if (skillUnlocked[0] == 1) {
						int currentMp = PlayerActor2.instance.stats[4];
						Item item = PlayerActor2.instance.subWeapons[0];
						if (currentMp >= item.getProperty(3, 0)) {
							drawCenteredGroup(g, 131072, cachedLayout[6]);
						} else {
							drawCenteredGroup(g, 131075, cachedLayout[6]);
						}
					} else {
						drawCenteredGroup(g, 131075, cachedLayout[6]);
					}

					// 3 号技能
					if (skillUnlocked[2] == 1) {
						int currentMp = PlayerActor2.instance.stats[4];
						Item item = PlayerActor2.instance.subWeapons[1];
						if (currentMp >= item.getProperty(3, 0)) {
							drawCenteredGroup(g, 131073, cachedLayout[7]);
						} else {
							drawCenteredGroup(g, 131076, cachedLayout[7]);
						}
					} else {
						drawCenteredGroup(g, 131076, cachedLayout[7]);
					}

					// 7 号技能
					if (skillUnlocked[6] == 1 &&
						PlayerActor2.instance.stats[16] >= 100 &&
						EnemyUnit.instance != null &&
						EnemyUnit.instance.hasFlag(16)) {
						drawCenteredGroup(g, 131074, cachedLayout[8]);
					} else {
						drawCenteredGroup(g, 131077, cachedLayout[8]);
					}

					// 快捷键*
					if (GameData.selectedGoods != null) {
						// *键图标
						popupX = cachedLayout[4][1] + cachedLayout[4][3] / 2;
						popupY = cachedLayout[4][2] + cachedLayout[4][4] / 2;
						popupItemId = GameData.selectedGoods.id;
						effectSprite.drawSequence(g, popupItemId + 12, iconFrame,
							popupX, popupY, false);

						// *键数量
						drawText(g, GameData.selectedGoods.count + "",
							popupX + 4, popupY + 4, 0);
					}

					// 快捷键#
					if (GameData.secondaryGoods != null) {
						// #键图标
						popupX = cachedLayout[5][1] + cachedLayout[5][3] / 2;
						popupY = cachedLayout[5][2] + cachedLayout[5][4] / 2;
						popupItemId = GameData.secondaryGoods.id;
						effectSprite.drawSequence(g, popupItemId + 12, iconFrame,
							popupX, popupY, false);

						// #键数量
						drawText(g, GameData.secondaryGoods.count + "",
							popupX + 4, popupY + 4, 0);
					}

					// Five fixed HUD groups go at layout rectangles 9..13.
					for (int j = 0; j < 5; ++j) {
						drawCenteredGroup(g, j + 66048, cachedLayout[j + 9]);
					}

					drawCenteredGroup(g, 66560, cachedLayout[19]);
					drawCenteredGroup(g, 66561, cachedLayout[20]);
					break;
				}

				case 6: { // 状态界面
					drawGroupDefault(g, 197120);

					activeRect = (currentLayout = panelLayout)[0];
					// The panel is filled and then given two black outlines, 7 and 6 pixels
					// outside it; the equipment, item, skill and task screens draw the same frame.
					drawBox(g, activeRect, 3155225);
					g.setColor(0);
					g.drawRect(activeRect[1] - 7, activeRect[2] - 7,
								activeRect[3] + 13, activeRect[4] + 13);
					g.drawRect(activeRect[1] - 6, activeRect[2] - 6,
								activeRect[3] + 11, activeRect[4] + 11);

					// 标题
					activeRect = currentLayout[1];
					TextPainter.drawText(g, "状        态",
						activeRect[1] + activeRect[3] / 2,
						activeRect[2] + 3, 17, 16573562, 0, 0);

					drawGroupDefault(g, 197376);
					activeRect = (currentLayout = charLayout)[selected];
					drawCenteredGroup(g, 197377, activeRect);

					// 选项
					activeRect = currentLayout[0];
					TextPainter.drawText(g, "主角", activeRect[1] + 3, activeRect[2] + 4, 20, 16776960, 0, 0);

					activeRect = currentLayout[1];
					TextPainter.drawText(g, "宠物", activeRect[1] + 2, activeRect[2] + 4, 20, 16776960, 0, 0);

					// Entry 0 shows the hero's stats, and entry 1 shows EnemyUnit.instance's
					// stats.
					if (selected == 0) {
						// 绘制头像
						portraitSprite.drawFrame(g, 0, portraitFrame[0], popupX, popupY, true);
						portraitSprite.advanceFrame((short) 0, portraitFrame);

						// 主角属性
						// HP
						activeRect = currentLayout[3];
						drawTextInRect(g, player.stats[2] + "/" + player.stats[1], activeRect, 0, 1);

						// Each bar is covered in black from the current value to its end; for
						// example, MP 20 of 50 on a 60-pixel bar leaves the first 24 pixels
						// uncovered.
						int hpRatio = (activeRect = currentLayout[4])[3] * player.stats[2] / player.stats[1];
						fillRectColor(g, activeRect[1] + hpRatio, activeRect[2],
									activeRect[3] - hpRatio, activeRect[4], 0);

						// MP
						activeRect = currentLayout[5];
						drawTextInRect(g, player.stats[4] + "/" + player.stats[3], activeRect, 0, 1);

						int mpRatio = (activeRect = currentLayout[6])[3] * player.stats[4] / player.stats[3];
						fillRectColor(g, activeRect[1] + mpRatio, activeRect[2],
									activeRect[3] - mpRatio, activeRect[4], 0);

						// 经验
						activeRect = currentLayout[7];
						drawTextInRect(g, player.stats[16] + "/100", activeRect, 0, 1);

						int expRatio = (activeRect = currentLayout[8])[3] * player.stats[16] / 100;
						fillRectColor(g, activeRect[1] + expRatio, activeRect[2],
									activeRect[3] - expRatio, activeRect[4], 0);

						// 其他属性
						activeRect = currentLayout[9];
						drawTextInRect(g, player.stats[5] + "", activeRect, 0, 0);

						activeRect = currentLayout[10];
						drawTextInRect(g, player.stats[6] + "", activeRect, 0, 0);

						activeRect = currentLayout[11];
						drawTextInRect(g, player.stats[7] + "", activeRect, 0, 0);

						activeRect = currentLayout[12];
						drawTextInRect(g, player.stats[8] + "", activeRect, 0, 0);

						activeRect = currentLayout[13];
						drawTextInRect(g, player.stats[9] + "", activeRect, 0, 0);

						activeRect = currentLayout[14];
						drawTextInRect(g, player.stats[10] + "/" + player.stats[11], activeRect, 0, 1);
					} else {
						// 绘制头像
						portraitSprite.drawFrame(g, 0, portraitFrame[0],
												popupX + 10, popupY - 6, true);
						portraitSprite.advanceFrame((short) 0, portraitFrame);

						// 绘制属性框背景
						g.setColor(590858);
						// Fixed background box behind the second entry's stats.
						g.fillRect(112, 80, 85, 101);

						activeRect = currentLayout[15];
						drawCenteredGroup(g, 197378, activeRect);

						// 血量
						int[][] petLayout = getSpriteGroup(197378);
						activeRect = petLayout[0];
						// These writes go into the cached rectangles of group 197378 itself, so
						// later lookups of that group see the new positions.
						activeRect[1] = 142;
						activeRect[2] = 116;
						drawTextInRect(g, EnemyUnit.instance.stats[2] + "/" + EnemyUnit.instance.stats[1], activeRect, 0, 0);

						activeRect = petLayout[1];
						activeRect[1] = 119;
						activeRect[2] = 133;
						int hpRatio = (activeRect[3] * EnemyUnit.instance.stats[2] / EnemyUnit.instance.stats[1]);
						fillRectColor(g, activeRect[1] + hpRatio, activeRect[2],
									activeRect[3] - hpRatio, activeRect[4], 0);

						// 其它属性
						activeRect = currentLayout[9];
						drawTextInRect(g, EnemyUnit.instance.stats[5] + "", activeRect, 0, 0);

						activeRect = currentLayout[10];
						drawTextInRect(g, EnemyUnit.instance.stats[6] + "", activeRect, 0, 0);

						activeRect = currentLayout[11];
						drawTextInRect(g, EnemyUnit.instance.stats[7] + "", activeRect, 0, 0);

						activeRect = currentLayout[12];
						drawTextInRect(g, EnemyUnit.instance.stats[8] + "", activeRect, 0, 0);

						activeRect = currentLayout[13];
						drawTextInRect(g, EnemyUnit.instance.stats[9] + "", activeRect, 0, 0);

						activeRect = currentLayout[14];
						drawTextInRect(g, EnemyUnit.instance.stats[10] + "/" + EnemyUnit.instance.stats[11], activeRect, 0, 1);
					}
					break;
				}

				case 7: // 装备界面
					drawEquipScreen(g);
					break;

				case 8: // 物品界面
					drawItemScreen(g);
					break;

				case 9: // 技能界面
					drawSkillScreen(g);
					break;

				case 10: // 任务界面
					drawTaskScreen(g);
					break;

				case 11: // 商店界面
					drawShopScreen(g);
					break;

				default:
					break;
			}
		}

		// 绘制轨迹效果
		drawTrail(g);
	}

	/**
	 * 推入新状态到堆栈
	 */
	public static void pushState(int newState) {
		// When the state is already on the stack, the stack is cut back to it and the states above
		// are dropped without popState's cleanup.
		boolean found = false;

		// 检查状态是否已存在
		for (int i = 0; i <= stackTop; i++) {
			if (stateStack[i] == newState) {
				found = true;
				stackTop = i;
				state = stateStack[stackTop];

				if (stackTop > 0) {
					prevState = stateStack[stackTop - 1];
				} else {
					prevState = -1;
				}
				break;
			}
		}

		// 新状态入栈
		if (!found) {
			prevState = state;
			state = newState;
			stateStack[++stackTop] = state;
		}

		// 状态初始化
		switch (state) {
			case 0:
				break;

			case 1: // 主菜单
				menuCursor = new GridMenu();
				menuCursor.init(1, mainMenuItems.length);
				menuCursor.fillSequential();

				selected = 0;
				helpPage = 0;
				showAbout = false;
				showHelp = false;
				// The main menu renderer reads this layout, and popState(1) clears it.
				mainMenuLayout = getSpriteGroup(0);
				active = false;
				break;

			case 2: // 暂停菜单
				currentLayout = getSpriteGroup(262144);
				pauseCursor.init(pauseMenuItems.length, 1);

				showHelp = false;
				confirmReturn = false;

				currentLayout = getSpriteGroup(262144);
				active = true;
				// The pause cursor snaps to the first entry.
				moveCamera(currentLayout[0], true);
				break;

			case 3: // 游戏菜单
				gameMenuCursor = new GridMenu();
				gameMenuCursor.init(1, 5);
				gameMenuCursor.fillSequential();

				startIndex = 0;
				active = true;
				startLayout = getSpriteGroup(196608);
				// The game menu always opens on entry 0, with the camera snapped to it.
				moveCamera(startLayout[0], true);
				break;

			case 4: // 载入界面
				tipLayout = getSpriteGroup(512);
				tipScroll = 0;
				// Each time loading starts, a new tip is chosen and shown from the top.
				currentTip = tipTexts[MathUtil.randomInt(4)];
				break;

			case 5: // 游戏界面
				active = false;
				iconFrame = new short[2];
				// HUD icons use animation 30; the trail is off while playing.
				effectSprite = GameWorld.animations[30];
				break;

			case 6: // 状态界面
				charLayout = getSpriteGroup(197376);
				panelLayout = getSpriteGroup(197120);

				charCursor = new GridMenu();
				charCursor.init(1, 2);
				charCursor.fillSequential();

				active = true;
				selected = 0;
				portraitSprite = GameWorld.animations[0];
				portraitFrame = new short[2];

				// The status screen opens on the hero, with the camera snapped there.
				moveCamera(charLayout[selected], true);
				popupX = charLayout[2][1] + charLayout[2][3] / 2 - 6;
				popupY = charLayout[2][2] + charLayout[2][4] / 2 + 30;
				break;

			case 7: // 装备界面
				equipLayout = getSpriteGroup(197632);
				panelLayout = getSpriteGroup(197120);
				itemSubLayout = getSpriteGroup(197633);

				active = true;
				selected = 0;

				itemIconSprite = GameWorld.animations[30];
				iconFrame = new short[2];
				portraitFrame = new short[2];

				selectedItem = null;
				hoverText = null;
				itemSubMenu = false;
				subIndex = 0;

				portraitSprite = GameWorld.animations[0]; // 主角头像
				// The equipment screen opens with slot 0 and nothing selected.
				moveCamera(equipLayout[0], true);
				break;

			case 8: // 物品界面
				itemLayout = getSpriteGroup(197888);
				panelLayout = getSpriteGroup(197120);
				currentLayout = getSpriteGroup(197890);
				subLayout = getSpriteGroup(197890);

				// 初始化物品图标
				itemIconSprite = GameWorld.animations[30];
				iconFrame = new short[2];

				// 初始化菜单
				inventoryMenu = new GridMenu();
				useMenu = new GridMenu();
				// Both menus must exist before loadInventory, which fills inventoryMenu.
				loadInventory();

				// 初始化网格
				gridItems = new int[3][3];
				for (int i = 0; i < 3; ++i) {
					for (int j = 0; j < 3; ++j) {
						gridItems[i][j] = -1;
					}
				}

				// 设置使用菜单
				useMenu.init(5, 1);
				useMenu.fillSequential();

				// 初始化状态
				active = true;
				showMessage = false;
				selected = 0;
				hoverText = null;
				showUseMenu = false;
				moveCamera(itemLayout[0], true);

				// 重置光标和计时器
				cursorRow = 0;
				cursorCol = 0;
				subIndex = 0;
				rowOffset = 0;
				firstRow = 0;
				selectedItem = null;
				// Entering the screen restarts the idle delay, so descriptions hold still at
				// first.
				resetIdle(); // 重置闲置计时器
				break;

			case 9: // 技能界面
				panelLayout = getSpriteGroup(197120);
				active = true;
				skillLayout = getSpriteGroup(198144);
				moveCamera(skillLayout[0], true);
				selected = 0;
				textScroll = 0;

				// usedSkillPoints is rebuilt by counting unlocked skills each time this screen opens,
				// and popState resets it to zero on leaving, so the count does not pile up across
				// visits.
				for (int i = 0; i < skillUnlocked.length; ++i) {
					if (skillUnlocked[i] == 1) {
						usedSkillPoints++;
					}
				}
				break;

			case 10: // 任务界面
				panelLayout = getSpriteGroup(197120);
				taskCursor = new GridMenu();
				// The cursor gets one row per quest.
				taskCount = GameWorld.quests.size();
				taskCursor.init(taskCount, 1);

				// 初始化任务列表
				int taskIndex = 0;
				for (Enumeration e = GameWorld.quests.elements(); e.hasMoreElements();) {
					int questId = ((int[])e.nextElement())[0];
					// Each quest entry is an int[] whose slot 0 indexes ItemTable.entries.
					taskNames[taskIndex] = ItemTable.entries[questId].name; // 名称
					taskDescs[taskIndex] = ItemTable.entries[questId].description; // 描述
					taskCursor.append(taskIndex);
					taskIndex++;
				}

				taskLayout = getSpriteGroup(198400);
				firstRow = 0;
				taskSlots = new int[3];
				for (int i = 0; i < 3; ++i) {
					taskSlots[i] = -1;
				}
				rowOffset = 0;
				// Stays -1 until the first update reads the cursor.
				selected = -1;
				selectedTask = -1;
				active = true;
				moveCamera(taskLayout[rowOffset], true);
				resetIdle(); // 重置闲置计时器
				break;

			case 11: // 商店界面
				// 获取商店物品
				shopItems = GameData.getShopItems(GameWorld.shopId);

				// 初始化商店菜单
				shopCursor = new GridMenu();
				// The grid has four rows, but only three show at once; firstRow scrolls through
				// them.
				shopCursor.init(4, 3); // 4行3列

				shopLayout = getSpriteGroup(327680);
				currentLayout = getSpriteGroup(327681);

				// 加载物品图标
				itemIconSprite = GameWorld.animations[30];
				iconFrame = new short[2];

				// 设置商店物品
				for (int i = 0, len = (shopItems = GameData.getShopItems(GameWorld.shopId)).length; i < len; ++i) {
					shopCursor.append(shopItems[i].getId());
				}

				// 选择当前物品
				int currentItem = shopCursor.getCurrent();
				if (currentItem != -1) {
					shopGoods = Goods.create(currentItem);
				}

				// 更新物品信息
				if (shopGoods != null) {
					equipName = shopGoods.name;
					equipDesc = shopGoods.description;
					equipPrice = shopGoods.getNote();
				}

				// 初始化显示网格
				gridItems = new int[3][3];
				for (int i = 0; i < 3; ++i) {
					for (int j = 0; j < 3; ++j) {
						gridItems[i][j] = -1;
					}
				}

				// 重置状态
				rowOffset = 0;
				selected = 0;
				cursorRow = 0;
				cursorCol = 0;
				firstRow = 0;
				noMoney = false;
				showMessage = false;
				active = true;
				resetIdle(); // 重置闲置计时器
				break;

			default:
				break;
		}
	}

	/**
	 * 弹出当前状态，返回上一个状态
	 */
	public static void popState() {
		// The state being removed becomes prevState, and the cleanup switch below acts on it.
		prevState = state;
		--stackTop;

		if (stackTop >= 0) {
			state = stateStack[stackTop];
		} else {
			state = -1;
			// Keeps stackTop at -1 when popping an empty stack, so a later push still starts at
			// slot 0.
			if (stackTop < -1) {
				stackTop = -1;
			}
		}

		// 状态清理
		switch (prevState) {
			case 0:
				break;

			case 1: // 主菜单
				mainMenuLayout = null;
				// The trail turns on when the main menu is left.
				active = true;
				break;

			case 2: // 暂停菜单
				break;

			case 3: // 游戏菜单
				break;

			case 4: // 载入界面
				tipLayout = null;
				tipScroll = 0;
				break;

			case 5: // 游戏界面
				active = false;
				break;

			case 6: // 状态界面
				charLayout = null;
				panelLayout = null;
				selected = 0;
				portraitSprite = null;
				portraitFrame = null;
				charCursor = null;
				active = false;
				break;

			case 7: // 装备界面
				equipLayout = null;
				panelLayout = null;
				active = false;
				break;

			case 8: // 物品界面
				itemLayout = null;
				panelLayout = null;
				itemIconSprite = null;
				subLayout = null;
				break;

			case 9: // 技能界面
				panelLayout = null;
				skillLayout = null;
				selected = 0;
				textScroll = 0;
				usedSkillPoints = 0;
				break;

			case 10: // 任务界面
				panelLayout = null;
				taskLayout = null;
				break;

			case 11: // 商店界面
				itemIconSprite = null;
				shopLayout = null;
				break;

			default:
				break;
		}
	}

	/**
	 * 绘制矩形框
	 */
	private static void drawBox(Graphics g, int[] rect, int index) {
		// Fills the panel rectangle; callers draw the outlines themselves.
		fillRectColor(g, rect[1], rect[2], rect[3], rect[4], 3155225);
	}

	/**
	 * 填充矩形颜色
	 */
	private static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		// Restores the caller's colour so later text keeps it.
		int originalColor = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(originalColor);
	}

	/**
	 * 绘制对话框
	 */
	private static void drawDialog(Graphics g, String title, String content) {
		// A full-screen dialog: three nested outlines, then the inner fill.
		GameWorld.fillScreen(g, 0);

		// 绘制边框
		g.setColor(16377753);
		g.drawRect(2, 2, 236, 316);
		g.setColor(10122810);
		g.drawRect(3, 3, 234, 314);
		g.setColor(16710474);
		g.drawRect(4, 4, 232, 312);
		g.setColor(3025707);
		g.fillRect(5, 5, 230, 310);

		// 绘制标题
		g.setColor(16573562);
		FontRenderer.drawString(g, title, 120, 10, 17, 16573562);

		// 绘制内容
		int height = drawWrappedText(g, content, dialogScroll, new int[]{0, 20, 40, 200, 240}, 17);

		if (height > 200) {
			dialogScroll -= 2;
			// Scrolling restarts from 240 once the text is more than height + 22 above the top;
			// for example, height 300 resets below -322.
			if (dialogScroll < -height - 10 - 12) {
				dialogScroll = 240;
			}
		}

		// 绘制返回按钮
		FontRenderer.drawString(g, "返回", 236, 316, 40, 16573562);
	}

	/**
	 * 绘制装备界面
	 */
	private static void drawEquipScreen(Graphics g) {
		drawGroupDefault(g, 197120);

		activeRect = (currentLayout = panelLayout)[0];
		drawBox(g, activeRect, 3155225);
		g.setColor(0);
		g.drawRect(activeRect[1] - 7, activeRect[2] - 7,
					activeRect[3] + 13, activeRect[4] + 13);
		g.drawRect(activeRect[1] - 6, activeRect[2] - 6,
					activeRect[3] + 11, activeRect[4] + 11);

		// 标题
		activeRect = currentLayout[1];
		TextPainter.drawText(g, "装       备",
			activeRect[1] + activeRect[3] / 2,
			activeRect[2] + 3, 17, 16573562, 0, 0);

		// 绘制装备布局
		drawGroupDefault(g, 197632);

		// 绘制头像
		int portraitX = equipLayout[5][1] + equipLayout[5][3] / 2;
		// The portrait stands at the bottom centre of rectangle 5 and uses animation row 14.
		int portraitY = equipLayout[5][2] + equipLayout[5][4];
		portraitSprite.drawFrame(g, 14, portraitFrame[0],
								portraitX, portraitY, true);
		portraitSprite.advanceFrame((short) 0, portraitFrame);

		// 绘制已装备物品
		for (int i = 0; i < 4; ++i) {
			if (PlayerActor2.instance.effectIds[i] != -1) {
				hoverX = equipLayout[i][1] + equipLayout[i][3] / 2;
				hoverY = equipLayout[i][2] + equipLayout[i][4] / 2;
				itemIconSprite.drawSequence(g, PlayerActor2.instance.effectIds[i],
					iconFrame, hoverX, hoverY, false);
			}
		}

		// 绘制物品描述
		if (popupItemId != -1 && selectedItem != null) {
			hoverText = selectedItem.name + "&" + selectedItem.description
				+ "$" + selectedItem.getNote();
		} else {
			hoverText = null;
		}

		if (hoverText != null) {
			int textHeight = drawWrappedText(g, hoverText, textScroll,
				equipLayout[4], 20);

			// Unlike the item and task screens, this text scrolls 3 pixels every frame with no
			// idle delay.
			textScroll -= 3;
			if (textScroll < -textHeight) {
				textScroll = equipLayout[4][4];
			}
		}

		// 子菜单
		if (itemSubMenu) {
			drawGroupDefault(g, 197633);
			for (int i = 0; i < 2; ++i) {
				if (subIndex == i) {
					drawCenteredGroup(g, 197635, itemSubLayout[i]);
				} else {
					drawCenteredGroup(g, 197634, itemSubLayout[i]);
				}
				TextPainter.drawText(g, itemSubOptions[i],
					itemSubLayout[i][1] + itemSubLayout[i][3] / 2,
					itemSubLayout[i][2] + 3, 17, 0, 16777215, 0);
			}
		}
	}

	/**
	 * 重置闲置计时器
	 */
	private static void resetIdle() {
		// Called on entry and whenever a cursor reports -3, so description text restarts from the
		// top.
		textScroll = 0;
		idleTicks = 0;
		idleExpired = false;
	}

	/**
	 * 加载物品栏
	 */
	private static void loadInventory() {
		// Rebuilt from GameData on every call, in the order of getGoodsArray.
		inventoryMenu.init(4, 3);
		for (int i = 0, len = (inventoryItems = GameData.getGoodsArray()).length; i < len; ++i) {
			inventoryMenu.append(inventoryItems[i].id);
		}
	}

	/**
	 * 更新物品栏视图
	 */
	private static void updateInventoryView() {
		// 更新显示偏移
		if (cursorRow > firstRow + 2) firstRow++;
		// Keeps the cursor row inside the three visible rows; for example, cursorRow 3 with
		// firstRow 0 moves firstRow to 1 and gives rowOffset 2.
		if (cursorRow < firstRow) firstRow--;

		// 填充网格
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				gridItems[i][j] = inventoryMenu.getCell(firstRow + i, j);
			}
		}

		// 更新选择
		rowOffset = cursorRow - firstRow;
		// itemLayout entries 0..8 are the visible cells in row-major order.
		moveCamera(itemLayout[rowOffset * 3 + cursorCol], false);
	}

	/**
	 * 绘制物品界面
	 */
	private static void drawItemScreen(Graphics g) {
		drawGroupDefault(g, 197120);

		activeRect = (currentLayout = panelLayout)[0];
		drawBox(g, activeRect, 3155225);
		g.setColor(0);
		g.drawRect(activeRect[1] - 7, activeRect[2] - 7,
					activeRect[3] + 13, activeRect[4] + 13);
		g.drawRect(activeRect[1] - 6, activeRect[2] - 6,
					activeRect[3] + 11, activeRect[4] + 11);

		// 标题
		activeRect = currentLayout[1];
		TextPainter.drawText(g, "物       品",
			activeRect[1] + activeRect[3] / 2,
			activeRect[2] + 3, 17, 16573562, 0, 0);

		// 绘制物品网格
		drawGroupDefault(g, 197888);
		byte rows = (byte) gridItems.length;

		for (int i = 0; i < rows; ++i) {
			byte cols = (byte) gridItems[i].length;
			for (int j = 0; j < cols; ++j) {
				// Cell rectangles follow row-major order, matching the layout indices used by
				// updateInventoryView.
				int cellIndex = i * 3 + j;
				hoverX = itemLayout[cellIndex][1] + itemLayout[cellIndex][3] / 2;
				hoverY = itemLayout[cellIndex][2] + itemLayout[cellIndex][4] / 2;

				if (gridItems[i][j] != -1) {
					// 查找物品
					Item item = null;
					int searchId = gridItems[i][j];
					for (int k = 0, len = inventoryItems.length; k < len; ++k) {
						if (searchId == inventoryItems[k].id) {
							item = inventoryItems[k];
						}
					}

					// 绘制物品图标
					itemIconSprite.drawSequence(g, gridItems[i][j],
						iconFrame, hoverX, hoverY, false);

					// 绘制数量
					if (item.count != 1) {
						TextPainter.drawText(g, "x" + item.count,
							hoverX + 5, hoverY - 1, 17, 16776960, 223, 0);
					}
				}
			}
		}

		// 绘制滚动条
		drawScrollSlider(g, 4, cursorRow, itemLayout[9]);

		// 获取当前物品
		int currentItem = inventoryMenu.getCurrent();
		if (currentItem != -1) {
			Goods item = Goods.create(currentItem);
			hoverText = item.name + "&" + item.description
				+ "$" + item.getNote();
		} else {
			hoverText = null;
		}

		if (hoverText != null) {
			int textHeight = drawWrappedText(g, hoverText, textScroll,
				itemLayout[10], 20);

			// Description scrolling waits for the idle delay, then moves 3 pixels a frame and
			// wraps to the box height.
			if (idleExpired) {
				textScroll -= 3;
				if (textScroll < -textHeight) {
					textScroll = itemLayout[10][4];
				}
			}
		}

		// 绘制金钱
		FontRenderer.drawString(g, "当前金币：" + PlayerActor2.instance.stats[12],
			itemLayout[11][1] + 7, itemLayout[11][2] + 2, 20, 16776960);

		// 绘制使用菜单
		if (showUseMenu) {
			drawGroupDefault(g, 197890);
			for (int i = 0; i < 5; ++i) {
				if (i == subIndex) {
					FontRenderer.drawString(g, subMenuLabels[i],
						subLayout[i][1] + subLayout[i][3] / 2,
						subLayout[i][2] + 3, 17, 16776960); // 选中
				} else {
					FontRenderer.drawString(g, subMenuLabels[i],
						subLayout[i][1] + subLayout[i][3] / 2,
						subLayout[i][2] + 3, 17, 16777215); // 未选中
				}
			}
		}

		// 绘制消息
		if (showMessage) {
			drawMessage(g);
		}
	}

	/**
	 * 刷新技能文本
	 */
	private static void refreshSkillText() {
		// The Skill lookups use id selected + 2; the scroll resets so a newly selected description
		// starts at the top.
		skillName = Skill.getName(selected + 2);
		skillDesc = Skill.getDescription(selected + 2);
		textScroll = 0; // 技能描述滚动
	}

	/**
	 * 绘制技能界面
	 */
	private static void drawSkillScreen(Graphics g) {
		drawGroupDefault(g, 197120);

		activeRect = (currentLayout = panelLayout)[0];
		drawBox(g, activeRect, 3155225);
		g.setColor(0);
		g.drawRect(activeRect[1] - 7, activeRect[2] - 7,
					activeRect[3] + 13, activeRect[4] + 13);
		g.drawRect(activeRect[1] - 6, activeRect[2] - 6,
					activeRect[3] + 11, activeRect[4] + 11);

		// 标题
		activeRect = currentLayout[1];
		TextPainter.drawText(g, "技        能",
			activeRect[1] + activeRect[3] / 2,
			activeRect[2] + 3, 17, 16573562, 0, 0);

		// 绘制技能网格
		drawGroupDefault(g, 198144);

		// 绘制技能图标
		for (int i = 0; i < 10; ++i) {
			// Unlocked skills use their own group, 198146 + i, while every locked skill shares
			// group 198145.
			if (skillUnlocked[i] == 1) {
				drawCenteredGroup(g, i + 198146, skillLayout[i]);
			} else {
				drawCenteredGroup(g, 198145, skillLayout[i]);
			}
		}

		// 绘制技能名称
		skillName = Skill.getName(selected + 2);
		skillDesc = Skill.getDescription(selected + 2);

		activeRect = skillLayout[10];
		TextPainter.drawText(g, skillName, activeRect[1] + activeRect[3] / 2,
			activeRect[2] + 4, 17, 16776960, 0, 0);

		// 绘制技能描述
		if (skillDesc != null) {
			int textHeight = drawWrappedText(g,
				skillDesc, textScroll, skillLayout[11], 20);

			textScroll -= 3;
			if (textScroll < -textHeight) {
				textScroll = skillLayout[11][4];
			}
		}

		// 绘制剩余技能点
		int remainingPoints = PlayerActor2.instance.stats[9] / 3 - usedSkillPoints;
		FontRenderer.drawString(g, "剩余技能点:" + remainingPoints,
			skillLayout[12][1], skillLayout[12][2] + 5, 6, 16776960);

		// 绘制消息
		if (showMessage) {
			drawMessage(g);
		}
	}

	/**
	 * 绘制任务界面
	 */
	private static void drawTaskScreen(Graphics g) {
		drawGroupDefault(g, 197120);

		activeRect = (currentLayout = panelLayout)[0];
		drawBox(g, activeRect, 3155225);
		g.setColor(0);
		g.drawRect(activeRect[1] - 7, activeRect[2] - 7,
					activeRect[3] + 13, activeRect[4] + 13);
		g.drawRect(activeRect[1] - 6, activeRect[2] - 6,
					activeRect[3] + 11, activeRect[4] + 11);

		// 标题
		activeRect = currentLayout[1];
		TextPainter.drawText(g, "任        务",
			activeRect[1] + activeRect[3] / 2,
			activeRect[2] + 3, 17, 16573562, 0, 0);

		// 绘制任务列表
		drawGroupDefault(g, 198400);

		for (int i = 0; i < taskSlots.length; ++i) {
			// 选中状态
			if (rowOffset == i) {
				drawCenteredGroup(g, 198403, taskLayout[i]);
			} else {
				drawCenteredGroup(g, 198402, taskLayout[i]);
			}

			// 任务名称
			if (taskSlots[i] != -1) {
				TextPainter.drawText(g, taskNames[taskSlots[i]],
					taskLayout[i][1] + taskLayout[i][3] / 2,
					taskLayout[i][2] + 4, 17, 16777215, 0, 0);
			}
		}

		// 绘制滚动条
		drawScrollSlider(g, taskCount, selected, taskLayout[4]);

		// 绘制任务描述
		if (selectedTask != -1) {
			int textHeight = drawWrappedText(g,
				taskDescs[selectedTask], textScroll, taskLayout[3], 20);

			if (idleExpired) {
				textScroll -= 3;
				if (textScroll < -textHeight) {
					textScroll = taskLayout[3][4];
				}
			}
		}
	}

	/**
	 * 绘制商店界面
	 */
	private static void drawShopScreen(Graphics g) {
		drawGroupDefault(g, 327680);
		activeRect = shopLayout[0];
		drawBox(g, activeRect, 3155225);
		g.setColor(0);
		g.drawRect(activeRect[1] - 7,
				  activeRect[2] - 7,
				  activeRect[3] + 13,
				  activeRect[4] + 13);
		g.drawRect(activeRect[1] - 6,
				  activeRect[2] - 6,
				  activeRect[3] + 11,
				  activeRect[4] + 11);

		// 商店标题
		activeRect = shopLayout[1];
		TextPainter.drawText(g, "商       店",
				 activeRect[1] + activeRect[3] / 2,
				 activeRect[2] + 3, 17, 16573562, 0, 0);

		// 物品区域
		drawGroupDefault(g, 327681);
		// 物品图标
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				activeRect = currentLayout[i * 3 + j];
				if (gridItems[i][j] >= 0) {
					itemIconSprite.drawSequence(g, gridItems[i][j],
						iconFrame, activeRect[1] + activeRect[3] / 2,
						activeRect[2] + activeRect[4] / 2, false);
				}
			}
		}

		// 滚动条
		drawScrollSlider(g, 4, cursorRow, currentLayout[9]);
		// 物品说明
		String priceText = null;
		if (equipName != null && equipDesc != null) {
			if (equipPrice != null) {
				priceText = equipName + "&" + equipDesc
						  + "&$" + equipPrice;
			} else {
				priceText = equipName + "&" + equipDesc;
			}
		}

		if (priceText != null) {
			drawWrappedText(g, priceText, 0, currentLayout[10], 20);
		}

		// 物品价格
		if (shopGoods != null) {
			// The price shown is property 13, the same value the purchase deducts.
			short sellPrice = shopGoods.getProperty(13, 0);
			drawTextInRect(g, sellPrice + "", currentLayout[11], 0, 0);
		}

		// 当前金币
		FontRenderer.drawString(g, "当前金币：",
			   currentLayout[12][1], currentLayout[12][2], 20, 16776960);
		drawTextInRect(g, PlayerActor2.instance.stats[12] + "",
					   currentLayout[13], 0, 0);

		// 绘制消息
		if (showMessage | noMoney) {
			drawMessage(g);
		}
	}

	/**
	 * 在指定位置绘制精灵组
	 */
	public static final void drawSpriteAt(Graphics g,
											 int groupId,
											 int yOffset) {
		drawGroupDefault(g, groupId);
		int[][] rects = getSpriteGroup(groupId);

		// yOffset goes to GameWorld.drawIcon as its first argument, drawn at the bottom-left of
		// rectangle 2; a negative value skips the icon.
		if (yOffset >= 0) {
			GameWorld.drawIcon(g,
				yOffset,
				rects[2][1],            // 矩形X
				rects[2][2] + rects[2][4]); // 底部Y
		}
	}

	/**
	 * 获取矩形区域，index 为 3 时与 0 相同
	 */
	public static final int[] getSpriteRect(int groupId, int index) {
		// Returns the shared layout arrays, so changes a caller makes to them persist in
		// spriteGroups.
		int[][] rects = getSpriteGroup(groupId);

		switch (index) {
			case 0: return rects[0];
			case 1: return rects[1];
			case 2: return rects[2];
			case 3: return rects[0];
			default: return null; // 无效索引
		}
	}

	/**
	 * 获取状态框
	 */
	public static final int[][] getStatusBox() {
		// Rectangles 1 and 2 of group 393984 go into slots 0 and 1; slot 2 stays null.
		int[][] result = new int[3][];
		int[][] args = getSpriteGroup(393984);

		result[0] = args[1];
		result[1] = args[2];
		return result;
	}

	/**
	 * 绘制暂停菜单
	 */
	private static void drawPauseMenu(Graphics g) {
		drawGroupDefault(g, 262144);

		// 绘制菜单项
		for (int i = 0; i < pauseMenuItems.length; i++) {
			if (i == pauseSelected) {
				// The camera keeps following the selected entry while the menu is drawn.
				moveCamera(currentLayout[i], false);

				activeRect = currentLayout[i];
				drawCenteredGroup(g, 262146, activeRect); // 高亮
			} else {
				activeRect = currentLayout[i];
				drawCenteredGroup(g, 262145, activeRect); // 普通
			}

			// 绘制菜单文本
			TextPainter.drawText(g, pauseMenuItems[i],
				activeRect[1] + activeRect[3] / 2,
				activeRect[2] + (activeRect[4] - 12) / 2, 17, 16777215, 0, 0);
		}

		// 显示帮助对话框
		if (showHelp) {
			drawDialog(g, "帮助",
				"【基本操作】&移动&导航键或者数字键2/4/6/8&攻击&导航中间键或者数字键5&召唤宠物&数字0键&其它&左软键确认，右软键取消。&游戏中&左软键调出系统菜单，&右软键调出游戏菜单。");
		}

		// 返回主菜单确认
		if (confirmReturn) {
			GameWorld.fillScreen(g, 3025707);

			// Anchor 65 in MIDP is HCENTER | BASELINE.
			FontRenderer.drawString(g, "确认返回主菜单吗？",
				120, 160, 65, 16573562);

			FontRenderer.drawString(g, "确定", 0, 320, 36, 16573562);
			FontRenderer.drawString(g, "返回", 240, 320, 40, 16573562);
		}
	}

	/**
	 * 玩家角色引用
	 */
	private static PlayerActor2 player;

	/**
	 * 设置玩家
	 */
	public static void setPlayer(PlayerActor2 p) {
		// The skill unlock code and the HUD and status bars read this reference, so it must be set
		// before those screens run.
		player = p;
	}

	/**
	 * 消息绘制
	 */
	private static boolean drawMessage(Graphics g) {
		// 绘制消息框
		drawGroupDefault(g, 393472);

		// Rectangle 0 of group 393472 holds the text, which is centred and raised 6 pixels; the
		// soft-key labels sit at its bottom-left (anchor 36) and bottom-right (anchor 40) corners.
		int[][] msgLayout = getSpriteGroup(393472);

		// 绘制消息文本
		activeRect = msgLayout[0];
		TextPainter.drawText(g,
			messageText,
			activeRect[1] + activeRect[3] / 2,
			activeRect[2] + activeRect[4] / 2 - 6,
			17,
			16777215,
			0, 0);

		// 绘制左右文本
		if (messageLeft != null) {
			TextPainter.drawText(g, messageLeft,
				activeRect[1],
				activeRect[2] + activeRect[4],
				36,             // 左下
				16777215,
				0, 0);
		}

		if (messageRight != null) {
			TextPainter.drawText(g, messageRight,
				activeRect[1] + activeRect[3],
				activeRect[2] + activeRect[4],
				40,             // 右下
				16777215,
				0, 0);
		}

		// 检查消息是否过期
		if (messageTimer < 0) {
			return false;
		} else {
			// 检查计时器
			if (messageTick++ > messageTimer) {
				return true; // 消息超时
			} else {
				return false; // 消息未超时
			}
		}
	}

	/**
	 * 显示消息
	 */
	private static void showMessage(String text,
										   String leftText,
										   String rightText,
										   int timer) {
		// Only stores the text and resets the timer; callers set the showMessage flag, or noMoney,
		// themselves to make the box appear.
		messageText = text;
		messageTimer = -1; // 持续显示
		messageTick = 0;
		messageLeft = leftText;
		messageRight = rightText;
	}

	/**
	 * 绘制文本（支持数字渲染）
	 */
	public static final void drawText(Graphics g,
										String text,
										int x,
										int y,
										int index) {
		// 逐字绘制
		for (int i = 0, len = text.length(); i < len; ++i) {
			char c = text.charAt(i);
			int charIndex = -1;

			// 查找字符索引
			for (int j = 0; j < glyphChars.length; ++j) {
				if (c == glyphChars[j]) {
					switch (index) {
						case 0: charIndex = j + 458752; break;
						case 1: charIndex = j + 459008; break;
						case 2: charIndex = j + 590848; break;
						case 3: charIndex = j + 590592; break;
						case 4: charIndex = j + 590848; break;
						case 5: charIndex = j + 591104; break;
						case 6: charIndex = j + 591360; break;
						case 7: charIndex = j + 459264; break;
					}
				}
			}

			// 绘制字符
			if (charIndex >= 0) {
				// Characters without a glyph fall back to Graphics.drawChar.
				drawSpriteGroup(g, charIndex, x, y);
			} else {
				g.setColor(16711680); // 红色
				g.drawChar(c, x, y, 17);
			}

			// 移动到下一个字符
			x += glyphMetrics[index][0];
		}
	}

	/**
	 * 在矩形区域内绘制文本
	 * @param alignment 0=居中, 1=左对齐, 2=右对齐（左右对齐以 activeRect 为准）
	 */
	private static void drawTextInRect(Graphics g,
									   String text,
									   int[] rect,
									   int index,
									   int alignment) {
		int textLen = text.length();
		// Centring example: a rectangle 60 wide and 12 high with "120" in font 0 (6x7) gives x +
		// (60 - 18) / 2 = x + 21 and y + (12 - 7) / 2 = y + 2.
		int y = rect[2] + (rect[4] - glyphMetrics[index][1]) / 2; // 垂直居中
		int x = rect[1] + (rect[3] - textLen * glyphMetrics[index][0]) / 2; // 水平居中

		switch (alignment) {
			case 1: x = activeRect[1]; break; // 左对齐
			case 2: x = activeRect[1] + activeRect[3] - textLen * glyphMetrics[index][0]; break; // 右对齐
			default: break;
		}

		drawText(g, text, x, y, index);
	}

	/**
	 * 相机移动
	 */
	private static void moveCamera(int[] rect, boolean isActive) {
		// The target is the rectangle's centre, 5 pixels lower.
		int targetCameraX = rect[1] + rect[3] / 2;      // 中心X
		int targetCameraY = rect[2] + rect[4] / 2 + 5;  // 中心Y（下移5像素）

		boolean instant = isActive;

		if (cameraX != targetCameraX || cameraY != targetCameraY) {
			// A snap moves the camera and every trail point to the target at once, so no streak is
			// drawn.
			if (instant) {
				// 即时移动
				targetX = targetCameraX;
				cameraX = targetCameraX;
				targetY = targetCameraY;
				cameraY = targetCameraY;

				// 同步轨迹
				for (int i = 0; i < trail.length; ++i) {
					trail[i][0] = cameraX;
					trail[i][1] = cameraY;
				}
			} else {
				// 平滑移动
				targetX = targetCameraX;
				targetY = targetCameraY;
				// A glide only records the target and a 30-pixel step vector toward it; drawTrail
				// applies the step once per frame.
				moveAngle = MathUtil.angleOf(targetX - cameraX, targetY - cameraY);
				stepX = MathUtil.projectX(30, moveAngle);
				stepY = MathUtil.projectY(30, moveAngle);
			}
		}
	}

	/**
	 * 绘制轨迹效果
	 */
	private static void drawTrail(Graphics g) {
		// Nothing is drawn or moved while the cursor is hidden.
		if (!active) return;

		// 从后往前绘制轨迹
		for (int i = trail.length - 1; i >= 0; --i) {
			// Drawn from oldest to newest, so the newest point, group 524288, ends up on top.
			drawSpriteGroup(g, i + 524288, trail[i][0], trail[i][1]);
		}

		// 更新相机位置
		int distance = MathUtil.distance(targetX - cameraX, targetY - cameraY);
		if (distance > 0) {
			// The camera moves by the step until it is within 30 pixels, then lands exactly; for
			// example, a 70-pixel move takes about two steps and then snaps.
			if (distance <= 30) {
				cameraX = targetX;
				cameraY = targetY;
			} else {
				cameraX += stepX;
				cameraY += stepY;
			}
		}

		// 更新轨迹位置
		for (int i = trail.length - 1; i >= 0; --i) {
			// Each trail point takes the previous point's position, so index 0 is always the
			// current camera position.
			if (i - 1 >= 0) {
				trail[i][0] = trail[i-1][0];
				trail[i][1] = trail[i-1][1];
			}
		}

		// 保存当前位置
		trail[0][0] = cameraX;
		trail[0][1] = cameraY;
	}

	// ================================================================
	// 私有变量
	// ================================================================

	// 光标管理
	private static int blinkOffset = 0;         // 闪烁偏移
	/**
	 * Cycles 0..3 once per main-menu draw and drives blinkOffset.
	 */
	private static int blinkTick = 0;         // 闪烁计时器

	// 主菜单布局
	private static int[][] mainMenuLayout;

	// 字体资源
	private static final char[] glyphChars = new char[]{
		'0','1','2','3','4','5','6','7','8','9','-','+','/'
	};

	// 字体尺寸 {宽度,高度}
	private static final int[][] glyphMetrics = new int[][]{
		  {6, 7},
		  {15, 15},
		  {8, 10},
		  {4, 5},
		  {4, 5},
		  {10, 14},
		  {15, 14},
		  {16, 17}
	};

	// 光标动画
	private static int cameraX;          // 相机X坐标
	/**
	 * Current cursor position, moved toward targetX and targetY by drawTrail.
	 */
	private static int cameraY;          // 相机Y坐标
	private static int targetX;          // 目标X坐标
	private static int targetY;          // 目标Y坐标
	/**
	 * Per-frame step toward the target, 30 pixels long, computed by moveCamera.
	 */
	private static int stepX;            // X轴步长
	private static int stepY;            // Y轴步长
	private static int moveAngle;        // 移动角度
	/**
	 * The last three cursor positions, newest at index 0.
	 */
	private static int[][] trail = new int[3][2]; // 轨迹数组

	/** 是否正在显示游标 */
	public static boolean active = false;
}
