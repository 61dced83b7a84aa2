import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	public static boolean gameCompleted;
	private int[] bonusTimers;
	private byte nextStage;
	public static boolean soundOn;
	public static Image slashImage;
	public static Image crossImage;
	public static Image starImage;
	private Image heroImage;
	private Image frameImage;
	private Image headerImage;
	private Image backgroundImage3;
	private Image[] portraitImages;
	private Image buttonImage2;
	private Image bannerImage;
	private Image cursorImage;
	private Image barImage;
	private Image iconImage;
	private byte dialogIndex;
	private int blinkTimer;
	private int frameCount;
	private int gemCount2;
	private int cursorPos;
	private int score;
	private int letterIndex;
	public final char[] alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
			'V', 'W', 'X', 'Y', 'Z' };
	private int[] scoreValues = { 500, 400, 300, 200, 100 };
	private int coins;
	private int currentLetter;
	private int frameCounter2;
	private boolean firstLetterSet;
	private boolean secondLetterSet;
	private boolean thirdLetterSet;
	public boolean enteringName;
	public int entryIndex;

	private int[][] highScoreNames = new int[3][5];
	public static Player[] musicPlayers;
	static private boolean initialized;

	public static Image mapBuffer;
	public static Image rowBuffer;
	public static Graphics mapGraphics;
	public static Graphics rowGraphics;
	public static final String[] storyTexts = {
			"故事背景：\n人类和龙在亚拉卡斯大陆上和平相处了几千万年，战争在龙族的第三十三位新首领任职后突然爆发, 拯救这个世界的其实只是一个出身平凡的剑士......\n按键帮助：\n【方向键】:控制主角上下左右行走\n【右软键】:确定\n【左软键】:取消/游戏中调用系统菜单\n【确定键和5键】：攻击\n【2键】:直跳攻击\n【1键】:左斜跳攻击\n【3键】:右斜跳攻击\n【0 键】:游戏中主角释放技能/道具\n【* 键】：游戏中主角释放必杀\n<蓝色魔法书>召唤冰矛攻击敌人.\n<红色药水>恢复生命.\n<蓝色药水>恢复魔法.\n<紫色药水>暂时提高魔法恢复速度.\n",
			"-运营公司-\n示例游戏工作室\n客服电话：\n000-00000000\n客服邮箱:\nsupport@publisher.example\n",
			"恭喜通关,感谢参与【恶魔法则】游戏!" };
	public static String[] godTexts = {
			"煞：殇，你跟随我十余载，真没想到你是听雨阁的密探。今日我要带你的人头回去向王请罪",
			"殇：王昏庸无道，煞为何还要向这种人效忠？", "煞：士为知己者亡，吾家三代受先王大恩才有今日。煞绝不离弃。如你能告诉我，听雨阁的所在今日可免你一死。",
			"舞：不用多说了。我们道不同不相为谋，王昏庸，听雨阁替天行道！", "煞：有我煞一日，你们就休想得逞！", "舞：快放了“殇”!" };
	public static String[] dialogTexts = { "舞：听雨阁右使听令,见了堂主还不立刻跪下",
			"殇：堂主，我被煞施了心智大法，已经无法控制自己，堂主赶紧把我打倒。自己当心", "舞：可恨的煞，可怜的殇…" };
	public static String[] mainMenuItems = { "开始游戏s", "读取进度l", "声音：m",
			"游戏帮助h", "关于游戏a", "教学模式t", "退出游戏e" };
	public static String emptyRecordText = "没有记录";
	public static String[] menuLabels2 = { "返回游戏", "声音：", "保存游戏", "退出游戏" };
	public static String[] labels;
	public static String[] spriteFileNames;
	public static final String[][] emptyStringGrid = new String[0][];
	public static final byte[] levelTable = { 0, 1, 3, 8, 9, 8, 13 };

	public static final byte[] indexTable = { 0, 1, 2, 3, 4, 5, 6 };
	public static byte difficulty;

	public static byte gameState;

	public boolean upKey;
	public boolean blocked;
	public boolean specialKey;
	public boolean busy;
	public boolean actionPressed;
	public static boolean attackKey;
	public boolean skillKey;
	public boolean hashKey;

	private byte tapCount;
	private byte tapTimer;

	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font smallFont2 = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Static fields initialise in text order. smallFont2 must stay above this line, and this line
	 * above menuHeight, which reads fontHeight.
	 */
	public static int fontHeight = GameCanvas.smallFont2.getHeight();
	private static int charWidth = smallFont2.charWidth('中');

	/**
	 * 游戏主线程
	 */
	private Thread gameThread;
	public static int frameDelay;

	public static PackedResources currentLevel;
	public static PackedResources defaultPack;
	public static int screenWidth;
	public static int screenHeight;

	public static Random random = new Random();
	private static Image cachedImage;

	public static Image backgroundImage2;
	public static Image[] effectImages;
	public static Image overlayImage;
	public static Image titleImage2;

	public static Image backgroundImage;
	public static Image[] menuImages;

	public static Image[] barFrames;
	public static Image[] loadImages;
	public static Image[] bulletImages;
	public static Image[] itemImages;
	public static Image anyKeyPrompt;
	public static Image bossImage;
	public static Image digitImage;

	public static Image cpu0Sheet;

	public static Image cpu1Sheet;

	public static Image[] effectFrames;

	public static Image[] explodeFrames;

	public static Image[] coinFrames;
	public static Image[] bulletFrames;
	public static Image[] animImages;
	public static Image[] explosionImages;
	public static Image[] iconFrames;

	public static int musicIndex;
	public byte[][] collisionMap;

	public byte[][] tileFlags;
	public static byte spriteRecordSize = 28;

	public static byte[] packedData;
	public static byte playerSize = 18;
	public static byte moveSpeed = 2;

	public static byte jumpHeight = 10;

	public static byte gravity = 6;

	// 缓存区
	public Image tileSetImage;
	// 角色
	public static Actor player;
	public static int maxLevel = 31;
	// 数组元素个数
	public static int actorCount;
	public static int effectCount;
	public static int sceneryCount;
	// 数组区
	public static Actor[] actors = new Actor[30];
	public static Actor2[] scenery = new Actor2[20];
	public static Effect2[] effects = new Effect2[20];
	private byte scenerySerial;
	public static int cameraX;
	public static int cameraY;
	public int mapColumns;
	public int mapRows;
	public int tileWidth;
	public int tileHeight;
	public int tilesAcross;
	public int tilesDown;
	public int hitActorId;
	public static int focusIndex;
	public int hitTimer;
	private boolean blockedByMap;

	private boolean hitPlayer;
	public int pageIndex;
	public int lastTile;
	public String dialogText;
	public int actorSerial;
	public int textDelay = 6;
	public boolean ready = true;

	public static int frameCounter;

	// 当前菜单号
	public int menuIndex = 0;
	public static String[] textLines;
	/**
	 * Room for five text lines plus 26 px, e.g. a font height of 12 gives 86.
	 */
	public static final int menuHeight = fontHeight * 5 + 26;
	public int endTimer;
	public boolean exitRequested;
	public boolean keyPending;
	/**
	 * 记录最后按键
	 */
	public int lastKey;
	public int bufferTileX;
	public int bufferTileY;
	public boolean fullRedraw;
	public static int gameMode;
	/**
	 * Paired by index with keyMappings, so both arrays must keep the same length and order.
	 */
	public static final byte[] keyCodes = { 1, 6, 2, 5, 20, 22, 21 };

	/**
	 * 按键重新映射 用自定义值，便于整个程序的统一
	 */
	public static final byte[] keyMappings = { -1, -2, -3, -4, -5, -6, -7 };
	public MenuItem currentMenu;
	public static MenuItem menu;
	public static final byte[][] buttonGroups = {
			{ 0, 1, 2, 5, 6, 7, 10, 13, 14, },
			{ 2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16 } };
	public static final byte[] buttonIndices = { 0, 1, 2, 3, 4, 5, 6, };

	public int scrollTextY = 0;
	public static int frameReady = 0;
	public boolean loopRunning = true;
	public boolean allowRepeat = false;
	public int repeatCount;
	public static int scriptState;
	public static Effect[] variables = new Effect[4];
	private boolean needsUpdate = true;

	public String[] eventScriptNames;
	public int[] eventTileIds;
	public static String levelName = "";

	public static byte textColumns;
	public static int textIndex;
	public static boolean flashing;
	public static byte errorCode;
	private int animTick3;
	private boolean clearScreenPending;
	public byte comboCount;
	public byte levelIndex;
	public boolean bonusActive;
	public int cameraY2;
	public int cursorX;
	public int bagBlinkTicks;
	public int cutsceneTicks;
	public boolean isRunning;
	public boolean exitPending;
	public int exitFlag;
	public int exitCount;
	public int damage;
	public int bannerTimer2;
	public int exitTimer;
	public String[] townNames = { "卡特镇", "悲伤沼泽", "龙穴" };
	public int townIndex;
	public int barWidth = 75;

	public Image iceImage2;
	public int iceFrameOffset;
	public int iceTravel;

	public int iceFrameOffset2;
	public int iceTravel2;
	public int iceStepFrames;
	public boolean iceAnchorPending;

	public int iceAnchorX = 0;

	public int iceAnchorY = 0;

	public int shakeTimer = -1;
	public boolean iceSlideActive;
	public boolean bossIceActive;

	public int iceHitMode = 0;
	public int magicBoostTimer;
	public int rightBarTimer;
	public boolean magicBoostActive;
	public boolean barRightActive;
	public Image barIcon;
	public boolean gameStarted;
	public boolean advanceText;
	public boolean endingDone;
	public int blinkCounter;
	public int endingSpeed;
	public int endingTimer;
	public int creditsY;
	public int creditsSpeed;
	public int creditsTimer;
	public byte charsShown;
	public byte creditsPage;
	public Image creditsSection;
	public Image coreImage;

	public boolean bossIceAnchorPending;
	public int bossIceStepFrames;
	public Image bossIceImage;
	public Image bossIceImage2;
	public int bossIceAnchorX = 0;
	public int bossIceAnchorY = 0;

	public int bossIceFrameOffset;
	public int bossIceTravel;
	public int bossIceFrameOffset2;
	public int bossIceTravel2;
	public Random animRandom;
	public int magicBoostTicks;
	public int rightBarTicks;
	public int gridOffsetX = 8;
	public int gridOffsetY = 8;
	public int cellWidth = 0;
	public int cellHeight = 0;

	/** 动画计时器 */

	private int animTimer;
    private Image loadingImage;
    public static Image splashImage;
    private static String[] scriptLines = new String[100];
    private static int scriptLineCount;
    private static int scriptPos;
    private static int variableSlot;
    private static int variableCount;
    public Image packImage;
    public static byte[][] bagItems;
    public static int[] slotOffsets;
    public Image iceImage;
    public static Image[] propImages;
    public boolean dialogShown;
    public boolean dialogAdvance;
    public boolean introDone;
    public int dialogCount;
    public int dialogScroll;
    public int dialogStep;
    public byte dialogLine;
    public byte dialogsSeen;
    public Image dialogPortrait;
    public Image leftPortrait;
    public Image rightPortrait;
    private int splashTicks;
    private Image equalsImage;
    private Image hitsImage;
    //存储分数
    private RecordStore hs;
    /**
     * Record id that saveHighScores overwrites; set by loadHighScores.
     */
    public static int nRec = 0;
    public boolean downKey;
    public boolean leftKey;
    public boolean rightKey;
    public boolean doubleTapLeft;
    public static Image numberImage1;
    public static Image sceneImage;
    // 已缓存图片数目
    public static byte imageCacheCount;
    /**
     * Sizes imageCacheNames and imageCache; clearCache reallocates both with it.
     */
    public static byte imageCacheSize/* 最大图片数目 */ = 20;
    public static String imageCacheNames[] = new String[imageCacheSize];
    public static Image[] imageCache = new Image[imageCacheSize];
    public int dataOffset;
    public String tileSetName;
    public static String[] messageQueue;
    public boolean messageShown;
    public int tileCount;
    public static byte effectFrame;
    // 背包: 格数, 每格字段(类型, 数量)
    public static byte bagSize = 8;
    public static byte bagFields = 2;
    public static byte bagItemCount;
    public boolean itemUsed;
    public int cursor_x, cursor_y;
    public boolean hudVisible;
    public boolean statusVisible;
    public int barTimer;
    public int barLength;
    public int barOffset;
    public int maxBarLength;
    public int targetBarLength;
    public int stageIndex;
    public int energy = 75;
    public boolean bagEnabled;
    public boolean bagOpen;
    public int panelX;
    public int panelFrame;
    public int panelY;
    public int panelTimer;
    public Image corImage;
	private int keyPressCounter;
	private int timer;
	public static byte helpState;
	public boolean doubleTapRight;
	public boolean jumpLeftKey;
	public boolean jumpKey;
	public boolean jumpRightKey;
	// Key codes that count as a double tap: right/left hold the right-hand keys, top/bottom the left-hand keys
	private final int[] right = new int[]{54, 54};
	private final int[] left = new int[]{-4, -4};
	private final int[] top = new int[]{52, 52};
	private final int[] bottom = new int[]{-3, -3};
	// The side of the last counted release: true for the right-hand keys
	private boolean tapRight;
	public boolean actionTriggered;
 // actor索引
	public int blockIndex;
    public int stepCounter;
    public static boolean soundOn2;

	public GameCanvas() {

		setFullScreenMode(true);
		screenWidth = 176;
		screenHeight = 204;
		if (GameCanvas.smallFont2.charWidth('中') != 0) {
			textColumns = (byte) ((screenWidth - 30)
					/ GameCanvas.smallFont2.charWidth('中'));
		} else {
			// 防止除以0抛出异常。
			textColumns = 12;
		}

		gameMode = 1;
		if (gameMode == 3) {
			mainMenuItems = new String[] { "新的开始", "旧的回忆", "游戏帮助", "关于游戏",
					"退出游戏" };
			menuLabels2 = new String[] { "返回游戏", "保存游戏", "退出游戏" };

		} else if (gameMode == 1) {

		}

		musicIndex = 1;
		gameState = 1;
		// The pools are static and outlive any one canvas, so a new canvas empties them before the
		// thread starts.
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}

		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}

		for (int i = 0; i < scenery.length; i++) {
			scenery[i] = null;
		}
		GameCanvas.frameDelay = 20;

		// Runs before the thread starts, so run() never sees state from before initialisation.
		initLayout();
		// Reads the stored high scores and the record id that saving overwrites.
		loadHighScores();
		enteringName = false;
		// 创建一个线程
		gameThread = new Thread(this);
		// 启动线程
		gameThread.start();
	}

	/**
	 * 音乐加载
	 */
	public void loadTracks() {
		musicPlayers = new Player[5];

		try {
			if (musicPlayers[0] == null) {
				musicPlayers[0] = Manager.createPlayer(this.getClass()
						.getResourceAsStream("0.mid"), "audio/midi");
				musicPlayers[0].realize();
			}

		} catch (final Exception exception) {

		}
		// Tracks 1..4 come from "1.wav".."4.wav". A file that fails to load leaves its slot null,
		// and startTrack and stopAllTracks swallow the resulting exception.
		for (int i = 1; i < 5; i++) {
			try {
				musicPlayers[i] = Manager.createPlayer(this.getClass()
						.getResourceAsStream(i + ".wav"), "audio/x-wav");
				musicPlayers[i].realize();
			} catch (final Exception exception) {

			}
		}
		try {
			// -1 loops the MIDI track without end. If track 0 failed to load, the exception is
			// swallowed here.
			musicPlayers[0].setLoopCount(-1);
		} catch (Exception e) {

		}
	}

	/**
	 * Play the music track
	 * 
	 * @param trackId
	 */
	public static void playTrack(int trackId) {
		// Only acts when musicIndex is 1, and ignores ids other than 0 and 1. Everything is
		// stopped first so only one track plays at a time.
		if (musicIndex == 1) {
			switch (trackId) {
			case 0:
				stopAllTracks();
				startTrack(0);
				break;

			case 1:
				stopAllTracks();
				startTrack(1);
				break;

			}
		}
	}

	/**
	 * Start the track
	 * 
	 * @param trackId
	 *            int
	 */
	public static void startTrack(int trackId) {
		try {
			musicPlayers[trackId].start();
		} catch (final Exception exception) {

		}
	}

	/**
	 * Stop all tracks
	 */
	public static void stopAllTracks() {
		// The array itself is read outside the try, so loadTracks must have run before this is
		// called.
		for (int i = 0; i < musicPlayers.length; i++) {
			try {
				musicPlayers[i].stop();
			} catch (final Exception exception) {

			}
		}
	}

	/**
	 * 参数初始化布局
	 */
	private void initLayout() {

		bonusTimers = new int[6];
		int i = 0;
		int capacity = bonusTimers.length;
		while (true) {
			if (i >= capacity) {
				return;
			}

			// Timers rise in steps of 5: 181, 186, 191, 196, 201, 206.
			bonusTimers[i] = 181 + i * 5;
			i += 1;
		}
	}

	/**
	 * 显示时
	 */
	protected void showNotify() {
		// Music restarts on show only from gameState 2 onward.
		if (gameState >= 2) {
			// 播放游戏音乐
			playTrack(0);
		}

		frameReady = 1;
	}

	protected void hideNotify() {
		if (gameState >= 2 && gameMode != 3) {
			// 停止音乐
			stopAllTracks();
		}
		frameReady = 1;
		// Releases the last key so it does not count as held after the canvas is hidden.
		keyReleased(this.lastKey);
	}

	/**
	 * In mode 1 the sign is dropped before lookup, so 20 and -20 both map to -5. Codes not in the
	 * table come back unchanged, in mode 1 as their absolute value. The -11 to -7 remap applies to
	 * the value after that step.
	 */
	public static int mapKeyCode(int code) {
		if (gameMode == 1) {
			code = Math.abs(code);
			for (int i = 0; i < keyCodes.length; i++) {
				if (code == keyCodes[i]) {
					return keyMappings[i];
				}
			}
		}
		if (code == -11) {
			return -7;
		}
		return code;
	}

	/**
	 * 加载精灵图
	 */
	public void loadSprites() {
		// 获得数据包
		packedData = currentLevel.loadBytes("/spr.spr");
		// 条目数量
		int labelCount = (packedData[0] << 8) | (packedData[1] & 0xff);
		labels = new String[labelCount];
		spriteFileNames = new String[labelCount];
		readStringPairs("/spr.sps", labelCount, labels, spriteFileNames);
	}

	// 读取以 | 分隔的字符串，偶数项存入 out1，奇数项存入 out2
	private void readStringPairs(String path, int stringCount,
			String[] out1, String[] out2) {
		String text = null;
		if (currentLevel != null) {
			text = currentLevel.loadString(path);
		}
		// Falls back to defaultPack when currentLevel is null or returns no text for the path.
		if (text == null) {
			text = defaultPack.loadString(path);
		}

		// 分割符 |
		char splitter = '|';

		int elementIndex = 0;
		int segStart = 0;
		int j = 0;
		int capacity = text.length();
		while (true) {

			if (j < capacity) {

				if (text.charAt(j) != splitter) {
				} else {
					if (elementIndex % 2 == 0) {
						out1[elementIndex / 2] = new String(text.substring(
								segStart, j));
					} else {
						out2[elementIndex / 2] = new String(text.substring(
								segStart, j));
					}

					segStart = j + 1;
					elementIndex++;
				}
				j++;
				continue;
			}
			return;
		}
	}

	/**
	 * 加载图片，失败时返回 null
	 */
	public static Image loadImage(String image_path) {
		// Returns null instead of throwing when the image cannot be created, so callers must
		// handle null.
		Image image = null;
		try {
			image = Image.createImage(image_path);
		} catch (Exception e) {
			System.out.println("Not find Image " + image_path);
		}
		return image;
	}

	/**
	 * 释放资源并加载标题图片
	 */
	private void loadTitleImages() {
		// Drops the overlay and requests collection before loading the title images, to free
		// memory first.
		overlayImage = null;
		System.gc();
		GameCanvas.titleImage2 = loadImage("/title.png");
		GameCanvas.anyKeyPrompt = loadImage("/anykey.png");
		if (musicIndex == 1) {
			startTrack(0);
		}
		gameState = 5;

	}

    public void reset() {
        stopAllTracks();
        frameCounter = 0;
        overlayImage = null;
        splashImage = null;
        iceImage = null;
        iceImage2 = null;
        leftPortrait = null;
        rightPortrait = null;
        barIcon = null;
        packImage = null;
        propImages = null;
        bagItems = null;
        slotOffsets = null;
        dialogPortrait = null;
        dialogsSeen = 0;
        dialogCount = 0;
        // Images are released before the stage is freed and collected, so memory is free before the
        // menu images load.
        releaseStage(true);
        System.gc();
        
        menuImages = new Image[6];
        
        for (int i = 0; i < menuImages.length; i++)
            menuImages[i] = loadImage("/menu" + i + ".png");
        // backgroundImage2 survives resets and is loaded only once.
        if (backgroundImage2 == null) {
            backgroundImage2 = loadImage("/title.png");
        }
        menuIndex = 0;
        gameState = 2;
    }
    
    public final int findVariable(String name) {
        // Names match case-insensitively, and -1 means the name is not defined.
        for (int i = 0; i < variableCount; i++) {
            if (variables[i].name.toLowerCase()
                    .toString().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }
    
    public final boolean evaluateCondition(String expression) {
        String[] operators = {"<", "=", ">", "!", "]", "["};
        int operator = 0;
        int position = -1;
        // Operators are tried in list order, not by position in the text, so the first listed
        // operator present decides the split. For example, "hp]3" splits at 2 into "hp" and "3".
        for (int i = 0; i < operators.length; i++) {
            position = expression.indexOf(operators[i]);
            if (position >= 0) {
                operator = i;
                break;
            }
        }
        // Text with no operator makes the condition false.
        if (position == -1)
            return false;
        int left = getVariableValue(expression.substring(0, position));
        String rightText = expression.substring(position + 1, expression.length());
        int right = getVariableValue(rightText);
        // A right side that names no variable is a literal. The left side has no such fallback,
        // and an unknown left name compares as -1.
        if (findVariable(rightText) < 0)
            right = parseInt(rightText);
        // "]" means >= and "[" means <=
        switch (operator) {
            case 0:
                return (left < right);
            case 1:
                return (left == right);
            case 2:
                return (left > right);
            case 3:
                return (left != right);
            case 4:
                return (left >= right);
            case 5:
                return (left <= right);
        }
        return true;
    }
    
    public final boolean evaluateLogic(String expression) {
        String[] operators = {"&&", "||"};
        int position = -1;
        int operator = -1;
        for (int i = 0; i < operators.length; i++) {
            position = expression.indexOf(operators[i]);
            if (position >= 0) {
                operator = i;
                break;
            }
        }
        if (operator >= 0) {
            // For "a<1 && b>2" the operator is at 4 and the left text is "a<1". Only the first
            // operator is split, and "&&" is looked for before "||".
            String leftText = expression.substring(0, position).trim();
            String rightText = expression.substring(position + 2, expression.length()).trim();
            if (operator == 0) {
                return evaluateCondition(leftText) && evaluateCondition(rightText);
            }
            return evaluateCondition(leftText) || evaluateCondition(rightText);
        }
        return evaluateCondition(expression);
    }
    
    public int parseDirection(String text) {
        // Unrecognised text falls back to 3, the same as "d_l".
        int direction = 3;
        if (text.compareTo("u_l") == 0) {
            direction = 1;
        } else if (text.compareTo("u_r") == 0) {
            direction = 4;
        } else if (text.compareTo("d_l") == 0) {
            direction = 3;
        } else if (text.compareTo("d_r") == 0) {
            direction = 2;
        }
        return direction;
    }
    
    public final int getVariableValue(String name) {
        for (int i = 0; i < variableCount; i++) {
            if (variables[i].name.toLowerCase()
                    .compareTo(name.toLowerCase()) == 0) {
                return variables[i].value;
            }
        }
        // -1 is returned both for a missing name and for a variable holding -1; callers that must
        // tell them apart ask findVariable.
        return -1;
    }
    
    public static int parseInt(String text) {
        return Integer.valueOf(text).intValue();
    }
    
    // Returns the index-th comma separated argument after the command character.
    public final String getArg(String command, int index) {
        String args = new String(command.substring(1, command.length()).trim());
        // Null comes back when nothing follows the command character. getIntArg and the commands
        // expect the argument to be present.
        if (args.length() <= 0)
            return null;
        // The appended comma closes the last argument. For "4 1,2" the args are "1,2", and index 2
        // yields "2".
        args = getToken(args + ",", index, ",");
        return args;
    }
    
    // Argument as a number: a variable's value if it names one, else the literal.
    public final int getIntArg(String command, int index) {
        String arg = getArg(command, index).trim();
        int variable = findVariable(arg);
        return (variable >= 0) ? getVariableValue(arg) : parseInt(arg);
    }
    
    public static String getToken(String text, int index, String separator) {
        int start = tokenStart(text, index, separator);
        int end = tokenEnd(text, index, separator);
        return new String(text.substring(start, end));
    }
    
    /**
     * Token indexes are 1-based. For "a,b,c," and index 2 the start is 2 and tokenEnd gives 3, so
     * getToken returns "b". An index past the last separator makes this return -1, and substring
     * then throws.
     */
    public static int tokenStart(String text, int index, String separator) {
        if (index == 1)
            return 0;
        int count = 1;
        int position;
        for (position = 0; position != -1;) {
            position = text.indexOf(separator, position);
            if (position == -1)
                return -1;
            count++;
            if (count == index)
                return position + separator.length();
            position += separator.length();
        }
        return position + separator.length();
    }
    
    /**
     * Returns the position of the index-th separator, or the text length when there are fewer
     * separators.
     */
    public static int tokenEnd(String text, int index, String separator) {
        int count = 0;
        int position;
        for (position = 0; position != -1;) {
            position = text.indexOf(separator, position);
            if (position == -1)
                return text.length();
            count++;
            if (count == index)
                return position;
            position += separator.length();
        }
        return text.length();
    }
    
    public final void runScriptStep() {
        if (scriptState == 3) {
            if (scriptPos < scriptLineCount) {
                // A line starting with '1' loads another script, and loadScript resets scriptPos
                // to 0 through clearScript, so advancing here would skip the first line of the new
                // script.
                if (scriptLines[scriptPos].charAt(0) == '1') {
                    executeCommand(scriptLines[scriptPos]);
                } else {
                    executeCommand(scriptLines[scriptPos]);
                    scriptPos++;
                }
            } else {
                // Running past the last line clears the script and sets state 5. Only state 3
                // executes lines.
                clearScript();
                scriptState = 5;
            }
        }
    }
    
    // The first character of a script line selects the command; labels end with ':'.
    public final void executeCommand(String command) {
        // Label lines do nothing. jumpToLabel lands on them, and the step then moves past them.
        if (command.charAt(command.length() - 1) == ':')
            return;
        switch (command.charAt(0)) {
            case '0':
                openLevelPack(getArg(command, 1));
                break;
            case '1':
                loadScript(currentLevel, getArg(command, 1));
                break;
            case '2':
                showStageName(getArg(command, 1));
                break;
            case '3':
                LoadLevelData(getArg(command, 1), getArg(command, 2));
                break;
            case '4':
                spawnActor(getIntArg(command, 1), getIntArg(command, 2),
                        getIntArg(command, 3), getIntArg(command, 4),
                        getIntArg(command, 5), getIntArg(command, 6),
                        getIntArg(command, 7));
                break;
            case '5':
                player.setMoveDirection(parseDirection(getArg(command, 1).toLowerCase()));
                break;
            case '6':
                findActorById(getIntArg(command, 1)).moveDirection = (byte) parseDirection(getArg(command, 2).toLowerCase());
                break;
            case '7':
                startPlay();
                break;
            case '8':
                movePlayerSteps(getIntArg(command, 1), getIntArg(command, 2));
                break;
            case '9':
                showPopup(getArg(command, 1), getArg(command, 2), getIntArg(command, 3));
                break;
            case ':': {
                // Assignment: name=value or name=left<op>right
                String[] operators = {"+", "-", "*", "/", "%"};
                String expression = command.substring(1, command.length());
                // The target must already exist through a '?' command. An unknown name gives -1,
                // and the store below then throws an index error.
                int target = findVariable(getToken(expression, 1, "=").trim());
                int equalsPos = expression.indexOf('=');
                int operatorPos = 0;
                int operator = -1;
                // The text after '=' is searched from its second character, so a leading '-' is a
                // literal's sign, and the first operator in list order wins. For ":hp=hp-3" the
                // '-' at 5 splits it into "hp" and "3".
                for (int i = 0; i < operators.length; i++) {
                    operatorPos = expression.indexOf(operators[i], equalsPos + 2);
                    if (operatorPos >= 0) {
                        operator = i;
                        break;
                    }
                }
                if (operator >= 0) {
                    String leftText = expression.substring(equalsPos + 1, operatorPos).trim();
                    String rightText = expression.substring(operatorPos + 1, expression.length()).trim();
                    int left = 0;
                    int right = 0;
                    left = getVariableValue(leftText);
                    if (findVariable(leftText) < 0)
                        left = parseInt(leftText);
                    right = getVariableValue(rightText);
                    if (findVariable(rightText) < 0)
                        right = parseInt(rightText);
                    int result = 0;
                    switch (operator) {
                        case 0:
                            result = left + right;
                            break;
                        case 1:
                            result = left - right;
                            break;
                        case 2:
                            result = left * right;
                            break;
                        case 3:
                            if (right != 0) {
                                result = left / right;
                                break;
                            }
                            // Division or remainder by zero still stores a result of 0.
                            System.out.println("cmd error!");
                            break;
                        case 4:
                            if (right != 0) {
                                result = left % right;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                    }
                    variables[target].value = result;
                } else {
                    String valueText = expression.substring(equalsPos + 1, expression.length()).trim();
                    if (findVariable(valueText) >= 0) {
                        variables[target].value = getVariableValue(valueText);
                    } else {
                        variables[target].value = parseInt(valueText);
                    }
                }
                break;
            }
            case ';':
                // When the condition fails, skip ahead to the "<" line
                if (!evaluateLogic(getArg(command, 1))) {
                    int line = scriptPos;
                    for (; line < scriptLineCount &&
                            scriptLines[line].compareTo("<") != 0; line++)
                        scriptPos++;
                }
                break;
            case '=':
                jumpToLabel(getArg(command, 1));
                break;
            case '>':
                scriptState = 5;
                clearScript();
                break;
            case '?':
                defineVariable(getArg(command, 1), getIntArg(command, 2));
                break;
            case '@':
                spawnScenery(getIntArg(command, 1), getIntArg(command, 2),
                        getIntArg(command, 3));
                break;
            case 'H':
                setGameState(getIntArg(command, 1));
                break;
        }

    }

    public void defineVariable(String name, int value) {
        Effect variable = new Effect();
        variable.name = name;
        variable.value = value;
        // The table holds four variables, so a fifth definition overflows the array. Duplicate
        // names are accepted, but lookups always find the earliest one.
        variables[variableSlot++] = variable;
        variableCount++;
    }

    public void clearScript() {
        for (int i = 0; i < scriptLineCount; i++)
            scriptLines[i] = null;
        scriptPos = 0;
        scriptLineCount = 0;
    }
    
    private boolean loadScript(PackedResources pack, String name) {
        // A blank name leaves the current script untouched.
        if (name == null || name.trim().length() <= 0)
            return false;
        // Names missing from the given pack are read from defaultPack.
        if (pack.indexOf(name) < 0)
            pack = defaultPack;
        // The appended '\r' flushes the last line. Each slice starts at the previous '\r', which
        // trim removes along with any '\n'. Blank lines are dropped, and at most 100 lines fit.
        String text = pack.loadString(name) + '\r';
        int lineStart = 0;
        clearScript();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(lineStart, i).trim());
                lineStart = i;
                if (line.trim().length() > 0)
                    scriptLines[scriptLineCount++] = line;
            }
        }
        scriptState = 3;
        return true;
    }
    
    public final void jumpToLabel(String label) {
        for (int i = 0; i < scriptLineCount; i++) {
            if (scriptLines[i].toLowerCase()
                    .compareTo(label.toLowerCase() + ":") == 0) {
                scriptPos = i;
                break;
            }
        }
    }
    
    public void run() {
        while (true) {
            // The loop ends once loopRunning is false (stopGameLoop).
            if (!loopRunning)
                return;
            long startTime = System.currentTimeMillis();
            frameCounter++;
            runScriptStep();
            handleKeyPress();
            System.gc();
            switch (gameState) {
                case 1:
                    splashTicks += 2;
                    // Track loading and splash loading fall on fixed frames 4 and 5, one per
                    // frame. splashTicks grows by 2 per frame, so this splash lasts about 61
                    // frames.
                    if (frameCounter == 4) {
                        loadTracks();
                        break;
                    }
                    if (frameCounter == 5) {
                        splashImage = loadImage("/net.png");
                        break;
                    }
                    if (splashTicks > 120) {
                        gameState = 101;
                        splashImage = null;
                        splashTicks = 0;
                        System.gc();
                    }
                    break;

                case 4:
                    if (frameCounter > 30) {
                        // variables[2] must already be defined. The values 2, 6 and any value not
                        // listed start no chase.
                        if (variables[2].value == 0) {
                            walkPlayerToExit(player, 42, 7, 1, variables[2].value);
                            break;
                        }
                        if (variables[2].value == 1) {
                            walkPlayerToExit(player, 42, 10, 1, variables[2].value);
                            break;
                        }
                        if (variables[2].value == 3 ||
                                variables[2].value == 4 ||
                                variables[2].value == 8) {
                            walkPlayerToExit(player, 42, 10, 1, variables[2].value);
                            break;
                        }
                        if (variables[2].value == 5) {
                            walkPlayerToExit(player, 53, 10, 1, variables[2].value);
                            break;
                        }
                        if (variables[2].value == 7)
                            walkPlayerToExit(player, 64, 10, 1, variables[2].value);
                    }
                    break;

                case 6:
                case 30:
                    if (!flashing) {
                        shakeTimer--;
                        cameraY2--;
                        // Every 31st frame adds 4, or 8 with magicBoostActive.
                        if ((frameCounter % 31) == 0) {
                            if (magicBoostActive) {
                                player.magic += 8;
                            } else {
                                player.magic += 4;
                            }
                        }
                        for (int i = 0; i < actorCount; i++) {
                            if (actors[i].hidden)
                                continue;
                            for (int j = 0; j < effectCount; j++) {
                                if (effects[j] != null) {
                                    effects[j].checkCollision(actors[i]);
                                }
                            }
                        }
                        processHeldKeys();
                        // shakeTimer is decremented first. Even values push the offset by -2 and
                        // odd ones by +2 until it goes negative. When the first value seen is 3
                        // the pushes are +2, -2, +2, -2, so the offset ends where it began. An
                        // even first value ends it 2 lower.
                        if (shakeTimer >= 0 && shakeTimer % 2 == 0) {
                            cameraX -= 2;
                            cameraY -= 2;
                        } else if (shakeTimer - 1 >= 0 && (shakeTimer - 1) % 2 == 0) {
                            cameraX += 2;
                            cameraY += 2;
                        }
                        // Only an exp of exactly 100 triggers a level-up.
                        if (player.exp == 100) {
                            player.exp = 0;
                            player.level++;
                        }
                        soundOn = false;
                        for (int i = 0; i < actorCount; i++) {
                            if (actors[i].hidden)
                                continue;
                            checkCollisions(actors[i]);
                            updateActor(actors[i]);
                            // Hit and touch flags last a single frame, cleared right after the
                            // actor is updated.
                            actors[i].wasHit = false;
                            actors[i].touchFlag = false;
                            // AI runs only on even frames.
                            if (actors[i].health > 0 &&
                                    frameCounter % 2 == 0) {
                                runAi(actors[i]);
                            }
                        }
                        for (int i = 0; i < effectCount; i++) {
                            if (effects[i] != null) {
                                // A finished effect leaves a null slot and effectCount is not
                                // reduced, so every loop over effects must skip nulls.
                                if (effects[i].finished) {
                                    effects[i] = null;
                                    continue;
                                }
                                if (effects[i].active) {
                                    effects[i].update();
                                }
                            }
                        }
                        updatePlayerMotion();
                        tapTimer++;
                        // tapTimer cycles through 0..7, and tapCount returns to 0 at each wrap.
                        if (tapTimer > 7) {
                            tapCount = 0;
                            tapTimer = 0;
                        }
                    }
                    break;

                case 9:
                    endTimer++;
                    break;

                case 31:
                    // The three-page intro plays only while no dialog has been seen. Later dialogs
                    // use the single-page updateDialogPage.
                    if (dialogsSeen == 0) {
                        updateDialog();
                    } else {
                        updateDialogPage();
                    }
                    player.actionTimer = 0;
                    break;
                case 46:
                    endTimer++;
                    if (endTimer == 50) {
                        // The extra increment moves endTimer past 50, so exitGame is reached only
                        // once even if it returns.
                        endTimer++;
                        ARPGMIDlet.exitGame();
                    }
                    break;

                case 101:
                    splashTicks += 2;
                    // The first frame here only loads the image. At 2 per frame the state moves on
                    // after 51 frames.
                    if (splashImage == null) {
                        splashImage = loadImage("/sp.png");
                        break;
                    }
                    if (splashTicks > 100) {
                        gameState = 102;
                        splashImage = null;
                        System.gc();
                    }
                    break;
                
                case 105:
                    loadingImage = null;
                    initGame((byte) 0);
                    break;

                case 116:
                    bagBlinkTicks++;
                    handleBagInput();
                    break;
            }
            updateFrame();
            repaint();
            // Wait until the frame has been painted, then for the frame delay
            while (frameReady == 0)
                Thread.yield();
            frameReady = 0;
            // frameDelay is a minimum frame time in milliseconds counted from startTime, so update
            // and paint time count against it. For example, 80 gives at most 12.5 frames a second.
            while (System.currentTimeMillis() - startTime < frameDelay)
                Thread.yield();
        }
    }
    
    // Intro dialog: three pages, then starts the game.
    public void updateDialog() {
        switch (dialogStep) {
            case 0:
                if (dialogAdvance) {
                    dialogLine++;
                    dialogScroll -= smallFont2.getHeight();
                    dialogAdvance = false;
                    break;
                }
                // A page ends once every wrapped line has been advanced past. The text is
                // rewrapped to screenWidth - 45 pixels each frame, and dialogTexts[0] then takes
                // the next page's text.
                if (dialogLine == wrapText(dialogTexts[0], screenWidth - 45, smallFont2, '\n').length) {
                    dialogStep = 1;
                    dialogScroll = 0;
                    dialogLine = 0;
                    dialogTexts[0] = "\u55f7......\u55f7";
                }
                break;

            case 1:
                if (dialogAdvance) {
                    dialogLine++;
                    dialogScroll -= smallFont2.getHeight();
                    dialogAdvance = false;
                    break;
                }
                if (dialogLine == wrapText(dialogTexts[0], screenWidth - 45, smallFont2, '\n').length) {
                    dialogStep = 2;
                    dialogScroll = 0;
                    dialogLine = 0;
                    dialogTexts[0] = "\u8fd9\u662f\u4ec0\u4e48\u602a\u7269.";
                }
                break;

            case 2:
                if (dialogAdvance) {
                    dialogLine++;
                    dialogScroll -= smallFont2.getHeight();
                    dialogAdvance = false;
                    break;
                }
                if (dialogLine == wrapText(dialogTexts[0], screenWidth - 45, smallFont2, '\n').length) {
                    dialogStep = 0;
                    dialogScroll = 0;
                    dialogLine = 0;
                    // Counting this dialog sends later dialogs to updateDialogPage.
                    dialogsSeen++;
                    gameState = 6;
                    introDone = true;
                    dialogShown = false;
                    dialogPortrait = null;
                    System.gc();
                }
                break;
        }
    }

    public void updateDialogPage() {
        if (dialogAdvance) {
            dialogLine++;
            dialogScroll -= smallFont2.getHeight();
            dialogAdvance = false;
            return;
        }
        if (dialogLine == wrapText(dialogTexts[0], screenWidth - 45, smallFont2, '\n').length) {
            dialogScroll = 0;
            dialogLine = 0;
            gameState = 6;
            dialogShown = false;
        }
    }
    
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int index = 0;
        int width = 0;
        int lineCount = 0;
        Vector vector = new Vector();
        // The appended '\n' flushes the last line. '\n' characters end a line and are not copied
        // into it, and an empty text yields one empty line.
        text = text + '\n';
        for (int i = 0; i < text.length(); i++) {
            width += smallFont.charWidth(text.charAt(i));
            // The width includes the current character, so a line breaks before the first
            // character that would reach maxWidth.
            if (width >= maxWidth || text.charAt(i) == '\n') {
                vector.addElement(new String(text.substring(lineStart, i)));
                lineStart = i;
                if (text.charAt(i) == '\n')
                    lineStart++;
                lineCount++;
                // A line that starts with character i begins with its width.
                width = lineStart == i ? smallFont.charWidth(text.charAt(i)) : 0;
            }
        }
        String[] lines = new String[vector.size()];
        for (index = 0; index < vector.size(); index++)
            lines[index] = (String) vector.elementAt(index);
        return lines;
    }

    // 保存最高分
    public void saveHighScores() {
        // Record layout: 5 ints of scoreValues, then highScoreNames row by row (3 x 5), 20 ints or
        // 80 bytes in all; loadHighScores reads in the same order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i1 = 0; i1 < 5; i1++) {
                out.writeInt(scoreValues[i1]);
                System.out.println(scoreValues[i1]);
            }
            for (int i1 = 0; i1 < 3; i1++) {
                for (int i2 = 0; i2 < 5; i2++) {
                    out.writeInt(highScoreNames[i1][i2]);
                }
            }
            hs = RecordStore.openRecordStore("HiScore", true);
            byte[] data = bytes.toByteArray();
            // A record is added only when the store is empty; otherwise the id in nRec is
            // overwritten, so loadHighScores must have run first to set it.
            if (hs.getNumRecords() == 0) {
                nRec = hs.addRecord(data, 0, data.length);
            } else {
                hs.setRecord(nRec, data, 0, data.length);
            }
            hs.closeRecordStore();
            out.close();
            bytes.close();
            return;
        } catch (Exception e1) {
            try {
                hs.closeRecordStore();
            } catch (Exception e2) {}
        }
    }

    // 读取最高分
    public void loadHighScores() {
        byte[] empty = new byte[4];
        for (int i1 = 0; i1 < 4; i1++) {
            empty[i1] = 0;
        }
        try {
            hs = RecordStore.openRecordStore("HiScore", true);
            // The record read is taken to be the last one added: next id minus one. saveHighScores
            // later overwrites that same id.
            nRec = hs.getNextRecordID();
            if (nRec > 0) {
                nRec--;
            }
            if (hs.getNumRecords() != 0) {
                byte[] record = hs.getRecord(nRec);
                // A record no longer than the placeholder holds no table yet.
                if (record.length > empty.length) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                    DataInputStream in = new DataInputStream(bytes);
                    for (int i1 = 0; i1 < 5; i1++) {
                        scoreValues[i1] = in.readInt();
                    }
                    for (int i1 = 0; i1 < 3; i1++) {
                        for (int i2 = 0; i2 < 5; i2++) {
                            highScoreNames[i1][i2] = in.readInt();
                        }
                    }
                    in.close();
                    bytes.close();
                }
            } else {
                // An empty store gets a 4-byte placeholder so the next save takes the setRecord
                // path with a valid nRec.
                nRec = hs.addRecord(empty, 0, empty.length);
            }
            hs.closeRecordStore();
        } catch (Exception e1) {
            try {
                hs.closeRecordStore();
            } catch (Exception e2) {}
        }
    }

    /**
     * Freezes every actor except slot 0, which LoadLevelData fills with the main role.
     */
    static public void finishLevel(int layout, int bossType) {
        gameState = 30;
        for (int i1 = 1; i1 < actorCount; i1++) {
            if (actors[i1] != null && actors[i1].animationId != 4) {
                actors[i1].setAnimation(4);
            }
        }
        frameCounter = 0;
        // The frameDelay restarts at 300 here; initGame starts it at 70.
        frameDelay = 300;

        // Boss type 9 is the only one that turns gameCompleted on; initGame turns it off again.
        if (bossType == 9) {
            gameCompleted = true;
        }
    }

    /**
     * startStage selects the start: 0 is a new game that resets the bag and runs start.s, 1 and 2
     * keep the bag. nextStage becomes startStage + 1.
     */
    public void initGame(byte startStage) {
        thirdLetterSet = false;
        secondLetterSet = false;
        firstLetterSet = false;
        gameCompleted = false;
        frameDelay = 70;
        blinkTimer = -20;
        focusIndex = 0;
        gemCount2 = 0;
        frameCount = 0;

        equalsImage = loadImage("/=.png");
        slashImage = loadImage("/slash.png");
        barImage = loadImage("/rightpad.png");
        crossImage = loadImage("/x.png");
        starImage = loadImage("/star.png");

        animTick3 = 0;

        // These static images survive between games, so they load only on the first call; the
        // images above are reloaded every time.
        if (digitImage == null) {
            digitImage = loadImage("/number.png");
        }

        if (numberImage1 == null) {
            numberImage1 = loadImage("/number1.png");
        }

        if (hitsImage == null) {
            hitsImage = loadImage("/hits.png");
        }

        initialized = false;
        menu = null;
        resetState();

        scriptState = 5;
        variableSlot = 0;
        variableCount = 0;
        variables = new Effect[4];
        effectFrame = 0;

        loadImages = new Image[1];
        for (int j = 0; j < loadImages.length; j++) {
            loadImages[j] = loadImage("/load" + j + ".png");
        }

        showMessage("");
        messageShown = false;
        messageQueue = null;

        // /m.pak is the current pack only while loadSprites runs; it is cleared right after.
        currentLevel = new PackedResources("/m.pak");
        barFrames = new Image[4];
        for (int j = 0; j < barFrames.length; j++) {
            barFrames[j] = loadImage("/hp" + j + ".png");
        }

        iceAnchorPending = true;
        bossIceAnchorPending = true;
        cursor_x = 46;
        cursor_y = 181;
        bagBlinkTicks = 0;
        resetInstance();

        panelX = 41;
        panelFrame = 0;
        panelY = 12;
        panelTimer = 0;

        if (corImage == null) {
            corImage = loadImage("/cor.png");
        }

        loadSprites();

        currentLevel.clear();
        defaultPack = new PackedResources("/co");

        // The main role is built once and kept across games; each call appends it to actors again.
        if (player == null) {
            player = new Actor(0, 0);
            player.team = 1;
            actors[actorCount++] = player;
            player.refillBars();
            player.animationId = 0;
        } else {
            actors[actorCount++] = player;
        }
        loadScript(defaultPack, "/var.s");

        // One UpdateLevelEvent per event counted while var.s was loaded.
        for (int j0 = 0; j0 < scriptLineCount; j0++) {
            runScriptStep();
        }

        if (startStage == 0) {
            if (propImages == null) {
                propImages = new Image[8];
                for (int j = 0; j < propImages.length; j++) {
                    propImages[j] = loadImage("/prop" + j + ".png");
                }
            }
            if (packImage == null) {
                packImage = loadImage("/pack.png");
            }
            if (bagItems == null) {
                bagItems = new byte[bagSize][bagFields];
            }

            bagItemCount = 0;

            if (slotOffsets == null) {
                slotOffsets = new int[bagSize];
            }

            itemUsed = false;
            bagEnabled = true;
            bagOpen = false;
            stageIndex = 0;

            loadScript(defaultPack, "/start.s");

            dialogTexts[0] = "奇怪,村子里今天怎么这么安静.";
        } else if (startStage == 1) {
            stageIndex = 1;
            loadScript(defaultPack, "/start1.s");
        } else if (startStage == 2) {
            stageIndex = 2;
            loadScript(defaultPack, "/start2.s");
        }

        nextStage = (byte) (startStage + 1);

        playTrack(0);

        blocked = false;
    }

    /**
     * The bar starts full, with length, maximum and target all 70; energy returns to 75.
     */
    private void resetInstance() {
        hudVisible = true;
        statusVisible = true;
        barTimer = 0;
        barLength = 70;
        barOffset = 0;
        maxBarLength = 70;
        targetBarLength = 70;
        energy = 75;
    }

    // 绘制道具图标
    private void drawBagItemIcon(Graphics graphics, int itemKind, int x, int y) {
        switch (itemKind) {
            case 13:
                graphics.drawImage(propImages[4], x, y, 0);
                break;
            case 14:
                graphics.drawImage(propImages[5], x, y, 0);
                break;
            case 15:
                graphics.drawImage(propImages[6], x, y, 0);
                break;
            case 16:
                graphics.drawImage(propImages[0], x, y, 0);
                break;
            case 17:
                graphics.drawImage(propImages[1], x, y, 0);
                break;
            case 18:
                graphics.drawImage(propImages[2], x, y, 0);
                break;
            case 19:
                graphics.drawImage(propImages[3], x, y, 0);
                break;
            case 23:
                graphics.drawImage(propImages[7], x, y, 0);
                break;
            default:
                break;
        }
    }

    // 绘制背包
    public void drawBag(Graphics graphics) {
        graphics.drawImage(packImage, 40, 175, 0);
        // Clipped to the 90 x 30 pack area so icons cannot spill past it; the full screen clip is
        // restored at the end.
        graphics.setClip(40, 175, 90, 30);

        for (int i1 = 0; i1 < bagItems.length; i1++) {
            if (bagItems[i1][1] != 0) {
                // Icons sit at 46 plus the slot offset, the same origin as cursor_x.
                drawBagItemIcon(graphics, bagItems[i1][0], slotOffsets[i1] + 46, 182);
            }
        }
        // bagBlinkTicks % 5 is 3 or 4 in two of every five ticks, so the box blinks; it is hidden
        // when the bag is empty.
        if ((bagBlinkTicks % 5 > 2) && (bagItemCount > 0)) {
            DrawFocusBox(graphics);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void DrawFocusBox(Graphics graphics) {
        graphics.setColor(0xffffff);
        // Two nested outlines make a 2-pixel frame: outer 19 x 19, inner 17 x 17.
        graphics.drawRect(cursor_x, cursor_y, 18, 18);
        graphics.drawRect(cursor_x + 1, cursor_y + 1, 16, 16);
    }

    // 背包中左右选择并使用道具
    public void handleBagInput() {
        // The cursor moves in steps of 20 between 46 and 106, i.e. slots 0 to 3, and only when
        // more than one item is held; clearing the flag makes one press move one slot.
        if ((bagItemCount > 1) && (rightKey) &&
                (cursor_x < 106)) {
            cursor_x += 20;
            rightKey = false;
        } else if ((bagItemCount > 1) && (leftKey) &&
                (cursor_x > 46)) {
            cursor_x -= 20;
            leftKey = false;
        }

        if (doubleTapLeft) {
            // Other key flags are cleared so the use press does not also move or attack.
            attackKey = false;
            busy = false;
            rightKey = false;
            leftKey = false;
            downKey = false;
            upKey = false;

            // Each branch zeros the slot count, so only the first pass can apply an item; types
            // 16, 18 and 23 are left as they are.
            for (int i = 0; i < bagItems.length; i++) {
                switch (cursor_x) {
                    case 46:
                        if ((bagItems[0][0] == 13) && (bagItems[0][1] != 0)) {
                            // The bonus adds 50 only while below 100: 60 becomes 110, 100 stays
                            // 100. step_y follows the same rule.
                            if (player.health < 100) {
                                player.health += 50;
                            }
                            bagItems[0][1] = 0;
                        } else if ((bagItems[0][0] == 14) && (bagItems[0][1] != 0)) {
                            bagItems[0][1] = 0;
                            magicBoostTimer = 58;
                            magicBoostActive = true;
                        } else if ((bagItems[0][0] == 15) && (bagItems[0][1] != 0)) {
                            bagItems[0][1] = 0;
                            rightBarTimer = 58;
                            barRightActive = true;
                        } else if ((bagItems[0][0] == 17) && (bagItems[0][1] != 0)) {
                            iceHitMode = 1;
                            iceSlideActive = true;
                            iceAnchorPending = true;
                            bagItems[0][1] = 0;
                        } else if ((bagItems[0][0] == 19) && (bagItems[0][1] != 0)) {
                            if (player.magic < 100) {
                                player.magic += 50;
                            }
                            bagItems[0][1] = 0;
                        }
                        break;
                    case 66:
                        if ((bagItems[1][0] == 13) && (bagItems[1][1] != 0)) {
                            if (player.health < 100) {
                                player.health += 50;
                            }
                            bagItems[1][1] = 0;
                        } else if ((bagItems[1][0] == 14) && (bagItems[1][1] != 0)) {
                            bagItems[1][1] = 0;
                            magicBoostTimer = 58;
                            magicBoostActive = true;
                        } else if ((bagItems[1][0] == 15) && (bagItems[1][1] != 0)) {
                            bagItems[1][1] = 0;
                            rightBarTimer = 58;
                            barRightActive = true;
                        } else if ((bagItems[1][0] == 17) && (bagItems[1][1] != 0)) {
                            iceHitMode = 1;
                            iceSlideActive = true;
                            iceAnchorPending = true;
                            bagItems[1][1] = 0;
                        } else if ((bagItems[1][0] == 19) && (bagItems[1][1] != 0)) {
                            if (player.magic < 100) {
                                player.magic += 50;
                            }
                            bagItems[1][1] = 0;
                        }
                        break;
                    case 86:
                        if ((bagItems[2][0] == 13) && (bagItems[2][1] != 0)) {
                            if (player.health < 100) {
                                player.health += 50;
                            }
                            bagItems[2][1] = 0;
                        } else if ((bagItems[2][0] == 14) && (bagItems[2][1] != 0)) {
                            bagItems[2][1] = 0;
                            magicBoostTimer = 58;
                            magicBoostActive = true;
                        } else if ((bagItems[2][0] == 15) && (bagItems[2][1] != 0)) {
                            bagItems[2][1] = 0;
                            rightBarTimer = 58;
                            barRightActive = true;
                        } else if ((bagItems[2][0] == 17) && (bagItems[2][1] != 0)) {
                            iceHitMode = 1;
                            iceSlideActive = true;
                            iceAnchorPending = true;
                            bagItems[2][1] = 0;
                        } else if ((bagItems[2][0] == 19) && (bagItems[2][1] != 0)) {
                            if (player.magic < 100) {
                                player.magic += 50;
                            }
                            bagItems[2][1] = 0;
                        }
                        break;
                    case 106:
                        if ((bagItems[3][0] == 13) && (bagItems[3][1] != 0)) {
                            if (player.health < 100) {
                                player.health += 50;
                            }
                            bagItems[3][1] = 0;
                        } else if ((bagItems[3][0] == 14) && (bagItems[3][1] != 0)) {
                            bagItems[3][1] = 0;
                            magicBoostTimer = 58;
                            magicBoostActive = true;
                        } else if ((bagItems[3][0] == 15) && (bagItems[3][1] != 0)) {
                            bagItems[3][1] = 0;
                            rightBarTimer = 58;
                            barRightActive = true;
                        } else if ((bagItems[3][0] == 17) && (bagItems[3][1] != 0)) {
                            iceHitMode = 1;
                            iceSlideActive = true;
                            iceAnchorPending = true;
                            bagItems[3][1] = 0;
                        } else if ((bagItems[3][0] == 19) && (bagItems[3][1] != 0)) {
                            if (player.magic < 100) {
                                player.magic += 50;
                            }
                            bagItems[3][1] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Reached whether or not an item was used.
            player.setAnimation(7);
            gameState = 6;
            return;
        }
    }

    /**
     * Afterwards actorCount and imageCacheCount are 0 and both cache arrays are fresh, each
     * imageCacheSize long.
     */
    public static void clearCache() {
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        if (sceneImage != null) {
            sceneImage = null;
        }

        if (overlayImage != null) {
            overlayImage = null;
        }

        if (effectFrames != null) {
            effectFrames = null;
        }

        if (explodeFrames != null) {
            explodeFrames = null;
        }

        if (coinFrames != null) {
            coinFrames = null;
        }
        if (bulletFrames != null) {
            bulletFrames = null;
        }
        if (animImages != null) {
            animImages = null;
        }

        if (explosionImages != null) {
            explosionImages = null;
        }

        if (iconFrames != null) {
            iconFrames = null;
        }

        actorCount = 0;
        imageCacheNames = null;
        imageCache = null;
        // Dropping the old arrays before the collector hint gives their images a chance to be
        // reclaimed before the new arrays are allocated.
        System.gc();
        imageCacheNames = new String[imageCacheSize];
        imageCache = new Image[imageCacheSize];
        imageCacheCount = 0;
    }

    // 从缓存取图片, 没有则加载
    public static Image loadCachedImage(PackedResources pack, String imgName) {

        // Names are matched by content among the first imageCacheCount entries. A miss reuses a
        // free slot if one is found, otherwise appends; at most imageCacheSize distinct names fit
        // between clearCache calls.
        int index = -1;
        for (int i = 0; i < imageCacheCount; i++) {
            if (imgName.compareTo(imageCacheNames[i]) == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            int j1 = -1;
            for (int i1 = 0; i1 < imageCacheCount; i1++) {
                if (imageCacheNames[i1] != "") {
                    continue;
                }
                j1 = i1;
            }

            int k1 = imageCacheCount;
            if (j1 != -1) {
                k1 = j1;
            }
            imageCacheNames[k1] = imgName;

            // The pack is used only when it holds the name; otherwise loadImage reads it by path.
            if (pack != null && pack.indexOf(imgName) >= 0) {
                imageCache[k1] = pack.loadImage(imgName);
            } else {
                imageCache[k1] = loadImage(imgName);
            }

            if (j1 == -1) {
                imageCacheCount++;
                return imageCache[imageCacheCount - 1];
            }

            return imageCache[k1];
        }

        return imageCache[index];
    }

    public void cleanMemory() {
        System.gc();
    }

    public void openLevelPack(String levelname) {
        // Both caches are emptied before the new pack replaces currentLevel.
        clearCache();
        clearEntities();
        currentLevel = new PackedResources(levelname);
    }

    // 读取地图数据
    public boolean LoadLevelData(String szMapFilename, String tileSetName) {
        cameraX = 0;
        cameraY = 0;
        fullRedraw = true;
        // Clearing sets actorCount to 0, so the main role re-enters at actors[0]; finishLevel
        // relies on that slot.
        clearCache();
        clearEntities();
        System.gc();
        actorSerial = 0;
        focusIndex = 0;

        if (player == null) {
            player = new Actor(0, 0);
            player.team = 1;
            actors[actorCount++] = player;
            player.refillBars();
            player.animationId = 0;
        } else {
            actors[actorCount++] = player;
        }
        // dataOffset is the read cursor over the whole map array and must advance in exact file
        // order.
        dataOffset = 0;
        loadTileSet(tileSetName);
        byte[] array_mapdata = currentLevel.loadBytes(szMapFilename);//读地图
        // File layout: four header bytes (columns, rows, tile width, tile height), then two bytes
        // per cell, then the event table. Each header byte is signed, so usable values are 1 to
        // 127; a tile size of 0 divides by zero below.
        int k = array_mapdata[dataOffset++];

        mapColumns = k;
        mapRows = array_mapdata[dataOffset++];
        tileWidth = array_mapdata[dataOffset++];
        tileHeight = array_mapdata[dataOffset++];

        collisionMap = new byte[k][mapRows];
        tileFlags = new byte[k][mapRows];

        // Cells are stored row by row, each as a tile byte followed by its passability byte, while
        // both arrays are indexed [column][row].
        for (int i2 = 0; i2 < mapRows; i2++) {
            for (int i3 = 0; i3 < k; i3++) {
                collisionMap[i3][i2] = array_mapdata[dataOffset++];
                tileFlags[i3][i2] = array_mapdata[dataOffset++];
            }
        }

        // 事件: 编号(2字节) + 名称长度 + 名称
        byte byte0 = array_mapdata[dataOffset++];
        eventScriptNames = new String[byte0];
        eventTileIds = new int[byte0];

        for (int j3 = 0; j3 < byte0; j3++) {
            // Event id is two bytes, high byte first; & binds tighter than |, so only the low byte
            // is masked. Bytes 0x01, 0x2C give 256 + 44 = 300; a high byte of 0x80 or more
            // sign-extends to a negative id.
            int k3 = (array_mapdata[dataOffset++] << 8 | (array_mapdata[dataOffset++]) & 0xff);
            byte i4 = array_mapdata[dataOffset++];

            eventTileIds[j3] = k3;
            // Names are decoded with the platform default charset; the length is one signed byte,
            // so at most 127 bytes.
            eventScriptNames[j3] = new String(array_mapdata, dataOffset, i4);
            dataOffset += i4;
        }

        Object abyte1 = null;
        this.tileSetName = tileSetName;

        // One column more than fits, to cover a partly shown tile while scrolling: 176 / 16 = 11
        // gives 12. If the screen is narrower than one tile, the quotient 0 is kept.
        if (screenWidth / tileWidth == 0) {
            tilesAcross = screenWidth / tileWidth;
        } else {
            tilesAcross = screenWidth / tileWidth + 1;
        }

        if (screenHeight / tileHeight == 0) {
            tilesDown = screenHeight / tileHeight;
        } else {
            tilesDown = screenHeight / tileHeight + 1;
        }

        // Both buffers are created once and reused by later maps. Width is counted in 16-pixel
        // units whatever tileWidth is, e.g. 12 columns give (12 + 1) * 16 = 208 pixels; rowBuffer
        // keeps the tile height of the first map loaded.
        if (mapBuffer == null) {
            mapBuffer = Image.createImage((tilesAcross + 1) << 4,
                    (tilesDown + 1) << 4);
        }
        if (rowBuffer == null) {
            rowBuffer = Image.createImage((tilesAcross + 1) << 4, tileHeight);
        }

        mapGraphics = mapBuffer.getGraphics();
        rowGraphics = rowBuffer.getGraphics();
        // Whole tiles in the sheet only, partial edges dropped: a 100 x 64 sheet with 16-pixel
        // tiles gives 6 * 4 = 24.
        tileCount = (tileSetImage.getWidth() / tileWidth) * (tileSetImage.getHeight() / tileHeight);
        return true;
    }

	public void clearEntities() {
		// Effects are cleared only up to effectCount, but scenery over the whole array. The
		// counters are reset afterwards.
		for(int i = 0; i < effectCount; ++i) {
			effects[i] = null;
		}

		for(int i = 0; i < scenery.length; ++i) {
			scenery[i] = null;
		}

		sceneryCount = 0;
		this.scenerySerial = 0;
		effectCount = 0;
		// The tile set image is dropped too; loadTileSet loads it again.
		this.tileSetImage = null;
		System.gc();
	}

	public void loadTileSet(String path) {
		this.tileSetImage = loadImage(path);
	}

	/**
	 * Folds keypad digits onto the soft and arrow codes. 53 and -6 act as select (-5), 54 as -4,
	 * 52 as -3, 56 as -2 and 50 as -1. Any unlisted key also yields -1, the same value as -1 and
	 * 50.
	 */
	public static int keyToAction(int key) {
		int status = -1;
		switch(key) {
			case -7:
				status = -7;
				break;
			case -6:
			case -5:
			case 53:
				status = -5;
				break;
			case -4:
			case 54:
				status = -4;
				break;
			case -3:
			case 52:
				status = -3;
				break;
			case -2:
			case 56:
				status = -2;
				break;
			case -1:
			case 50:
				status = -1;
				break;
			default:
				status = -1;
		}

		return status;
	}

	/**
	 * In state 5 any key resets the game. Otherwise the key is only recorded for handleKeyPress, and
	 * is dropped while blocked, flashing or busy.
	 */
	public void keyPressed(int t) {
		if (gameState == 5) {
			reset();
		} else if (!this.blocked && !flashing && !this.busy) {
			this.keyPending = true;
			this.lastKey = mapKeyCode(t);
			this.keyPressCounter = 0;
		}
	}

	public void handleKeyPress() {
		// keyPending is set by keyPressed and cleared at the end, so each press is handled once.
		if (!this.keyPending) {
			return;
		}

		switch (gameState) {
		case 2:
			switch (keyToAction(this.lastKey)) {
			case -5:
				switch (this.menuIndex) {
				case 0:
					// The title images are dropped and collected before the new frame is loaded,
					// so both are never held at once.
					menuImages = null;
					titleImage2 = null;
					backgroundImage = null;
					this.portraitImages = new Image[3];
					this.portraitImages[2] = loadImage("/h_0.png");
					System.gc();
					this.dialogIndex = 0;
					this.blinkTimer = 0;
					textLines = wrapText(godTexts[0], screenWidth - 35);
					// textIndex starts at the number of wrapped lines.
					textIndex = textLines.length;
					gameState = 105;
					break;
				case 1:
					textLines = wrapText(storyTexts[0], screenWidth - 20);
					this.scrollTextY = 45;
					gameState = 3;
					helpState = 3;
					break;
				case 2:
					gameState = 103;
					break;
				case 3:
					this.portraitImages = new Image[1];
					gameState = 40;
					break;
				case 4:
					textLines = wrapText(storyTexts[1], screenWidth - 10);
					this.scrollTextY = 45;
					gameState = 44;
					break;
				case 5:
					this.stopGameLoop();
					this.exitRequested = true;
					this.saveHighScores();
					stopAllTracks();
					ARPGMIDlet.quitApp();
					break;
				default:
					break;
				}
				break;
			case -2:
				// Up and down are accepted only once timer exceeds 7, and each step resets timer,
				// which spaces out repeats. The six entries wrap over 0..5.
				if (this.timer > 7) {
					if (++this.menuIndex > 5) {
						this.menuIndex = 0;
					}
					playTrack(1);
					this.timer = 0;
				}
				break;
			case -1:
				if (this.timer > 7) {
					if (--this.menuIndex < 0) {
						this.menuIndex = 5;
					}
					playTrack(1);
					this.timer = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
		case 44:
			if (this.lastKey == -7) {
				textLines = null;
				titleImage2 = null;
				backgroundImage = null;
				System.gc();
				gameState = 2;
			} else if (this.lastKey == -2 || this.lastKey == 56) {
				this.downKey = true;
			} else if (this.lastKey == -1 || this.lastKey == 50) {
				this.upKey = true;
			}
			break;
		case 6:
			switch (this.lastKey) {
			case -7:
				this.loadMenuImages();
				break;
			case -5:
			case 53:
				attackKey = true;
				break;
			case -4:
			case 54:
				this.rightKey = true;
				break;
			case -3:
			case 52:
				this.leftKey = true;
				break;
			case -2:
			case 56:
				this.downKey = true;
				break;
			case -1:
				this.upKey = true;
				break;
			case 35:
				this.hashKey = true;
				break;
			case 42:
				this.specialKey = true;
				break;
			case 48:
				this.skillKey = true;
				break;
			case 49:
				this.jumpLeftKey = true;
				break;
			case 50:
				this.jumpKey = true;
				break;
			case 51:
				this.jumpRightKey = true;
				break;
			default:
				break;
			}
			break;
		case 8:
			if (keyToAction(this.lastKey) == -5) {
				// Select counts textIndex down to 1, then opens the next dialogText. After the
				// last one it returns to state 6.
				if (textIndex > 1) {
					textIndex--;
				} else {
					textIndex = 1;
					this.dialogIndex++;
					this.blinkTimer = 0;
					if (this.dialogIndex < dialogTexts.length) {
						textLines = wrapText(dialogTexts[this.dialogIndex], screenWidth - 35);
						textIndex = textLines.length;
					} else {
						this.dialogIndex = 0;
						gameState = 6;
					}
				}
			} else if (this.lastKey == -7) {
				gameState = 6;
			}
			break;
		case 11:
			switch (keyToAction(this.lastKey)) {
			case -7:
				this.menuIndex = 0;
				gameState = 6;
				break;
			case -5:
				switch (this.menuIndex) {
				case 0:
					this.menuIndex = 0;
					gameState = 6;
					break;
				case 1:
					// 1 - musicIndex keeps the value at 0 or 1 as long as it starts there.
					musicIndex = 1 - musicIndex;
					if (musicIndex == 0) {
						stopAllTracks();
					} else if (musicIndex == 1) {
						playTrack(0);
					}
					break;
				case 2:
					textLines = wrapText(storyTexts[0], screenWidth - 20);
					this.scrollTextY = 45;
					gameState = 104;
					break;
				case 3:
					this.saveHighScores();
					this.releaseStage(true);
					this.reset();
					break;
				default:
					break;
				}
				break;
			case -2:
				// The pause menu has four entries, 0..3, the same count as MENU_SOUND. Steps here
				// are not gated by timer.
				if (++this.menuIndex > 3) {
					this.menuIndex = 0;
				}
				this.timer = 0;
				break;
			case -1:
				if (--this.menuIndex < 0) {
					this.menuIndex = 3;
				}
				this.timer = 0;
				break;
			default:
				break;
			}
			break;
		case 40:
			if (keyToAction(this.lastKey) == -5) {
				// The three flags count the confirmed letters. Each select stores currentLetter
				// into row 0, then 1, then 2 of column entryIndex, and the third select ends name
				// entry.
				if (this.enteringName) {
					if (!this.firstLetterSet) {
						this.firstLetterSet = true;
						this.letterIndex = 1;
						this.highScoreNames[0][this.entryIndex] = this.currentLetter;
					} else if (!this.secondLetterSet) {
						this.secondLetterSet = true;
						this.letterIndex = 2;
						this.highScoreNames[1][this.entryIndex] = this.currentLetter;
					} else if (!this.thirdLetterSet) {
						this.thirdLetterSet = true;
						this.letterIndex = 0;
						this.highScoreNames[2][this.entryIndex] = this.currentLetter;
						this.enteringName = false;
						this.saveHighScores();
					}

					// Each confirmed letter starts the next one at 0.
					this.currentLetter = 0;
				}
			} else if (this.lastKey == -7) {
				// Back is ignored until all three letters are entered.
				if (!this.enteringName) {
					reset();
				}
			} else if (keyToAction(this.lastKey) == -3) {
				if (this.enteringName) {
					// letters wrap around A..Z
					if (this.currentLetter == 0) {
						this.currentLetter = 25;
					} else {
						--this.currentLetter;
					}
				}
			} else if (keyToAction(this.lastKey) == -4 && this.enteringName) {
				// Right steps forward, with 25 wrapping to 0.
				if (this.currentLetter == 25) {
					this.currentLetter = 0;
				} else {
					++this.currentLetter;
				}
			}
			break;
		case 31:
			if (keyToAction(this.lastKey) == -5) {
				this.dialogAdvance = true;
			}
			break;
		case 102:
			if (keyToAction(this.lastKey) == -5) {
				musicIndex = 1;
				this.heroImage = null;
				this.loadTitleImages();
			} else if (this.lastKey == -7) {
				musicIndex = 0;
				this.heroImage = null;
				this.loadTitleImages();
			}
			break;
		case 103:
			if (keyToAction(this.lastKey) == -5) {
				musicIndex = 1 - musicIndex;
				if (musicIndex == 0) {
					stopAllTracks();
				} else {
					playTrack(0);
				}
			} else if (keyToAction(this.lastKey) == -7) {
				gameState = 2;
			}
			break;
		case 104:
			if (this.lastKey == -7) {
				gameState = 11;
			} else if (this.lastKey == -2 || this.lastKey == 56) {
				this.downKey = true;
			}
			break;
		case 106:
			if (keyToAction(this.lastKey) == -5) {
				// Continuing refills health and magic and clears coins and gemCount2. It
				// starts nextStage unless gameCompleted is set, in which case the ending text follows
				// in state 109.
				player.stateTimer = 0;
				this.coins = 0;
				this.gemCount2 = 0;
				player.health = player.maxHealth;
				player.magic = player.maxMagic;

				if (!gameCompleted) {
					this.initGame(this.nextStage);
				} else {
					textLines = wrapText(storyTexts[2], screenWidth - 10);
					this.scrollTextY = screenHeight;
					gameState = 109;
				}
			}
			break;
		case 109:
			if (keyToAction(this.lastKey) == -7) {
				this.score = player.score;
				this.insertHighScore();

				// If enteringName is set after insertHighScore, name entry follows; otherwise the
				// game returns to the title.
				if (this.enteringName) {
					this.portraitImages = new Image[1];
					gameState = 40;
				} else {
					titleImage2 = null;
					backgroundImage = null;
					reset();
				}
			} else if (this.lastKey == -2 || this.lastKey == 56) {
				this.downKey = true;
			}
			break;
		case 116:
		case 117:
			switch (this.lastKey) {
			case -6:
				this.doubleTapLeft = true;
				this.actionTriggered = true;
				break;
			case -5:
			case 53:
				this.actionTriggered = true;
				attackKey = true;
				break;
			case -4:
			case 54:
				this.rightKey = true;
				break;
			case -3:
			case 52:
				this.leftKey = true;
				break;
			case -2:
			case 56:
				this.downKey = true;
				break;
			case -1:
				this.upKey = true;
				break;
			case 35:
				this.hashKey = true;
				break;
			case 42:
				this.specialKey = true;
				break;
			case 48:
				this.skillKey = true;
				break;
			case 49:
				this.jumpLeftKey = true;
				break;
			case 50:
				this.jumpKey = true;
				break;
			case 51:
				this.jumpRightKey = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		this.keyPending = false;
	}

	public void drawNumberString(Graphics g, String s, Image img, int x, int y, int charWidth) {
		int i = 0;
		int h = img.getHeight();

		for(int t = 0; t < s.length(); ++t) {
			// glyph strip: digits 0-9, then '/' and '%'
			if(s.charAt(t) == 47) {
				i = 10;
			} else if(s.charAt(t) == 37) {
				i = 11;
			} else {
				// Only digits, '/' and '%' give an index inside the 0..11 glyph range.
				i = s.charAt(t) - 48;
			}

			// The clip is left on the last cell when this returns.
			g.setClip(x + t * charWidth, y, charWidth, h);
			// Draws the whole glyph strip shifted left by i cells so glyph i lands in the clipped
			// cell t. For "3/5" with charWidth 8 and x 0, the '/' (i = 10) is drawn at -72, so
			// strip columns 80..87 show through screen columns 8..15.
			g.drawImage(img, x + (t - i) * charWidth, y, 0);
		}

	}

	public void loadMenuImages() {
		menuImages = new Image[4];
		menuImages[0] = loadImage("/menu6.png");
		menuImages[1] = loadImage("/menu2.png");
		menuImages[2] = loadImage("/menu1.png");
		menuImages[3] = loadImage("/menu7.png");
		this.menuIndex = 0;
		gameState = 11;
		this.timer = 0;
		frameCounter = 0;
	}

	/**
	 * Any release clears all the held flags at once. jumpLeftKey, jumpRightKey, jumpKey and
	 * skillKey are not cleared here; processHeldKeys clears them when it consumes them.
	 */
	protected void keyReleased(int keyCode) {
		// The double-tap tables hold mapped codes.
		keyCode = mapKeyCode(keyCode);
		this.keyPending = false;
		attackKey = false;
		this.actionPressed = false;
		this.busy = false;
		this.specialKey = false;
		this.rightKey = false;
		this.leftKey = false;
		this.downKey = false;
		this.upKey = false;
		// two releases of the same side in a row trigger a double tap; a release of the other side
		// counts as the first
		if (this.right[this.tapCount] == keyCode || this.left[this.tapCount] == keyCode) {
			if (!this.tapRight) this.tapCount = 0;
			this.tapRight = true;
			++this.tapCount;
			if (this.tapCount > 1) {
				this.doubleTapRight = true;
				this.tapCount = 0;
			}
		} else if (this.top[this.tapCount] == keyCode || this.bottom[this.tapCount] == keyCode) {
			if (this.tapRight) this.tapCount = 0;
			this.tapRight = false;
			++this.tapCount;
			if (this.tapCount > 1) {
				this.doubleTapLeft = true;
				this.tapCount = 0;
			}
		} else {
			this.tapCount = 0;
		}

		this.tapTimer = 0;
	}

	/**
	 * Only the first pending input in this chain is handled per call, so the order of the branches
	 * sets the priority.
	 */
	public void processHeldKeys() {
		if (this.upKey) {
			if (player.animationId == 1) {
				stepPlayer(1);
			} else if (player.animationId == 0) {
				player.setAnimation(1);
			}

			player.moveDirection = 1;
			if (player.animationId != 1) {
				this.upKey = false;
				// Animations 11 and 12 finish on their own, so frameEnded is not forced for them.
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			}
		} else if (this.rightKey) {
			if (player.direction < 0 && (player.animationId == 0 || player.animationId == 1)) {
				player.flip(1);
			} else if (player.animationId == 0) {
				player.setAnimation(1);
			} else if (player.animationId == 1 || player.animationId == 2) {
				stepPlayer(4);
			}

			// A double tap switches walking (1) into animation 2.
			if (this.doubleTapRight) {
				this.doubleTapRight = false;
				player.setAnimation(2);
			} else if (player.animationId == 2 && player.direction > 0) {
				stepPlayer(4);
			}

			player.moveDirection = 4;
			if (player.animationId != 1 && player.animationId != 2) {
				this.rightKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			} else if (player.animationId == 2 && player.direction < 0) {
				this.rightKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			}
		} else if (this.leftKey) {
			if (player.direction > 0 && (player.animationId == 0 || player.animationId == 1)) {
				player.flip(-1);
			} else if (player.animationId == 0) {
				player.setAnimation(1);
			} else if (player.animationId == 1 || player.animationId == 2) {
				stepPlayer(3);
			}

			if (this.doubleTapLeft) {
				this.doubleTapLeft = false;
				player.setAnimation(2);
			} else if (player.animationId == 2 && player.direction < 0) {
				stepPlayer(3);
			}

			player.moveDirection = 3;
			if (player.animationId != 1 && player.animationId != 2) {
				this.leftKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			} else if (player.animationId == 2 && player.direction > 0) {
				this.leftKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			}
		} else if (this.downKey) {
			if (player.animationId == 1) {
				stepPlayer(2);
			} else if (player.animationId == 0) {
				player.setAnimation(1);
			}

			if (player.animationId != 1) {
				this.downKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			}

			player.moveDirection = 2;
		} else if (this.jumpKey) {
			this.jumpKey = false;
			if (player.animationId == 0) {
				player.setAnimation(3);
			}
		} else if (this.jumpLeftKey) {
			this.jumpLeftKey = false;
			if (player.direction > 0) {
				player.flip(-1);
			}

			if (player.animationId == 0) {
				player.setAnimation(15);
			}

			stepPlayer(3);
		} else if (this.jumpRightKey) {
			this.jumpRightKey = false;
			if (player.direction < 0) {
				player.flip(1);
			}

			if (player.animationId == 0) {
				player.setAnimation(15);
			}
		} else if (attackKey) {
			if (player.animationId == 0) {
				player.setAnimation(5);
			}

			attackKey = false;
		} else if (this.specialKey && player.specialCharges > 0) {
			if (player.animationId == 0) {
				player.setAnimation(13);
				this.shakeTimer = 9;
				if (player.specialCharges > 0) {
					--player.specialCharges;
				}

				this.iceSlideActive = true;
			}
		} else if (this.skillKey) {
			// This is only allowed when magic is at least maxMagic, and it empties
			// magic.
			if (player.animationId == 0 && player.magic >= player.maxMagic) {
				player.setAnimation(10);
				player.magic = 0;
			}

			this.skillKey = false;
		} else if (this.comboCount >= 2) {
			player.setAnimation(6);
			this.comboCount = 0;
			attackKey = false;
		} else if (player.frameEnded) {
			if (player.animationId == 2) {
				player.setAnimation(4);
			} else if (player.animationId == 6) {
				this.comboCount = 0;
				player.setAnimation(0);
			} else {
				player.setAnimation(0);
			}

			// Returning to idle resets moveDirection to 4 when facing 1, and to 3 otherwise.
			player.moveDirection = (byte)(player.direction == 1 ? 4 : 3);
			player.frameEnded = false;
		}

	}

	private void updatePlayerMotion() {
		// Animation 15 moves 2 pixels forward on every frame after the first. The camera scrolls
		// when that side is visible and can scroll; otherwise the player moves within the screen.
		if (player.animationId == 15 && player.frameIndex > 0 && !player.frameEnded) {
			if(isPastScreenCentre(player.direction == 1 ? 3 : 4)) {
				if(scrollCamera(player.direction == 1 ? 3 : 4, 2)) {
					player.applyStep(player.direction == 1 ? 3 : 4);
				} else {
					player.move(player.direction == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
				}
			} else {
				player.move(player.direction == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
			}
		} else {
			// Past frame 9 of animation 12, the player's score is copied to the game's score and
			// state 13 begins. The return skips the movement below.
			if(player.animationId == 12 && player.frameIndex > 9) {
				frameCounter = 0;
				this.score = player.score;
				System.out.println("tempScore = " + this.score);
				gameState = 13;
				return;
			}

			// Animation 11 moves the player against the facing on frames 1..6, and only when
			// tryMoveActor allows it.
			if(player.animationId == 11 && player.frameIndex > 0 && player.frameIndex < 7 && !player.frameEnded) {
				if(this.tryMoveActor(player)) {
					if(isPastScreenCentre(player.direction == -1 ? 3 : 4)) {
						if(scrollCamera(player.direction == -1 ? 3 : 4, 2)) {
							player.applyStep(player.direction == -1 ? 3 : 4);
						} else {
							player.move(player.direction == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
						}
					} else {
						player.move(player.direction == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
					}
				}
			} else if(player.animationId == 14) {
				this.stepPlayer(4);
			}
		}

	}
    
    public void drawIceSlide(Graphics g, int dir) {
        int iW = 28; // 图像宽度
        int iH = 43; // 图像高度
		// The anchor is taken from the player's screen position once per slide, so the ice stays
		// where it was cast while the camera or player moves. Images are loaded only for dir 1,
		// the only direction drawn below.
		if(iceAnchorPending){
			if(dir == 1){
			iceImage = loadImage("/ice.png");
			iceImage2 = loadImage("/ice.png");
			}
			iceAnchorX = cameraX + player.posX;
			iceAnchorY = cameraY + player.posY;

			iceAnchorPending = false;
		}
    	
    	// The clip is reset first because an earlier draw may have left a 28 by 43 window in
    	// place.
    	g.setClip(0, 0, screenWidth, screenHeight);
    	
        switch (dir) {
            case 1:
            	if (player.direction == 1){
            		
            		g.setClip(iceAnchorX+iW+iceTravel, iceAnchorY, iW, iH);
            		g.drawImage(iceImage, iceFrameOffset+iceAnchorX+iW+iceTravel, iceAnchorY, 0);
            		iceFrameOffset -= iW;
            		iceStepFrames++;
        			// iceStepFrames restarts at 0 with each window step, so the second block always
        			// lags the first by two frames.
        			if(iceStepFrames>=3) {//第3帧起绘制第二块冰
        				g.setClip(iceAnchorX+iW+iceTravel2+20, iceAnchorY, iW, iH);
        				g.drawImage(iceImage2, iceFrameOffset2+iceAnchorX+iW+iceTravel2+20, iceAnchorY, 0);
        				iceFrameOffset2 -= iW;
        			}
        			
        			// The strip offset steps 0, -28, -56, -84, -112, so this fires on the fifth
        			// step, just after the second block has shown its fourth frame. Both windows
        			// then move on by one iW.
        			if(iceFrameOffset2 < -108){
        				iceFrameOffset=0;
        				iceTravel+=iW;
        				iceFrameOffset2=0;
        				iceTravel2+=iW;
        				iceStepFrames=0;
        			}
        			
        			// With viewX 0 the window advances 28, 56, ... 196, so the slide ends at
        			// 196 after seven steps. Clearing everything and setting iceAnchorPending makes the
        			// next call capture a fresh anchor.
        			if(iceTravel > screenWidth-player.viewX){
        				iceTravel=0;
        				iceFrameOffset=0;
        				iceFrameOffset2=0;
        				iceTravel2=0;
        				iceStepFrames=0;
        				iceSlideActive = false;
        				iceAnchorPending = true;
        			}
        			
        			// Restore the full clip so later drawing in the same frame is not cut to the
        			// ice window.
        			g.setClip(0, 0, screenWidth, screenHeight);
            	}
            	else{
            		// The strip is placed three iW left of the window. At iceFrameOffset 0 the window
            		// therefore shows the strip's rightmost 28 pixels, and adding iW each frame
            		// walks the mirrored strip in the same frame order as the right-facing case.
            		g.setClip(iceAnchorX-iW-iceTravel-10, iceAnchorY, iW, iH);
            		drawImageMirrored(g, iceImage, iceAnchorX-iW*4+iceFrameOffset-iceTravel-10, iceAnchorY, 0);
            		
            		iceStepFrames++;
            		iceFrameOffset += iW;
					if(iceStepFrames>=3) {//第3帧起绘制第二块冰
						g.setClip(iceAnchorX-iW-iceTravel2-30, iceAnchorY, iW, iH);
						drawImageMirrored(g, iceImage2, iceAnchorX-iW*4+iceFrameOffset2-iceTravel2-30, iceAnchorY, 0);
            			iceFrameOffset2 += iW;
					}
					
					// This mirrors the -108 test: 0, 28, 56, 84, 112, so it also fires on the
					// fifth step.
					if(iceFrameOffset2 > 108){
        				iceFrameOffset=0;
        				iceTravel+=iW;
        				iceFrameOffset2=0;
        				iceTravel2+=iW;
        				iceStepFrames=0;
        			}
        			
        			// The left-facing slide ends once iceTravel passes screenWidth, at 196 after seven
        			// steps.
        			if(iceTravel > screenWidth){
        				iceTravel=0;
        				iceFrameOffset=0;
        				iceFrameOffset2=0;
        				iceTravel2=0;
        				iceStepFrames=0;
        				iceSlideActive = false;
        				iceAnchorPending = true;
        			}
        			g.setClip(0, 0, screenWidth, screenHeight);
            	}
                break;
            default: break;
        }
    }
	
	public void drawBars(Graphics g) {
		// barIcon is reloaded on every call while either value equals 58.
		if(magicBoostTimer == 58 || rightBarTimer == 58){
			barIcon = loadImage("/buf.png");
		}
		//左
        if (magicBoostActive) {
            magicBoostTicks++;
            // The fill shrinks one pixel every fifth call, so a 58 pixel bar empties after 290
            // calls.
            if (magicBoostTicks % 5 == 0) magicBoostTimer--;
            g.setColor(0x000000);
            g.fillRect(110, 20, 60, 3);
            g.setColor(0xFF519C);
            g.fillRect(111, 21, magicBoostTimer, 1);
            
            // The 22 by 25 clip shows only the first 22 pixels of barIcon. The right bar draws it
            // 22 pixels further left, so its clip shows pixels 22 to 43.
            g.setClip(110, 0, 22, 25);
            g.drawImage(barIcon,110, 0,0);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Resetting magicBoostTicks keeps the next run's decrement on the same fifth-call
            // rhythm.
            if (magicBoostTimer<=0){magicBoostActive=false;magicBoostTicks=0;}
        }
       	//右
        if (barRightActive) {
            rightBarTicks++;
            if (rightBarTicks % 5 == 0) rightBarTimer--;
            g.setColor(0x000000);
            g.fillRect(110, 45, 60, 3);
            g.setColor(0x53DDFF);
            g.fillRect(111, 46, rightBarTimer, 1);
            g.setClip(110, 26, 22, 25);
            g.drawImage(barIcon,88, 26,0);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (rightBarTimer<=0){
            	barRightActive=false;
            	rightBarTicks=0;
            }
        }
    }

	
	/**
	 * This is the same two-block ice slide as drawIceSlide, anchored to actors[7].
	 * bossIceAnchorPending plays the role of iceAnchorPending and bossIceStepFrames counts frames.
	 * bossIceTravel and bossIceTravel2 move the windows, and bossIceFrameOffset and
	 * bossIceFrameOffset2 scroll the strips.
	 */
	public void drawBossIce(Graphics g) {
		int iW = 28; // 图像宽度
        int iH = 43; // 图像高度
		
    	if(bossIceAnchorPending){
    		bossIceImage = loadImage("/ice.png");
    		bossIceImage2 = loadImage("/ice.png");
    		bossIceAnchorX = cameraX + actors[7].posX;
			bossIceAnchorY = cameraY + actors[7].posY;

			bossIceAnchorPending = false;
    	}
    	
    	g.setClip(0, 0, screenWidth, screenHeight);
    	
        if (actors[7].direction > 0){
        	g.setClip(bossIceAnchorX+iW+bossIceTravel, bossIceAnchorY, iW, iH);
        	g.drawImage(bossIceImage, bossIceFrameOffset+bossIceAnchorX+iW+bossIceTravel, bossIceAnchorY, 0);
        	bossIceFrameOffset -= iW;
        	bossIceStepFrames++;
			if(bossIceStepFrames>=3) {//第3帧起绘制第二块冰
				g.setClip(bossIceAnchorX+iW+bossIceTravel2+20, bossIceAnchorY, iW, iH);
				g.drawImage(bossIceImage2, bossIceFrameOffset2+bossIceAnchorX+iW+bossIceTravel2+20, bossIceAnchorY, 0);
    			bossIceFrameOffset2 -= iW;
			}
			
			// Steps of 28 reach -112 first, so this fires on the same fifth step as the -108 test
			// in drawIceSlide.
			if(bossIceFrameOffset2 < -84){
        		bossIceFrameOffset = 0;
        		bossIceTravel += iW;
        		bossIceFrameOffset2 = 0;
        		bossIceTravel2 += iW;
        		bossIceStepFrames = 0;
        	}
        	
        	if(bossIceTravel > screenWidth-actors[7].viewX){
        		bossIceTravel = 0;
        		bossIceFrameOffset = 0;
        		bossIceFrameOffset2 = 0;
        		bossIceTravel2 = 0;
        		bossIceStepFrames = 0;
        		
        		// updateActor sets bossIceActive when a type 7 actor finishes animation 2. The flag
        		// is cleared here when the slide completes.
        		bossIceActive = false;
				bossIceAnchorPending = true;
        	}
        	
        	g.setClip(0, 0, screenWidth, screenHeight);
        }
        else{
        	g.setClip(bossIceAnchorX-iW-bossIceTravel-10, bossIceAnchorY, iW, iH);
        	drawImageMirrored(g, bossIceImage, bossIceAnchorX-iW*4+bossIceFrameOffset-bossIceTravel-10, bossIceAnchorY, 0);
        	
        	bossIceStepFrames++;
        	bossIceFrameOffset += iW;
			if(bossIceStepFrames>=3) {//第3帧起绘制第二块冰
				g.setClip(bossIceAnchorX-iW-bossIceTravel2-30, bossIceAnchorY, iW, iH);
				drawImageMirrored(g, bossIceImage2, bossIceAnchorX-iW*4+bossIceFrameOffset2-bossIceTravel2-30, bossIceAnchorY, 0);
    			bossIceFrameOffset2 += iW;
			}
			
			if(bossIceFrameOffset2 > 84){
        		bossIceFrameOffset = 0;
        		bossIceTravel += iW;
        		bossIceFrameOffset2 = 0;
        		bossIceTravel2 += iW;
        		bossIceStepFrames = 0;
        	}
        	
        	if(bossIceTravel > screenWidth){
        		bossIceTravel = 0;
        		bossIceFrameOffset = 0;
        		bossIceFrameOffset2 = 0;
        		bossIceTravel2 = 0;
        		bossIceStepFrames = 0;
        		
        		bossIceActive = false;
				bossIceAnchorPending = true;
        	}
        	g.setClip(0, 0, screenWidth, screenHeight);
        }
    }
	
	/**
	 * Advances enemy state once per frame. Hidden or invisible actors are skipped entirely, so
	 * setting visible is what brings a waiting actor into play.
	 */
	public void updateActor(Actor actor) {
        if (actor.hidden || !actor.visible) return;
        switch (actor.type) {
            case 1:
            case 3:
                if (actor.frameEnded) {
                    if (actor.animationId == 4) {
                        actor.hidden = true;
                        actor.facingLocked = false;
                        if (variables[2].value == 0) {
                            // Once actors 1 to 6 are all hidden the wave is over. The break leaves
                            // the whole switch, so spawnItem is skipped and frameEnded stays true
                            // for this actor.
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            // Each finished actor reveals the next ones by index, following the
                            // layout chosen by variables[2].value. Setting visible on an actor that
                            // is already visible changes nothing.
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            }
                        } else if (variables[2].value == 1) {
                            if (actor.index == 2) {
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            } else if (actor.index == 6) {
                                if (!actors[7].visible) actors[7].visible = true;
                            }
                        } else if (variables[2].value == 3) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            }
                        } else if (variables[2].value == 4) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            }
                        }
                        if (variables[2].value == 5) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            } else if (actor.index == 6) {
                                if (!actors[7].visible) actors[7].visible = true;
                            }
                        }
						if (variables[2].value == 7) {
                            if (actors[7].hidden) {
                                // In state 7 the reveals wait on actors[7]. Once it is hidden, the
                                // break leaves the switch and skips the reveals, spawnItem and the
                                // frameEnded reset.
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            } else if (actor.index == 6) {
                                if (!actors[7].visible) actors[7].visible = true;
                            }
                        } else if (variables[2].value == 9 && gameState != 30) {
                            if (actor.index == 1) {
                                if (!actors[2].visible) actors[2].visible = true;
                            } else if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 3) {
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            }
                        }
                        if (actor.dropItemType >= 0) spawnItem(actor.dropItemType, actor);
                    } else if (actor.animationId == 3) {
                        actor.setAnimation(0);
                    } else if (actor.animationId != 4) {
                        actor.setAnimation(0);
                        actor.wasHit = false;
                    }
                    // After an animation ends, direction 1 maps to 4 and any other direction to 3.
                    // The moving branches use the opposite mapping.
                    actor.moveDirection = (actor.direction == 1) ? (byte) 4 : (byte) 3;
                    actor.frameEnded = false;
                } else {
                    if ((actor.animationId == 3 || actor.animationId == 4)
                            && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.frameEnded) {
                        // Movement happens only on frames 1 to 4 of animations 3 and 4. The bounds
                        // are tested first, so tryMoveActor is not called within two body widths
                        // of the left edge or once the right side reaches the map width.
                        actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                        if (actor.posX < actor.bodyWidth * 2 || actor.posX + actor.bodyWidth >= mapColumns * tileWidth
                                || !tryMoveActor(actor)) {
                            // 无法移动
                        } else {
                            advanceActor(actor);
                        }
                    }
                }
                break;
            case 2:
                // Animation 9 is swapped for 10 whenever the player is in animation 7, before the
                // frame-end check.
                if (actor.animationId == 9 && player.animationId == 7) {
                    actor.setAnimation(10);
                }
                if (actor.frameEnded) {
                    if (actor.animationId == 8) {
                        actor.hidden = true;
                        actor.facingLocked = false;
                        if (variables[2].value == 3) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
							if(gameState!=30){
								
							}
                        } else if (variables[2].value == 4) {
                            // For type 2 in states 4 and 8 the wave ends once actors 1 to 4 are
                            // hidden, not 1 to 6.
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            }
                        } else if (variables[2].value == 5) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if(gameState!=30){
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            	}
							}
                        } else if (variables[2].value == 6) {
                            if(gameState!=30){
								if (actor.index == 2) {
                                	if (!actors[3].visible) actors[3].visible = true;
                            	} else if (actor.index == 3) {
                                	if (!actors[4].visible) actors[4].visible = true;
                            	} else if (actor.index == 4) {
                                	if (!actors[5].visible) actors[5].visible = true;
                            	}
							}
                        } else if (variables[2].value == 8) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            }
                        }
                        if (actor.dropItemType >= 0) spawnItem(actor.dropItemType, actor);
                   } else if (actor.animationId == 7) {
						actor.setAnimation(3);
                    } else if (actor.animationId != 9) {
                        actor.setAnimation(0);
                        actor.wasHit = false;
                    }
                    // 计数满10时按朝向回退72像素
                    if (actor.moveCounter == 10) {
                        if (actor.posX >= 72 && actor.posY >= 0
                                && actor.posX + (actor.bodyWidth >> 1) - 72 < mapColumns * tileWidth) {
                            actor.posX -= actor.direction * 72;
                        }
                        actor.moveCounter = 0;
                    }
                    actor.moveDirection = (actor.direction == 1) ? (byte) 4 : (byte) 3;
                    actor.frameEnded = false;
                } else {
                    // Frames after the first of animation 4 hold this actor still.
                    if (actor.animationId == 4 && actor.frameIndex > 0 && !actor.frameEnded) {
                        break;
                    }
                    if (actor.animationId != 7 && actor.animationId != 8
                            || actor.frameIndex <= 0 || actor.frameIndex >= 5 || actor.frameEnded) {
                        if (actor.animationId == 11 && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.frameEnded) {
                            actor.moveDirection = 2;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.bodyWidth >> 1) < mapColumns * tileWidth
                                    && actor.posY + actor.bodyHeight < mapRows * tileHeight) {
                                advanceActor(actor);
                            }
                            break;
                        }
                        // Outside frames 1 to 4 of animations 7, 8 and 11, a hit actor moves
                        // only while the player is in animation 10 and soundOn is set.
                        if (player.animationId == 10 && soundOn && actor.wasHit) {
                            actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.bodyWidth >> 1) < mapColumns * tileWidth
                                    && actor.posY + actor.bodyHeight < mapRows * tileHeight) {
                                advanceActor(actor);
                            }
                        }
                        break;
                    }
                    // A move needs the top-left corner to be non-negative, the horizontal centre
                    // inside the map width and the bottom edge above the map height.
                    actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                    if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.bodyWidth >> 1) < mapColumns * tileWidth
                            && actor.posY + actor.bodyHeight < mapRows * tileHeight) {
                        advanceActor(actor);
                    }
                }
                break;
            case 7:
                if (actor.frameEnded) {
                    if (actor.animationId == 2) {
                        // This is set when animation 2 ends. The actor still falls through to
                        // animation 0 and becomes inactive below.
                        bossIceActive = true;
                    }
                    if (actor.animationId == 4) {
                        actor.hidden = true;
                        actor.facingLocked = false;
                    } else if (actor.animationId == 3) {
                        actor.setAnimation(0);
                    } else if (actor.animationId != 4) {
                        actor.setAnimation(0);
                        actor.wasHit = false;
                    }
                    actor.moveDirection = (actor.direction == 1) ? (byte) 4 : (byte) 3;
                    actor.frameEnded = false;
                } else {
                    if ((actor.animationId == 3 || actor.animationId == 4)
                            && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.frameEnded) {
                        actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                        if (actor.posX < actor.bodyWidth * 2 || actor.posX + actor.bodyWidth >= mapColumns * tileWidth
                                || !tryMoveActor(actor)) {
                            // 无法移动
                        } else {
                            advanceActor(actor);
                        }
                    }
                }
                break;
            case 8:
                if (actor.frameEnded) {
                    if (actor.animationId == 4) {
                        actor.hidden = true;
                        actor.facingLocked = false;
                    } else if (actor.animationId == 3) {
                        actor.setAnimation(0);
                    } else if (actor.animationId != 4) {
                        actor.setAnimation(0);
                        actor.wasHit = false;
                    }
                    actor.moveDirection = (actor.direction == 1) ? (byte) 4 : (byte) 3;
                    actor.frameEnded = false;
                } else {
                    if ((actor.animationId == 3 || actor.animationId == 4)
                            && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.frameEnded) {
                        actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                        if (actor.posX < actor.bodyWidth * 2 || actor.posX + actor.bodyWidth >= mapColumns * tileWidth
                                || !tryMoveActor(actor)) {
                            // 无法移动
                        } else {
                            advanceActor(actor);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // One AI step for an actor: turn it toward the player, then advance its state by actor type.
    public void runAi(Actor actor) {
        // Only visible, unhidden actors with a positive health are turned or updated. Others are
        // skipped entirely and keep their flags, state and counter unchanged.
        if (!actor.hidden && actor.health > 0
                && actor.visible) {
            // Once bossIceActive is set, no actor turns toward the player. The turn runs for every
            // type before the type switch, even when the switch then exits early.
            if (player.direction > 0 && !bossIceActive) {
                // Turn to face the player by comparing centres offset by half body widths. Example
                // with the player facing right: actor screenX 100, bodyWidth 20, player screenX
                // 80, bodyWidth 16 gives 100 + 10 - 80 - 8 = 22 > 0, so an actor facing right
                // turns round.
                if (actor.direction > 0
                        && ((actor.screenX + (actor.bodyWidth >> 1))
                        - player.screenX - (player.bodyWidth >> 1)) > 0) {
                    actor.flip(-actor.direction);
                } else if (actor.direction < 0
                        && ((actor.screenX - (actor.bodyWidth >> 1))
                        - player.screenX - (player.bodyWidth >> 1)) < 0) {
                    actor.flip(-actor.direction);
                }
            } else if (player.direction <= 0 && !bossIceActive) {
                // With the player facing left, the player's half width is added instead. Same
                // numbers: 100 + 10 - 80 + 8 = 38 > 0 flips an actor facing right. An actor facing
                // left at 60 gives 60 - 10 - 80 + 8 = -22 < 0 and flips too.
                if (actor.direction > 0
                        && ((actor.screenX + (actor.bodyWidth >> 1))
                        - player.screenX + (player.bodyWidth >> 1)) > 0) {
                    actor.flip(-actor.direction);
                } else if (actor.direction < 0
                        && ((actor.screenX - (actor.bodyWidth >> 1))
                        - player.screenX + (player.bodyWidth >> 1)) < 0) {
                    actor.flip(-actor.direction);
                }
            }

            switch (actor.type) {
                case 1:
                case 3:
                    // From animation 3 on, the actor's state is left untouched this tick; only the
                    // facing turn above has applied.
                    if (actor.animationId >= 3) {
                        break;
                    }

                    // flag when another visible actor that was hit is present
                    for (int i = 1; i < actorCount; ++i) {
                        if (actors[i].visible
                                && (actors[i].index != actor.index)
                                && actors[i].wasHit && !actors[i].hidden) {
                            // The scan only sets alerted and never clears it. It stays set until an
                            // alerted branch below clears it, even after the other actor is gone.
                            actor.alerted = true;
                            break;
                        }
                    }

                    // facingLocked acts as a token. Each actor claims it, then gives it up if any
                    // other visible actor that is not type 7 already holds it. An actor processed
                    // earlier keeps the token and a later one yields. Hidden actors still count as
                    // holders here. An actor that leaves early because animationId >= 3 keeps its
                    // old flag and goes on blocking others.
                    actor.facingLocked = true;
                    for (int i = 1; i < actorCount; ++i) {
                        if (actors[i].visible
                                && (actors[i].index != actor.index)
                                && (actors[i].type != 7)
                                && actors[i].facingLocked) {
                            actor.facingLocked = false;
                            break;
                        }
                    }

                    if (actor.facingLocked) {
                        // When alerted and facing the same way as the player, first line up within
                        // 7 vertically, then push right and attack within 30. When facing the other
                        // way, walk left while screenX stays within 0 to screenWidth inclusive,
                        // then fall back to animation 0 and stop being alerted.
                        if (actor.alerted) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorForward(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 30) {
                                        setState(actor, 8);
                                    }
                                    // For the token holder, alerted clears as soon as it is lined
                                    // up, whether or not it got close enough to attack.
                                    actor.alerted = false;
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    setBackwardDirection(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.alerted = false;
                                }
                            }
                        } else if (!actor.wasHit) {
                            if (!((actor.animationId == 3)
                                    || (actor.animationId == 4))) {
                                // aiState holds the AI state written by setState, and aiStateTicks
                                // counts ticks spent in that state.
                                switch (actor.aiState) {
                                    case 0:
                                        // State 0 waits six ticks before moving to state 1.
                                        if (++actor.aiStateTicks > 5) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    // Approach for nineteen ticks, closing a vertical gap over 7
                                    // first and then moving right. Getting within 35 horizontally
                                    // attacks, and the twentieth tick moves to state 3.
                                    case 2:
                                        if ((++actor.aiStateTicks) < 20) {
                                            if (Math.abs(actor.posY
                                                            - player.posY)
                                                    > 7) {
                                                if ((actor.posY - player.posY)
                                                        < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorForward(actor);
                                                if (Math.abs(actor.hitX
                                                                - player.hitX)
                                                        < 35) {
                                                    setState(actor, 8);
                                                }
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        // State 3 always ends in setState below, which resets
                                        // aiStateTicks to 0. So this state lasts one tick and its
                                        // counter test always passes.
                                        if (++actor.aiStateTicks < 20) {
                                            if ((actor.posY - player.posY)
                                                    < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }
                                        }

                                        moveActorForward(actor);

                                        // Attack only within 40 horizontally and under 7
                                        // vertically; otherwise return to approaching in state 2.
                                        if ((Math.abs(actor.hitX - player.hitX)
                                                < 40)
                                                && (Math.abs(actor.posY
                                                                - player.posY)
                                                < 7)) {
                                            setState(actor, 8);
                                        } else {
                                            setState(actor, 2);
                                        }
                                        break;

                                    // Retreat left for nine ticks, then switch to state 3 on the
                                    // tenth.
                                    case 4:
                                        if (++actor.aiStateTicks < 10) {
                                            setBackwardDirection(actor);
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 5:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 3);
                                        }
                                        break;

                                    // Attack state: hold animation 2 for three ticks, then retreat
                                    // via state 4 if the player was hit, or wait in state 5 if
                                    // not.
                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        if ((++actor.aiStateTicks) > 2) {
                                            if (!player.wasHit) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 4);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    } else {
                        // Without the token, alerted clears here only when the attack triggers
                        // within 30. Lined up but farther away, the actor keeps pushing right on
                        // later ticks.
                        if (actor.alerted) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorForward(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 30) {
                                        setState(actor, 8);
                                        actor.alerted = false;
                                    }
                                }
                            } else if ((actor.screenX <= screenWidth)
                                    && actor.screenX >= 0) {
                                setBackwardDirection(actor);
                            } else {
                                if (actor.animationId != 0) {
                                    actor.setAnimation(0);
                                }

                                actor.alerted = false;
                            }
                        } else {
                            // Without the token, the pattern is looser. State 2 closes vertically
                            // and drifts left for up to 29 ticks, state 3 moves vertically and
                            // right for 19, then the cycle restarts at state 1. Only animation 4
                            // freezes it.
                            if (!actor.wasHit && actor.animationId != 4) {
                                switch (actor.aiState) {
                                    case 0:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if (++actor.aiStateTicks < 30) {
                                            if (Math.abs(actor.posY - player.posY)
                                                    > 7) {
                                                if ((actor.posY - player.posY)
                                                        < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                setBackwardDirection(actor);
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        if (++actor.aiStateTicks < 20) {
                                            if ((actor.posY - player.posY) < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }

                                            moveActorForward(actor);
                                        } else {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 4:
                                        if (++actor.aiStateTicks < 10) {
                                            setBackwardDirection(actor);
                                        }
                                        // setState runs whether or not the actor moved, so state 4
                                        // lasts a single tick and hands over to state 3.
                                        setState(actor, 3);
                                        break;

                                    case 5:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        // After an attack, an actor without the token returns to
                                        // state 2 rather than retreating in state 4.
                                        if (++actor.aiStateTicks > 2) {
                                            if (!player.wasHit) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 2);
                                            }
                                        }
                                        break;
                                }
                            }

                            // This test sits outside both the state switch and the wasHit check.
                            // Whenever the actor is not alerted and is within 25 horizontally and
                            // under 7 vertically of the player, it enters state 8, overriding
                            // whatever state the switch chose this tick, even for an actor that was
                            // hit.
                            if ((Math.abs(actor.hitX - player.hitX) < 25)
                                    && (Math.abs(actor.posY - player.posY)
                                    < 7)) {
                                setState(actor, 8);
                            }
                        }
                    }
                    break;

                case 2:
                    // Animations 6 to 10 end the step for type 2. Returning here is the same as a
                    // break, since nothing follows the switch.
                    if ((actor.animationId >= 6) && (actor.animationId <= 10)) {
                        return;
                    }

                    // flag when another visible actor that was hit is present
                    for (int i = 1; i < actorCount; ++i) {
                        if (actors[i].visible
                                && (actors[i].index != actor.index)
                                && actors[i].wasHit
                                && !actors[i].hidden) {
                            actor.alerted = true;
                            break;
                        }
                    }

                    actor.facingLocked = true;
                    if (actor.type != 9) {
                        for (int i = 1; i < actorCount; ++i) {
                            if (actors[i].visible
                                    && (actors[i].index != actor.index)
                                    && (actors[i].type != 7)
                                    && actors[i].facingLocked) {
                                actor.facingLocked = false;
                                break;
                            }
                        }
                    }

                    if (actor.facingLocked) {
                        if (actor.alerted) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorForward(actor);
                                    // Type 2 reacts to closing within 25 by switching to animation
                                    // 3 instead of entering state 8. Once lined up, alerted is
                                    // cleared either way.
                                    if (Math.abs(actor.hitX - player.hitX) < 25) {
                                        if (actor.animationId != 3) {
                                            actor.setAnimation(3);
                                        }

                                        actor.alerted = false;
                                    }
                                    actor.alerted = false;
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    setBackwardDirection(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.alerted = false;
                                }
                            }
                        } else if (!actor.wasHit) {
                            // Type 2 freezes its timed states during animations 9 and 4, not 3 and
                            // 4.
                            if (!((actor.animationId == 9)
                                    || (actor.animationId == 4))) {
                                switch (actor.aiState) {
                                    case 0:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if (++actor.aiStateTicks < 20) {
                                            if (Math.abs(actor.posY
                                                            - player.posY)
                                                    > 7) {
                                                if ((actor.posY - player.posY)
                                                        < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorForward(actor);
                                                if (Math.abs(actor.hitX
                                                                - player.hitX)
                                                        < 25) {
                                                    setState(actor, 8);
                                                }
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        // State 3 always ends in setState below, so it lasts one
                                        // tick and this counter test always passes.
                                        if (++actor.aiStateTicks < 20) {
                                            if ((actor.posY - player.posY)
                                                    < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }
                                        }

                                        moveActorForward(actor);

                                        if ((Math.abs(actor.hitX - player.hitX)
                                                < 25)
                                                && (Math.abs(actor.posY
                                                                - player.posY)
                                                < 7)) {
                                            setState(actor, 8);
                                        } else {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 4:
                                        if (++actor.aiStateTicks < 10) {
                                            setBackwardDirection(actor);
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 5:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        // Type 2 holds its attack animation for five ticks instead
                                        // of three.
                                        if (++actor.aiStateTicks > 4) {
                                            if (!player.wasHit) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 4);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    } else {
                        if (actor.alerted) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorForward(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 25) {
                                        if (actor.animationId != 3) {
                                            actor.setAnimation(3);
                                        }

                                        actor.alerted = false;
                                    }
                                    actor.alerted = false;
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    setBackwardDirection(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.alerted = false;
                                }
                            }
                        } else {
                            // Without the token, type 2 freezes during animations 9 and 4 and
                            // otherwise cycles as in the other types.
                            if (!actor.wasHit && actor.animationId != 9
                                    && actor.animationId != 4) {
                                switch (actor.aiState) {
                                    case 0:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if (++actor.aiStateTicks < 30) {
                                            if (Math.abs(actor.posY - player.posY) > 7) {
                                                if ((actor.posY - player.posY) < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                setBackwardDirection(actor);
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        if (++actor.aiStateTicks < 20) {
                                            if ((actor.posY - player.posY) < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }

                                            moveActorForward(actor);
                                        } else {
                                            setState(actor, 1);
                                        }
                                        break;

                                    // Unlike types 1, 3, 7 and 8 without the token, type 2 here
                                    // retreats for nine ticks before switching to state 3.
                                    case 4:
                                        if (++actor.aiStateTicks < 10) {
                                            setBackwardDirection(actor);
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 5:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        if (++actor.aiStateTicks > 4) {
                                            if (!player.wasHit) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 2);
                                            }
                                        }
                                        break;
                                }
                            }

                            if ((Math.abs(actor.hitX - player.hitX) < 25)
                                    && (Math.abs(actor.posY - player.posY)
                                    < 7)) {
                                setState(actor, 8);
                            }
                        }
                    }
                    break;

                // runAi never sets alerted for types 7 and 8; their alerted branches only clear it.
                case 7:
                case 8:
                    if (actor.animationId >= 3) {
                        break;
                    }

                    // Types 7 and 8 take part in the token, but every scan ignores type 7 holders.
                    // A type 7 actor holding the token therefore never blocks anyone else.
                    actor.facingLocked = true;
                    for (int i = 1; i < actorCount; ++i) {
                        if (actors[i].visible
                                && (actors[i].index != actor.index)
                                && (actors[i].type != 7)
                                && actors[i].facingLocked) {
                            actor.facingLocked = false;
                            break;
                        }
                    }

                    if (actor.facingLocked) {
                        if (actor.alerted) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorForward(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 30) {
                                        setState(actor, 8);
                                    }
                                    actor.alerted = false;
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    setBackwardDirection(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.alerted = false;
                                }
                            }
                        } else if (!actor.wasHit) {
                            if (!((actor.animationId == 3)
                                    || (actor.animationId == 4))) {
                                switch (actor.aiState) {
                                    case 0:
                                        if (++actor.aiStateTicks > 5) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if ((++actor.aiStateTicks) < 20) {
                                            if (Math.abs(actor.posY
                                                            - player.posY)
                                                    > 7) {
                                                if ((actor.posY - player.posY)
                                                        < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorForward(actor);
                                                // Types 7 and 8 attack from as far as 125
                                                // horizontally in this state, against 35 for types 1
                                                // and 3 and 25 for type 2.
                                                if (Math.abs(actor.hitX
                                                                - player.hitX)
                                                        < 125) {
                                                    setState(actor, 8);
                                                }
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        // State 3 always ends in setState below, so it lasts one
                                        // tick and this counter test always passes.
                                        if (++actor.aiStateTicks < 20) {
                                            if ((actor.posY - player.posY)
                                                    < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }
                                        }

                                        moveActorForward(actor);

                                        if ((Math.abs(actor.hitX - player.hitX)
                                                < 40)
                                                && (Math.abs(actor.posY
                                                                - player.posY)
                                                < 7)) {
                                            setState(actor, 8);
                                        } else {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 4:
                                        if (++actor.aiStateTicks < 10) {
                                            setBackwardDirection(actor);
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 5:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        if (++actor.aiStateTicks > 2) {
                                            if (!player.wasHit) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 4);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    } else {
                        if (actor.alerted) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorForward(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 30) {
                                        setState(actor, 8);
                                        actor.alerted = false;
                                    }
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    setBackwardDirection(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.alerted = false;
                                }
                            }
                        } else {
                            if (!actor.wasHit && actor.animationId != 4) {
                                switch (actor.aiState) {
                                    case 0:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if (++actor.aiStateTicks < 30) {
                                            if (Math.abs(actor.posY - player.posY) > 7) {
                                                if ((actor.posY - player.posY) < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                setBackwardDirection(actor);
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        if (++actor.aiStateTicks < 20) {
                                            if ((actor.posY - player.posY) < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }

                                            moveActorForward(actor);
                                        } else {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 4:
                                        if (++actor.aiStateTicks < 10) {
                                            setBackwardDirection(actor);
                                        }
                                        // setState runs whether or not the actor moved, so state 4
                                        // lasts a single tick and hands over to state 3.
                                        setState(actor, 3);
                                        break;

                                    case 5:
                                        if (++actor.aiStateTicks > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        if (++actor.aiStateTicks > 2) {
                                            if (!player.wasHit) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 2);
                                            }
                                        }
                                        break;
                                }
                            }

                            if ((Math.abs(actor.hitX - player.hitX) < 25)
                                    && (Math.abs(actor.posY - player.posY) < 7)) {
                                setState(actor, 8);
                            }
                        }
                    }
                    break;

                // Type 9 never scans other actors or moves. In state 0 it waits until
                // nextRandom(10) returns below 3, plays animation 1 until its frame ends, then
                // holds animation 2 for eleven ticks before returning to idle.
                case 9:
                    switch (actor.aiState) {
                        case 0:
                            if (nextRandom(10) < 3) {
                                setState(actor, 1);
                                actor.setAnimation(1);
                            }
                            break;

                        case 1:
                            if (actor.frameEnded) {
                                setState(actor, 2);
                                actor.setAnimation(2);
                            }
                            break;

                        case 2:
                            if (++actor.aiStateTicks > 10) {
                                setState(actor, 0);
                                actor.setAnimation(0);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    // Switches the actor's AI state and restarts its state timer.
    private void setState(Actor actor, int state) {
        // Every timed state counts from zero on entry because aiStateTicks is reset here. For
        // example, ++aiStateTicks > 4 first passes on the fifth tick, and ++aiStateTicks < 20
        // allows nineteen ticks before the state changes on the twentieth.
        actor.aiState = state;
        actor.aiStateTicks = 0;
    }

    // Shifts the tile buffer by one tile when the camera moves and redraws only the exposed row/column.
    public void updateScroll() {
        if (this.fullRedraw) {
            this.redrawAll();
            this.fullRedraw = false;
            return;
        }

        // Arithmetic shift floors toward negative infinity, so cameraX = -37 gives tile 2 and
        // cameraX = 5 gives tile -1. Tile indices can be negative, which is why every map access
        // below is bounds-checked.
        var cameraX = -GameCanvas.cameraX >> 4;
        var cameraY = -GameCanvas.cameraY >> 4;
        // The buffer spans tilesAcross + 1 columns and tilesDown + 1 rows. i2 and i3 are the last
        // column and last row held in it, which are the cells exposed when the camera moves right
        // or down.
        var screenTileW = this.tilesAcross + 1;
        var screenTileH = this.tilesDown + 1;

        // bufferTileX and bufferTileY hold the tile column and row the buffer was last built for.
        // Movement within a tile changes nothing here; paintBuffer covers it with its pixel
        // offset.
        if (this.bufferTileX != cameraX || bufferTileY != cameraY) {
            final var i2 = (cameraX + screenTileW) - 1;
            final var i3 = (cameraY + screenTileH) - 1;

            int spareA = 0;
            int spareB = 0;
            int spareC = 0;

            // Number of 16-pixel tiles per row in the tile sheet
            var backBufferTiles = (this.tileSetImage.getWidth() >> 4);

            // Reset the clip to the whole buffer first, because the previous call may have left it
            // clipped to a single cell, which would hide the strip copies.
            GameCanvas.mapGraphics.setClip(0, 0, GameCanvas.mapBuffer.getWidth(), GameCanvas.mapBuffer.getHeight());

            // Every branch shifts the buffer by exactly one tile. The buffer stays in step only if
            // the camera tile changes by at most one per call; bigger jumps need fullRedraw.
            if (this.bufferTileX != cameraX && bufferTileY != cameraY) {
                // Black is what empty cells and cells outside the map show. The single-axis
                // branches below reuse whatever colour is current, and this method sets it only
                // here.
                mapGraphics.setColor(0x000000);
                rowGraphics.setColor(0x000000);

                if (this.bufferTileX > cameraX && bufferTileY > cameraY) {
                    // Each row moves down one tile, so rows are copied bottom-up. Each source row
                    // is then read before the row above lands on it; row tilesDown is dropped.
                    for (int i4 = this.tilesDown - 1; i4 >= 0; i4--) {
                        // Clear the strip first so any part that the offset copy leaves uncovered
                        // stays black instead of holding the previous row.
                        GameCanvas.rowGraphics.fillRect(0, 0, GameCanvas.rowBuffer.getWidth(), GameCanvas.rowBuffer.getHeight());
                        GameCanvas.rowGraphics.drawImage(GameCanvas.mapBuffer, 0, (-i4) * this.tileHeight, 0);
                        // Positions here are in tileWidth/tileHeight, but cell positions elsewhere
                        // use << 4. The two only agree while both tile sizes are 16.
                        GameCanvas.mapGraphics.drawImage(GameCanvas.rowBuffer, this.tileWidth, (i4 + 1) * this.tileHeight, 0);
                    }
                    // Repaint the newly exposed left column over its full height, skipping cells
                    // outside the map.
                    if (cameraX >= 0 && cameraX < this.mapColumns) {
                        for (int i7 = cameraY; i7 < cameraY + screenTileH; i7++) {
                            if (i7 >= 0 && i7 < this.mapRows) {
                                int i8 = (i7 - cameraY) << 4;
                                // The clip confines the whole-sheet drawImage to one cell, and the
                                // fill erases stale content before the tile is drawn.
                                GameCanvas.mapGraphics.setClip(0, i8, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(0, i8, this.tileWidth, this.tileHeight);
                                // The sign of a map byte does not affect drawing: -n and n give
                                // the same tile, and 0 means nothing is drawn.
                                int abs = Math.abs(collisionMap[cameraX][i7]);
                                if (abs != 0) {
                                    // Value n selects sheet tile n-1, with column (n-1) %
                                    // tiles-per-row and row (n-1) / tiles-per-row. For example,
                                    // with a 128 px wide sheet (8 per row), n = 11 gives column 2,
                                    // row 1, so the sheet is drawn at (-32, i8 - 16). A sheet
                                    // narrower than 16 px makes tiles-per-row 0, and any nonzero
                                    // cell then throws ArithmeticException.
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, -(((abs - 1) % backBufferTiles) << 4), i8 - (((abs - 1) / backBufferTiles) << 4), 0);
                                }
                                // The overlay layer is drawn after the collision layer, so it
                                // appears on top in the same cell.
                                int abs2 = Math.abs(tileFlags[cameraX][i7]);
                                if (abs2 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, -(((abs2 - 1) % backBufferTiles) << 4), i8 - (((abs2 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    if (cameraY >= 0 && cameraY < this.mapRows) {
                        // Start one column in, because the corner cell (cameraX, cameraY) was
                        // already painted by the column loop above.
                        for (int i9 = cameraX + 1; i9 < cameraX + screenTileW; i9++) {
                            if (i9 >= 0 && i9 < this.mapColumns) {
                                int i10 = (i9 - cameraX) << 4;
                                GameCanvas.mapGraphics.setClip(i10, 0, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(i10, 0, this.tileWidth, this.tileHeight);
                                int abs3 = Math.abs(collisionMap[i9][cameraY]);
                                if (abs3 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i10 - (((abs3 - 1) % backBufferTiles) << 4), -(((abs3 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs4 = Math.abs(tileFlags[i9][cameraY]);
                                if (abs4 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i10 - (((abs4 - 1) % backBufferTiles) << 4), -(((abs4 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.bufferTileX < cameraX && this.bufferTileY > cameraY) {
                    for (int i11 = this.tilesDown - 1; i11 >= 0; i11--) {
                        GameCanvas.rowGraphics.fillRect(0, 0, GameCanvas.rowBuffer.getWidth(), GameCanvas.rowBuffer.getHeight());
                        // The -tileWidth offset leaves the last tileWidth pixels of the strip
                        // uncovered. The fill above keeps that area black, and the new right
                        // column overwrites it.
                        GameCanvas.rowGraphics.drawImage(GameCanvas.mapBuffer, -this.tileWidth, (-i11) * this.tileHeight, 0);
                        GameCanvas.mapGraphics.drawImage(GameCanvas.rowBuffer, 0, (i11 + 1) * this.tileHeight, 0);
                    }
                    // The exposed column is at the right edge, i2.
                    if (i2 >= 0 && i2 < this.mapColumns) {
                        // Start one row down, because the top row, including this column's cell,
                        // is painted by the next loop.
                        for (int i12 = cameraY + 1; i12 < cameraY + screenTileH; i12++) {
                            if (i12 >= 0 && i12 < this.mapRows) {
                                int i13 = (i2 - cameraX) << 4;
                                int i14 = (i12 - cameraY) << 4;
                                GameCanvas.mapGraphics.setClip(i13, i14, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(i13, i14, this.tileWidth, this.tileHeight);
                                int abs5 = Math.abs(collisionMap[i2][i12]);
                                if (abs5 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i13 - (((abs5 - 1) % backBufferTiles) << 4), i14 - (((abs5 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs6 = Math.abs(tileFlags[i2][i12]);
                                if (abs6 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i13 - (((abs6 - 1) % backBufferTiles) << 4), i14 - (((abs6 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    if (cameraY >= 0 && cameraY < this.mapRows) {
                        for (int i15 = cameraX; i15 < cameraX + screenTileW; i15++) {
                            if (i15 >= 0 && i15 < this.mapColumns) {
                                int i16 = (i15 - cameraX) << 4;
                                GameCanvas.mapGraphics.setClip(i16, 0, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(i16, 0, this.tileWidth, this.tileHeight);
                                int abs7 = Math.abs(collisionMap[i15][cameraY]);
                                if (abs7 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i16 - (((abs7 - 1) % backBufferTiles) << 4), -(((abs7 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs8 = Math.abs(tileFlags[i15][cameraY]);
                                if (abs8 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i16 - (((abs8 - 1) % backBufferTiles) << 4), -(((abs8 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.bufferTileX > cameraX && this.bufferTileY < cameraY) {
                    // Rows move up and right one tile. The buffer is not drawn onto itself: each
                    // row goes through the strip, top-down from row 1.
                    for (int i4 = 1; i4 <= this.tilesDown; i4++) {
                        GameCanvas.rowGraphics.fillRect(0, 0, GameCanvas.rowBuffer.getWidth(), GameCanvas.rowBuffer.getHeight());
                        GameCanvas.rowGraphics.drawImage(GameCanvas.mapBuffer, 0, (-i4) * this.tileHeight, 0);
                        GameCanvas.mapGraphics.drawImage(GameCanvas.rowBuffer, this.tileWidth, (i4 - 1) * this.tileHeight, 0);
                    }
                    if (cameraX >= 0 && cameraX < this.mapColumns) {
                        for (int i17 = cameraY; i17 < cameraY + screenTileH; i17++) {
                            if (i17 >= 0 && i17 < this.mapRows) {
                                int i18 = (i17 - cameraY) << 4;
                                GameCanvas.mapGraphics.setClip(0, i18, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(0, i18, this.tileWidth, this.tileHeight);
                                int abs9 = Math.abs(collisionMap[cameraX][i17]);
                                if (abs9 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, -(((abs9 - 1) % backBufferTiles) << 4), i18 - (((abs9 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs10 = Math.abs(tileFlags[cameraX][i17]);
                                if (abs10 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, -(((abs10 - 1) % backBufferTiles) << 4), i18 - (((abs10 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    if (i3 >= 0 && i3 < this.mapRows) {
                        // Skip column cameraX, because its cell in row i3 was painted by the
                        // column loop above.
                        for (int i19 = cameraX + 1; i19 < cameraX + screenTileW; i19++) {
                            if (i19 >= 0 && i19 < this.mapColumns) {
                                int i20 = (i19 - cameraX) << 4;
                                int i21 = (i3 - cameraY) << 4;
                                GameCanvas.mapGraphics.setClip(i20, i21, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(i20, i21, this.tileWidth, this.tileHeight);
                                int abs11 = Math.abs(collisionMap[i19][i3]);
                                if (abs11 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i20 - (((abs11 - 1) % backBufferTiles) << 4), i21 - (((abs11 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs12 = Math.abs(tileFlags[i19][i3]);
                                if (abs12 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i20 - (((abs12 - 1) % backBufferTiles) << 4), i21 - (((abs12 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.bufferTileX < cameraX && this.bufferTileY < cameraY) {
                    // Rows move up and left one tile, through the strip as above.
                    for (int i4 = 1; i4 <= this.tilesDown; i4++) {
                        GameCanvas.rowGraphics.fillRect(0, 0, GameCanvas.rowBuffer.getWidth(), GameCanvas.rowBuffer.getHeight());
                        GameCanvas.rowGraphics.drawImage(GameCanvas.mapBuffer, -this.tileWidth, (-i4) * this.tileHeight, 0);
                        GameCanvas.mapGraphics.drawImage(GameCanvas.rowBuffer, 0, (i4 - 1) * this.tileHeight, 0);
                    }
                    if (i2 >= 0 && i2 < this.mapColumns) {
                        for (int i22 = cameraY; i22 < cameraY + screenTileH; i22++) {
                            if (i22 >= 0 && i22 < this.mapRows) {
                                int i23 = (i2 - cameraX) << 4;
                                int i24 = (i22 - cameraY) << 4;
                                GameCanvas.mapGraphics.setClip(i23, i24, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(i23, i24, this.tileWidth, this.tileHeight);
                                int abs13 = Math.abs(collisionMap[i2][i22]);
                                if (abs13 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i23 - (((abs13 - 1) % backBufferTiles) << 4), i24 - (((abs13 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs14 = Math.abs(tileFlags[i2][i22]);
                                if (abs14 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i23 - (((abs14 - 1) % backBufferTiles) << 4), i24 - (((abs14 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    if (i3 >= 0 && i3 < this.mapRows) {
                        // Stop one short of i2, because the right column, including the bottom
                        // cell, was painted by the loop above.
                        for (int i25 = cameraX; i25 < (cameraX + screenTileW) - 1; i25++) {
                            if (i25 >= 0 && i25 < this.mapColumns) {
                                int i26 = (i25 - cameraX) << 4;
                                int i27 = (i3 - cameraY) << 4;
                                GameCanvas.mapGraphics.setClip(i26, i27, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(i26, i27, this.tileWidth, this.tileHeight);
                                int abs15 = Math.abs(collisionMap[i25][i3]);
                                if (abs15 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i26 - (((abs15 - 1) % backBufferTiles) << 4), i27 - (((abs15 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs16 = Math.abs(tileFlags[i25][i3]);
                                if (abs16 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, i26 - (((abs16 - 1) % backBufferTiles) << 4), i27 - (((abs16 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                }
                // Both axes changed, so both recorded tiles advance together.
                this.bufferTileX = cameraX;
                this.bufferTileY = cameraY;
            } else {
                // Only one axis differs here. Each case shifts along its own axis and updates only
                // its own recorded tile.
                if (this.bufferTileX < cameraX) {
                    // Rows keep their y and only move sideways, so all tilesDown + 1 rows are copied
                    // through the strip.
                    for (int i28 = this.tilesDown; i28 >= 0; i28--) {
                        int i29 = i28 * this.tileWidth;
                        GameCanvas.rowGraphics.fillRect(0, 0, GameCanvas.rowBuffer.getWidth(), GameCanvas.rowBuffer.getHeight());
                        GameCanvas.rowGraphics.drawImage(GameCanvas.mapBuffer, -this.tileWidth, -i29, 0);
                        GameCanvas.mapGraphics.drawImage(GameCanvas.rowBuffer, 0, i29, 0);
                    }
                    if (i2 >= 0 && i2 < this.mapColumns) {
                        for (int i30 = cameraY; i30 < cameraY + screenTileH; i30++) {
                            if (i30 >= 0 && i30 < this.mapRows) {
                                final var flag_map = Math.abs(collisionMap[i2][i30]);
                                int i32 = (i30 - cameraY) << 4;

                                GameCanvas.mapGraphics.setClip((i2 - cameraX) << 4, i32, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect((i2 - cameraX) << 4, i32, this.tileWidth, this.tileHeight);

                                if (flag_map != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, ((i2 - cameraX) << 4) - (((flag_map - 1) % backBufferTiles) << 4), i32 - (((flag_map - 1) / backBufferTiles) << 4), 0);
                                }

                                int abs22 = Math.abs(tileFlags[i2][i30]);
                                if (abs22 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, ((i2 - cameraX) << 4) - (((abs22 - 1) % backBufferTiles) << 4), i32 - (((abs22 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    this.bufferTileX = cameraX;
                } else if (this.bufferTileX > cameraX) {
                    for (int i33 = this.tilesDown; i33 >= 0; i33--) {
                        int i34 = i33 << 4;
                        GameCanvas.rowGraphics.fillRect(0, 0, GameCanvas.rowBuffer.getWidth(), GameCanvas.rowBuffer.getHeight());
                        GameCanvas.rowGraphics.drawImage(GameCanvas.mapBuffer, 0, -i34, 0);
                        GameCanvas.mapGraphics.drawImage(GameCanvas.rowBuffer, this.tileWidth, i34, 0);
                    }
                    if (cameraX >= 0 && cameraX < this.mapColumns) {
                        for (int i35 = cameraY; i35 < cameraY + screenTileH; i35++) {
                            if (i35 >= 0 && i35 < this.mapRows) {
                                int abs23 = Math.abs(collisionMap[cameraX][i35]);
                                int i36 = (i35 - cameraY) << 4;

                                GameCanvas.mapGraphics.setClip(0, i36, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect(0, i36, this.tileWidth, this.tileHeight);

                                if (abs23 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, -(((abs23 - 1) % backBufferTiles) << 4), i36 - (((abs23 - 1) / backBufferTiles) << 4), 0);
                                }

                                int abs24 = Math.abs(tileFlags[cameraX][i35]);
                                if (abs24 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, -(((abs24 - 1) % backBufferTiles) << 4), i36 - (((abs24 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    this.bufferTileX = cameraX;
                } else if (this.bufferTileY < cameraY) {
                    // Rows move up one tile, so they are copied top-down from row 1. Each source
                    // row is read before the row below lands on it, and row 0 is discarded.
                    for (int i37 = 1; i37 <= this.tilesDown; i37++) {
                        int i38 = i37 * this.tileHeight;
                        GameCanvas.rowGraphics.fillRect(0, 0, GameCanvas.rowBuffer.getWidth(), GameCanvas.rowBuffer.getHeight());
                        GameCanvas.rowGraphics.drawImage(GameCanvas.mapBuffer, 0, -i38, 0);
                        GameCanvas.mapGraphics.drawImage(GameCanvas.rowBuffer, 0, i38 - this.tileHeight, 0);
                    }
                    if (i3 >= 0 && i3 < this.mapRows) {
                        for (int i39 = cameraX; i39 < cameraX + screenTileW; i39++) {
                            if (i39 >= 0 && i39 < this.mapColumns) {
                                final var flag_map2 = Math.abs(collisionMap[i39][i3]);
                                int i41 = (i3 - cameraY) << 4;

                                GameCanvas.mapGraphics.setClip((i39 - cameraX) << 4, i41, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect((i39 - cameraX) << 4, i41, this.tileWidth, this.tileHeight);

                                if (flag_map2 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, ((i39 - cameraX) << 4) - (((flag_map2 - 1) % backBufferTiles) << 4), i41 - (((flag_map2 - 1) / backBufferTiles) << 4), 0);
                                }

                                int abs26 = Math.abs(tileFlags[i39][i3]);
                                if (abs26 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, ((i39 - cameraX) << 4) - (((abs26 - 1) % backBufferTiles) << 4), i41 - (((abs26 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    this.bufferTileY = cameraY;
                } else if (this.bufferTileY > cameraY) {
                    // Rows move down one tile, so they are copied bottom-up. Row tilesDown lands past
                    // the buffer's bottom edge.
                    for (int i42 = this.tilesDown; i42 >= 0; i42--) {
                        int i43 = i42 << 4;
                        GameCanvas.rowGraphics.fillRect(0, 0, GameCanvas.rowBuffer.getWidth(), GameCanvas.rowBuffer.getHeight());
                        GameCanvas.rowGraphics.drawImage(GameCanvas.mapBuffer, 0, -i43, 0);
                        GameCanvas.mapGraphics.drawImage(GameCanvas.rowBuffer, 0, (i42 + 1) << 4, 0);
                    }
                    if (cameraY >= 0 && cameraY < this.mapRows) {
                        for (int i44 = cameraX; i44 < cameraX + screenTileW; i44++) {
                            if (i44 >= 0 && i44 < this.mapColumns) {
                                int abs27 = Math.abs(collisionMap[i44][cameraY]);

                                GameCanvas.mapGraphics.setClip((i44 - cameraX) << 4, 0, this.tileWidth, this.tileHeight);
                                GameCanvas.mapGraphics.fillRect((i44 - cameraX) << 4, 0, this.tileWidth, this.tileHeight);

                                if (abs27 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, ((i44 - cameraX) << 4) - (((abs27 - 1) % backBufferTiles) << 4), -(((abs27 - 1) / backBufferTiles) << 4), 0);
                                }

                                int abs28 = Math.abs(tileFlags[i44][cameraY]);
                                if (abs28 != 0) {
                                    GameCanvas.mapGraphics.drawImage(this.tileSetImage, ((i44 - cameraX) << 4) - (((abs28 - 1) % backBufferTiles) << 4), -(((abs28 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    this.bufferTileY = cameraY;
                    return;
                }
            }
        }
    }

    // Repaints every visible tile of both map layers into the tile buffer.
    public void redrawAll() {
        GameCanvas.mapGraphics.setColor(0x000000);
        // Clearing the whole buffer up front is why the loop below sets a clip but does no
        // per-cell fill. Cells off the map or with value 0 stay black. An earlier updateScroll may
        // have left the clip at one cell, so it is opened to the whole buffer first.
        GameCanvas.mapGraphics.setClip(0, 0, GameCanvas.mapBuffer.getWidth(), GameCanvas.mapBuffer.getHeight());
        GameCanvas.mapGraphics.fillRect(0, 0, GameCanvas.mapBuffer.getWidth(), GameCanvas.mapBuffer.getHeight());

        int i = (-cameraX) >> 4;
        int i2 = (-cameraY) >> 4;
        final var i3 = i + this.tilesAcross + 1;
        final var i4 = i2 + this.tilesDown + 1;

        int spareA = 0;
        int spareB = 0;
        int spareC = 0;

        var backBufferTiles = (this.tileSetImage.getWidth() >> 4);

        for (int i7 = i2; i7 < i4; i7++) {
            final int i8 = (i7 - i2) << 4;

            if (i7 >= 0 && i7 < this.mapRows) {
                for (int i9 = i; i9 < i3; i9++) {
                    if (i9 >= 0 && i9 < this.mapColumns) {
                        int flag_map = Math.abs(collisionMap[i9][i7]);
                        final int i10 = (i9 - i) << 4;

                        // The clip is still needed so drawing the whole tile sheet touches only
                        // this cell.
                        GameCanvas.mapGraphics.setClip(i10, i8, this.tileWidth, this.tileHeight);

                        if (flag_map != 0) {
                            GameCanvas.mapGraphics.drawImage(this.tileSetImage, i10 - (((flag_map - 1) % backBufferTiles) << 4), i8 - (((flag_map - 1) / backBufferTiles) << 4), 0);
                        }
                        int flag_map2 = Math.abs(tileFlags[i9][i7]);
                        if (flag_map2 != 0) {
                            GameCanvas.mapGraphics.drawImage(this.tileSetImage, i10 - (((flag_map2 - 1) % backBufferTiles) << 4), i8 - (((flag_map2 - 1) / backBufferTiles) << 4), 0);
                        }
                    }
                }
            }
        }

        // Record the tiles the buffer now matches, so updateScroll shifts relative to this state.
        this.bufferTileX = i;
        this.bufferTileY = i2;
        // Leave the clip at screen size, not at the last cell drawn.
        GameCanvas.mapGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draws the tile buffer offset by the camera's sub-tile remainder.
    private void paintBuffer(Graphics graphics) {
        // This gives the sub-tile remainder, always in -15..0. For cameraX = -37: tile 2, 32 px,
        // so x = -5. For cameraX = 5: tile -1, -16 px, so x = -11.
        var xPos = GameCanvas.cameraX + (((-GameCanvas.cameraX) >> 4) << 4);
        var yPos = GameCanvas.cameraY + (((-GameCanvas.cameraY) >> 4) << 4);
        // Drawing the buffer at a negative offset relies on one spare tile column and row to cover
        // the right and bottom edges.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameCanvas.mapBuffer, xPos, yPos, 0);
    }
	
	  public void tick() {
		    switch (gameState) {
		    default:
		      return;
		    }
		  }

	private void drawHud(Graphics graphics) {
		int hudX = 6; 
		int hudY = 12; 
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(barImage, 0, screenHeight - 3, 0);
		// 角色栏 背景
		graphics.drawImage(portraitImages[0], hudX, hudY - 4, 0);
		// 绿色血条底
		graphics.drawImage(barFrames[0], hudX + portraitImages[0].getWidth(), hudY + 1 + 10, 0);

		// 当前目标的头像与血条
		if (focusIndex > 0 && !actors[focusIndex].hidden) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(portraitImages[actors[focusIndex].type], hudX, hudY + 30,
							0);
			graphics.drawImage(barFrames[2], hudX + portraitImages[0].getWidth(), hudY + 42,
							0);
			if (actors[focusIndex].health <= 0) {
				if (frameCounter % 2 == 0) {
					graphics.drawImage(crossImage, hudX + 1, hudY + 31, 0);
				}
			}
			graphics.setClip(hudX + portraitImages[0].getWidth(), hudY + 42,
							actors[focusIndex].health * 40 / actors[focusIndex].maxHealth, 7);
			graphics.drawImage(barFrames[3], hudX + portraitImages[0].getWidth(), hudY + 42,
							0);
		}

		drawNumberString(graphics, "" + player.score, digitImage, 30, 1, digitImage.getWidth() / 10);

		graphics.setClip(hudX + portraitImages[0].getWidth(), hudY + 5 + 10 - 4,
						player.health * 65 / player.maxHealth, 7);
		graphics.drawImage(barFrames[1], hudX + portraitImages[0].getWidth() + 5, hudY + 7 + 10 - 4,
						0);

		graphics.setClip(hudX + portraitImages[0].getWidth(), hudY + 5 + 7 + 10 - 4,
						player.magic * 65 / player.maxMagic, 7);
		graphics.drawImage(barFrames[1], hudX + portraitImages[0].getWidth() + 4, hudY + 7 + 10 - 4,
						0);

		graphics.setClip(hudX + portraitImages[0].getWidth() + 1, hudY + 19 + 10 - 4,
						player.exp * 65 / player.maxExp, 2);
		graphics.drawImage(barFrames[1], hudX + portraitImages[0].getWidth() + 4, hudY + 7 + 10 - 4,
						0);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Two of every three blinkCounter values use the darker green, the third uses the light
		// green.
		if (blinkCounter % 3 < 2) {
			graphics.setColor(0x76C418);
		} else if (blinkCounter % 3 >= 2) {
			graphics.setColor(0xD9FFAC);
		}
		// level 1 to 3 draws one to three dots. Other values draw none.
		if (player.level == 1) {
			graphics.fillRect(hudX + portraitImages[0].getWidth() + 4 + 41, hudY + 7 + 23, 3, 3);
		} else if (player.level == 2) {
			graphics.fillRect(hudX + portraitImages[0].getWidth() + 4 + 41, hudY + 7 + 23, 3, 3);
			graphics.fillRect(hudX + portraitImages[0].getWidth() + 4 + 47, hudY + 7 + 23, 3, 3);
		} else if (player.level == 3) {
			graphics.fillRect(hudX + portraitImages[0].getWidth() + 4 + 41, hudY + 7 + 23, 3, 3);
			graphics.fillRect(hudX + portraitImages[0].getWidth() + 4 + 47, hudY + 7 + 23, 3, 3);
			graphics.fillRect(hudX + portraitImages[0].getWidth() + 4 + 53, hudY + 7 + 23, 3, 3);
		}
		// The clip is reset to full screen so drawing after the HUD is not cut off.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	  private void loadLevel(int eventIndex) {
		  gameState = 42;
		    loadImages = new Image[1];
		    for (int index = 0; index < loadImages.length; index++) {
		      if (loadImages[index] == null) {
		        loadImages[index] = loadImage(new StringBuffer("/load").append(index).append(".png")
		            .toString());
		      }
		    }
		    endTimer = 0;
		    // The script path is "/" followed by the level's label text.
		    loadScript(currentLevel, new StringBuffer("/").append(eventScriptNames[eventIndex])
		        .toString());
		    scriptState = 3;
	  }
	  
	  public int indexOfEventAtCell(int cellIndex) {
		    // eventTileIds holds the event cells, parallel to eventScriptNames. Ids whose text is
		    // null are skipped. The result is -1 when no id matches.
		    for (int index = 0; index < eventTileIds.length; index++) {
		      if (cellIndex == eventTileIds[index]) {
		        if (eventScriptNames[index] != null) return index;
		      }
		    }
		    return -1;
		  }

		  public void stepPlayer(int direction) {
			    player.setMoveDirection(direction);
			    hitActorId = -1;

			    // The tile index is taken at the centre of the attack box: with centre (50, 70),
			    // 16-pixel tiles and 20 columns, it is 3 + 4 * 20 = 83.
			    int centerX = player.posX + player.collisionBoxOffsetY + player.collisionBoxWidth / 2;
			    int centerY = player.posY + player.collisionBoxOffsetX + player.collisionBoxHeight / 2;
			    int targetLevel = centerX / tileWidth + centerY / tileHeight * mapColumns;

			    int levelIndex = indexOfEventAtCell(targetLevel);

			    // A level loads only when the centre has moved onto a new tile with a level id,
			    // scriptState is 5 and initialized is false. loadLevel sets scriptState to 3, so
			    // this check stays closed until something raises it back.
			    if (levelIndex != -1 && lastTile != targetLevel && scriptState == 5 && !initialized) {

			        if (levelIndex == 0) {
			        	 playTrack(0);
			        }
			         else if (levelIndex > 2) {
			        	 stopAllTracks();
			          }

				  // While variables[2] is in state 3, 5 or 12, the level is not loaded and the tap
				  // falls through to a normal move.
				  if (variables[2].value != 3 && variables[2].value != 5 && variables[2].value != 12) {
				      lastTile = targetLevel;
				      loadLevel(levelIndex);
				      return;
				  }
			      
				  if (variables[2].value == 3 || variables[2].value == 5 || variables[2].value == 12) {
				  }
			    }

			    lastTile = targetLevel;
			    byte originalDirection = player.moveDirection;
			    // The probe and the steering use the reversed direction. The original is restored
			    // afterwards, so the caller's moveDirection is unchanged.
			    player.reverseMove(player.moveDirection);

			    if (tryMoveActor(player)) {
			      steerPlayer(player.moveDirection);
			    }
			    player.setMoveDirection(originalDirection);
			  }
	
	  public boolean tryMoveActor(Actor actor) {
		    int collisionMargin = 0;
		    blockIndex = -1;
		    blockedByMap = false;
		    hitPlayer = false;

		    // 计算移动后的预测位置
		    int moveX = actor.posX + actor.collisionBoxOffsetY;
		    int moveY = actor.posY + actor.collisionBoxOffsetX;
		    int tempX = actor.posX;
		    int tempY = actor.posY;

		    switch (actor.moveDirection) {
		      case 1: // 上移
		        // For type 0 the signs are inverted, so direction 1 probes downward for type 0 and
		        // upward for every other type. Horizontal steps are doubled: a stepSize of 3 moves
		        // 6 pixels.
		        moveY += actor.type == 0 ? actor.stepSize : -actor.stepSize;
		        tempY += actor.type == 0 ? actor.stepSize : -actor.stepSize;
		        break;
		      case 2: // 下移
		        moveY += actor.type == 0 ? -actor.stepSize : actor.stepSize;
		        tempY += actor.type == 0 ? -actor.stepSize : actor.stepSize;
		        break;
		      case 3: // 左移
		        moveX += actor.type == 0 ? (actor.stepSize << 1) : -(actor.stepSize << 1);
		        tempX += actor.type == 0 ? (actor.stepSize << 1) : -(actor.stepSize << 1);
		        break;
		      case 4: // 右移
		        moveX += actor.type == 0 ? -(actor.stepSize << 1) : (actor.stepSize << 1);
		        tempX += actor.type == 0 ? -(actor.stepSize << 1) : (actor.stepSize << 1);
		        break;
		    }

		    // 边界检查
		    if (tempX < (actor.stepSize << 1) || tempY < 0 || 
		        tempX + actor.bodyWidth >= mapColumns * tileWidth  || 
		        tempY + actor.bodyHeight >= mapRows * tileHeight) {
		      if (actor.index == 0) hitActorId = -1;
		      return false;
		    }

		    // 地形碰撞检测 - 检查角色移动后位置的9个关键点
		    blockIndex = collisionMargin; 
		    
		    // 检查四条边的中点
		    if (!isTileFree((moveX + actor.collisionBoxWidth / 2) / tileWidth, moveY / tileHeight)) {   // 上边中点
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin; 
		    if (!isTileFree((moveX + actor.collisionBoxWidth / 2) / tileWidth, (moveY + actor.collisionBoxHeight) / tileHeight)) { // 下边中点
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin; 
		    if (!isTileFree(moveX / tileWidth, (moveY + actor.collisionBoxHeight / 2) / tileHeight)) { // 左边中点
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin; 
		    if (!isTileFree((moveX + actor.collisionBoxWidth) / tileWidth, (moveY + actor.collisionBoxHeight / 2) / tileHeight)) { // 右边中点
		      blockedByMap = true;
		      return false;
		    }
		    
		    // 检查四个角点
		    blockIndex = collisionMargin;
		    if (!isTileFree(moveX / tileWidth, moveY / tileHeight)) {                               // 左上角
		      blockedByMap = true;  
		      return false;
		    }
		    blockIndex = collisionMargin;
		    if (!isTileFree((moveX + actor.collisionBoxWidth) / tileWidth, moveY / tileHeight)) {             // 右上角
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin;
		    if (!isTileFree((moveX + actor.collisionBoxWidth) / tileWidth, (moveY + actor.collisionBoxHeight) / tileHeight)) {     // 右下角
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin;
		    if (!isTileFree(moveX / tileWidth, (moveY + actor.collisionBoxHeight) / tileHeight)) {     // 左下角
		      blockedByMap = true; 
		      return false;
		    }
		    // 单独检查中心点
		    blockIndex = collisionMargin;
		    if (!isTileFree((moveX + actor.collisionBoxWidth / 2) / tileWidth, (moveY + actor.collisionBoxHeight / 2) / tileHeight)) {     // 中点
		      blockedByMap = true;
		      return false;
		    }
		    // 角色碰撞检测
		    boolean noVictim = true;
		    
		    // 遍历所有可碰撞的角色
		    for (int targetIdx = 0; targetIdx < actorCount; targetIdx++) {
			      if (!isActorOnScreen(actors[targetIdx]) || actors[targetIdx].type >= 10) continue;
			      noVictim = true;
			      
			    int xBlocks = Math.abs(actors[targetIdx].posX - actor.posX) / tileWidth;
			    int yCells = Math.abs(actors[targetIdx].posY - actor.posY) / tileHeight;

				    // 角色碰撞检测
				    if (actors[targetIdx].index != actor.index) {
				    	    	
				    	 if (actors[targetIdx].isInCollisionBox(moveX, moveY) ) {// 左上角
					          noVictim = false;
					        } else if (actors[targetIdx].isInCollisionBox(moveX + actor.collisionBoxWidth, moveY)) { // 右上角
					          noVictim = false;
					        } else if (actors[targetIdx].isInCollisionBox(moveX, moveY + actor.collisionBoxHeight)) { // 左下角
					          noVictim = false;
					        } else if (actors[targetIdx].isInCollisionBox(moveX + actor.collisionBoxWidth, moveY + actor.collisionBoxHeight)) { // 右下角
					          noVictim = false;
					        } else if (actors[targetIdx].isInCollisionBox(moveX + actor.collisionBoxWidth / 2, moveY + actor.collisionBoxHeight / 2)) {//中心点
					        	  noVictim = false;
					        }

				        if (!noVictim) {
				          // For an actor whose team is 1, the first overlapping target with
				          // health above 0 ends the scan. Its index is stored in hitActorId and
				          // the move is still allowed.
				          if (actor.team == 1 && 
				              actors[targetIdx].health > 0) {
				            hitActorId = actors[targetIdx].index;

				            // A grab needs all of these: the player facing a target whose edge is
				            // 4 to 10 pixels away, feet within 4 pixels vertically, the target not
				            // already in animation 9 and of type below 7, and the player in
				            // animation 2.
				            if ((
  (player.direction < 0 && player.screenX - (player.bodyWidth >> 1) - actors[targetIdx].screenX - (actors[targetIdx].bodyWidth >> 1) > 4 && player.screenX - (player.bodyWidth >> 1) - actors[targetIdx].screenX - (actors[targetIdx].bodyWidth >> 1) < 10)
 || (player.direction > 0 && player.screenX + (player.bodyWidth >> 1) - actors[targetIdx].screenX + (actors[targetIdx].bodyWidth >> 1) < -4 && player.screenX + (player.bodyWidth >> 1) - actors[targetIdx].screenX + (actors[targetIdx].bodyWidth >> 1) > -10)) 
&& Math.abs(player.posY + player.bodyHeight - actors[targetIdx].posY - actors[targetIdx].bodyHeight) < 4
								            && actors[targetIdx].animationId != 9 && actors[targetIdx].type < 7 && player.animationId == 2){
				              actor.setAnimation(6);
				              actors[targetIdx].setAnimation(9);
				            }

				            return true;
				          }

				          // 玩家被敌人碰撞
				          if (actor.team != 1 && targetIdx == 0 && actor.health > 0) {
				            hitPlayer = true;
				            hitActorId = actor.index;
				          }
				        }
				      }
				    }
		  

		    // true means the move is allowed. This method only tests the move and never changes
		    // the actor's position.
		    return true;
		  }

	  // 沿面朝方向水平移动角色
	  private void moveActorForward(Actor actor) {
		    byte direction = actor.direction == 1 ? (byte)4 : (byte)3;
		    actor.moveDirection = direction;
		    advanceActor(actor);
		  }

	  // 设为背向的水平方向,不移动
	  private void setBackwardDirection(Actor actor) {
		    byte direction = actor.direction == -1 ? (byte)4 : (byte)3;
		    actor.moveDirection = direction;
		  }

	  // 向上移动角色
	  private void moveActorUp(Actor actor) {
		    actor.moveDirection = (byte)1;
		    advanceActor(actor);
		  }

	  // 向下移动角色
	  private void moveActorDown(Actor actor) {
		    actor.moveDirection = (byte)2;
		    advanceActor(actor);
		  }

	  public void advanceActor(Actor actor) {
		    if (actor == null || !actor.visible) return;
		    
		    if (!tryMoveActor(actor)) return;

		    // The current position is checked here, not the predicted one. An actor may stand up
		    // to half its width past the left edge.
		    if (actor.posX >= -(actor.bodyWidth >>1) && actor.posY >= 0 && 
		    		actor.posX + actor.bodyWidth < mapColumns * tileWidth
		        && actor.posY + actor.bodyHeight < mapRows * tileHeight) {
		      if (actor.animationId == 0) {
		        actor.setAnimation(1);
		      }

		      switch (actor.moveDirection) {
		        case 1: // 移动上
		          // viewY follows vertical motion and viewX follows horizontal motion, as
		          // isPastScreenCentre reads them.
		          actor.viewY -= actor.stepSize;
		          actor.posY -= actor.stepSize;
		          break;
		        case 2: // 移动下
		          actor.viewY += actor.stepSize;
		          actor.posY += actor.stepSize;
		          break;
		        case 3: // 移动左
		          actor.viewX -= actor.stepSize << 1;
		          actor.posX -= actor.stepSize << 1;
		          break;
		        case 4: // 移动右
		          actor.viewX += actor.stepSize << 1;
		          actor.posX += actor.stepSize << 1;
		          break;
		      }
		    }
		  }
	  
	  public boolean isTileFree(int tileX, int tileY) {
		  if (tileX < 0 || tileX >= mapColumns || tileY < 0 || tileY >= mapRows) {
		      return false;
		    }
		    // collisionMap and tileFlags are indexed [x][y]. A tile is free only when its
		    // collision value is positive and its flag is not negative.
		    if (collisionMap[tileX][tileY] > 0) {
		      return tileFlags[tileX][tileY] >= 0;
		    } else {
		      return false;
		    }
	  }
	
	public boolean isActorOnScreen(Actor actor) {
		    if (actor == null || actor.hidden) return false;
		    // The camera offsets are zero or negative, so their absolute value is the visible
		    // top-left corner. Actors get a margin of twice their width on the left and one width
		    // on the right.
		    if (actor.posX + (actor.bodyWidth << 1) > Math.abs(cameraX) && 
		        actor.posY + actor.bodyHeight > Math.abs(cameraY) &&
		        actor.posX - actor.bodyWidth < Math.abs(cameraX) + screenWidth &&
		        actor.posY < Math.abs(cameraY) + screenHeight) {
		      return true;
		    }
		    return false;
	  }

	  public boolean isSceneryOnScreen(Actor2 item) {
		    if (item == null) return false;
		    if (item.posX + item.frameWidth > Math.abs(cameraX) && 
		        item.posY + item.frameHeight > Math.abs(cameraY) &&
		        item.posX < Math.abs(cameraX) + screenWidth &&
		        item.posY < Math.abs(cameraY) + screenHeight) {
		      return true;
		    }
		    return false;
	  }

	  public boolean isPastScreenCentre(int direction) {
		    int centerX = player.viewX + player.bodyWidth / 2;
		    int centerY = player.viewY + player.bodyHeight / 2;
		    int screenCenterX = screenWidth >> 1;
		    int screenCenterY = screenHeight >> 1;
		    
		    if (direction == 3) {
		      return centerX >= screenCenterX;
		    } else if (direction == 4) {
		      return centerX <= screenCenterX;
		    } else if (direction == 1) {
		      return centerY >= screenCenterY;
		    } else if (direction == 2) {
		      return centerY <= screenCenterY;
		    }
		    return true;
	  }

	  public Actor findActorById(int targetId) {
		    if (targetId < 0) return null;
		    for (int index = 0; index < actorCount; index++) {
		      if (actors[index].index == targetId) {
		        return actors[index];
		      }
		    }
		    return null;
	  }

	  public boolean scrollCamera(int direction, int step) {
	    switch (direction) {
	      case 1: // 上
	        // The camera ranges from 0 down to the screen size minus the map size. The test runs
	        // before the step, so the last step can pass that limit by less than one step. An
	        // unknown direction returns true.
	        if (cameraY > screenHeight - mapRows * tileHeight) {
	          cameraY -= step;
	          return true;
	        }
	        return false;
	      case 2: // 下
	        if (cameraY < 0) {
	          cameraY += step;
	          return true;
	        }
	        return false;
	      case 3: // 左
	        if (cameraX > screenWidth - mapColumns * tileWidth) {
	          // Horizontal scrolling uses double steps, matching the horizontal movement of
	          // actors.
	          cameraX -= step << 1;
	          return true;
	        }
	        return false;
	      case 4: // 右
	        if (cameraX < 0) {
	          cameraX += step << 1;
	          return true;
	        }
	        return false;
	    }
	    return true;
	  }

	  private void steerPlayer(int direction) {
		    // The camera scrolls only when the player's centre has reached the screen's middle on
		    // that side and the map can still scroll. Otherwise the player moves on screen.
		    if (isPastScreenCentre(direction)) {
		      if (scrollCamera(direction, player.stepSize)) {
		        player.applyStep(direction);
		      } else {
		        player.move(direction, 0, 0, screenWidth, screenHeight, player.stepSize);
		      }
		    } else {
		      player.move(direction, 0, 0, screenWidth, screenHeight, player.stepSize);
		    }
		  }

	  public void movePlayerSteps(int stepsX, int stepsY) {
		    player.reset();
		    
		    // The loops count pixels. With stepsX 2, 16-pixel tiles and stepSize 4, there are 32 /
		    // 8 = 4 steps. stepSize must be positive or the loops never end.
		    for (int moveStep = 0; moveStep < (stepsX * tileWidth); moveStep += player.stepSize << 1) {
		      steerPlayer(3);
		    }
		    
		    for (int moveStep = 0; moveStep < (stepsY * tileHeight); moveStep += player.stepSize) {
		      steerPlayer(1);
		    }
	  }
			  
	private void walkPlayerToExit(Actor actor, int targetX, int targetY, int difficultyMode,
							int unusedParam) {
			if (difficultyMode == 1) {
				if (actor.direction == -1) {
					actor.direction = 1;
				}

				// The row is matched first, then the column. Only the actor in slot 0 moves, and
				// only toward a larger column, with two taps for each call. Reaching the target
				// tile loads level 0.
				if (actor.posY / tileHeight > targetY) {
					if (actor.index == 0) {
						if (player.animationId != 1) {
							player.setAnimation(1);
						}
						stepPlayer(1);
					}
				}
				else if (actor.posY / tileHeight < targetY) {
					if (actor.index == 0) {
						if (player.animationId != 1) {
							player.setAnimation(1);
						}
						stepPlayer(2);
					}
				}
				else if (actor.posY / tileHeight == targetY) {
					if (actor.posX / tileWidth < targetX) {
						if (actor.index == 0) {
							if (player.animationId != 2) {
								player.setAnimation(2);
							}
							stepPlayer(4);
							stepPlayer(4);
						}
					}
					else if (actor.posX / tileWidth == targetX) {
						loadLevel(0);
					}
				}
			}
		}
	  
	  public void releaseStage(boolean freePlayer) {
		    if (freePlayer) {
		      player = null;
		    }
		    
		    // Only the first actorCount actors and effectCount effects are cleared, but every
		    // bullet slot is cleared.
		    for (int index = 0; index < actorCount; index++) {
		      actors[index] = null;
		    }
		    
		    for (int index = 0; index < effectCount; index++) {
		      effects[index] = null;
		    }
		    
		    for (int index = 0; index < scenery.length; index++) {
		      scenery[index] = null;
		    }
		    
		    sceneryCount = 0;
		    actorCount = 0;
		    effectCount = 0;
		    dialogText = null;
		    titleImage2 = null;
		    backgroundImage = null;
		    tileSetImage = null;
		    barFrames = null;
		    mapBuffer = null;
		    rowBuffer = null;
		    backgroundImage2 = null;
		    effectImages = null;
		    bulletImages = null;
		    clearCache();
		    cleanMemory();
		    tileFlags = null;
		    collisionMap = null;
		    defaultPack = null;
		    System.gc();
		    endTimer = 0;
		  }
	  
	  public Actor spawnActor(int type, int startFacing, int initialX, int initialY, int visibility, int animation,
	            int dropItem) {
	        // The serial is raised before use, so the first actor created gets id 1.
	        actorSerial++;
	        Actor newActor = new Actor(type, actorSerial);
	        // startFacing 1 faces direction 4 without flipping. Any other value faces direction 3 and
	        // is flipped. Positions are given in tiles: tile (2, 3) with 16-pixel tiles becomes
	        // pixel (32, 48).
	        newActor.setMoveDirection(startFacing == 1 ? 4 : 3);

	        if (startFacing != 1) {
	            newActor.flip(-1);
	        }

	        newActor.posX = initialX * tileWidth;
	        newActor.posY = initialY * tileHeight;
	        newActor.visible = (visibility == 1);
	        newActor.animationId = animation;
	        newActor.dropItemType = dropItem;
	        actors[actorCount] = newActor;
	        actorCount++;
	        return newActor;
	    }
	  
	  public Actor2 spawnScenery(int type, int x, int y) {
		    // scenerySerial is a byte id and wraps from 127 to -128. The slot comes from
		    // sceneryCount, which is a separate counter.
		    scenerySerial++;
		    Actor2 item = new Actor2(type, scenerySerial);
		    item.posX = x;
		    item.posY = y;
		    scenery[sceneryCount] = item;
		    sceneryCount++;
		    return item;
		  }
	  
	  
	  public void showStageName(String stageName) {
			blocked = true;
			frameCounter = 0;
			levelName = stageName;
			ready = false;
			if (titleImage2 != null) {
				titleImage2 = null;
			}
			if (backgroundImage != null) {
				backgroundImage = null;
			}
			System.gc();
			// State 9 handles the level named by stageName. The images are released first so
			// memory can be reclaimed before loading.
			gameState = 9;
		}

    public void startPlay()
    {
        this.ready = true;
        // Drops the old screen's images and runs System.gc() before loading new ones, so both sets
        // are not held at once.
        loadImages = null;
        defaultPack = null;
        System.gc();
        this.blocked = false;
        this.stepCounter = 0;
        frameCounter = 0;
        // Which frames load depends on variables[2].value. Slots that are skipped stay null, and
        // any other state keeps the old portraitImages.
        if (this.variables[2].value == 0)
        {
            this.portraitImages = new Image[4];
            for (int i = 0; i < this.portraitImages.length; i++)
            {
                this.portraitImages[i] = loadImage(new StringBuffer().append("/h_").append(i).append(".png").toString());
            }
        }
        else if (this.variables[2].value == 1)
        {
            this.portraitImages = new Image[8];
            this.portraitImages[0] = loadImage("/h_0.png");
            this.portraitImages[1] = loadImage("/h_1.png");
            this.portraitImages[7] = loadImage("/h_7.png");
        }
        else if (this.variables[2].value == 3)
        {
            this.portraitImages = new Image[4];
            this.portraitImages[0] = loadImage("/h_0.png");
            this.portraitImages[1] = loadImage("/h_1.png");
            this.portraitImages[3] = loadImage("/h_3.png");
        }
        else if (this.variables[2].value == 4)
        {
            this.portraitImages = new Image[4];
            this.portraitImages[0] = loadImage("/h_0.png");
            this.portraitImages[1] = loadImage("/h_1.png");
            this.portraitImages[3] = loadImage("/h_3.png");
        }
        else if (this.variables[2].value == 5)
        {
            this.portraitImages = new Image[9];
            this.portraitImages[0] = loadImage("/h_0.png");
            this.portraitImages[1] = loadImage("/h_1.png");
            this.portraitImages[7] = loadImage("/h_7.png");
            this.portraitImages[8] = loadImage("/h_8.png");
        }
        else if (this.variables[2].value == 7)
        {
            this.portraitImages = new Image[10];
            this.portraitImages[0] = loadImage("/h_0.png");
            this.portraitImages[1] = loadImage("/h_1.png");
            this.portraitImages[7] = loadImage("/h_7.png");
            this.portraitImages[8] = loadImage("/h_8.png");
            this.portraitImages[9] = loadImage("/h_9.png");
        }
        gameState = 6;
    }

    public static void drawImageMirrored(Graphics g, Image sourceImage, int destX, int destY, int anchor)
    {
        // transform 2 mirrors the image horizontally
        g.drawRegion(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), 2, destX, destY, anchor);
    }

    /**
     * Wraps by char, not by word. An empty string gives an empty array.
     */
    private static String[] wrapText(String string, int width, Font font, char separator)
    {
        Vector stringVector;
        boolean bool;
        String[] lines;
        int offset;
        int sublen;
        stringVector = new Vector();
        offset = 0;
        int length = string.length();
        while (offset < length)
        {
            bool = false;
            if (string.charAt(offset) == separator)
            {
                // A separator at the start of a line gives an empty line, so two separators in a
                // row keep a blank line.
                stringVector.addElement("");
                ++offset;
                continue;
            }
            // sublen starts at 1, so every line takes at least one char even when that char is
            // wider than width, and the loop always moves forward.
            for (sublen = 1; offset + sublen < length; ++sublen)
            {
                if (string.charAt(offset + sublen) != separator)
                {
                    // Measures sublen + 1 chars, so the line grows only while the next char still
                    // fits in width.
                    if (font.charsWidth(string.toCharArray(), offset, sublen + 1) <= width)
                    {
                        continue;
                    }
                    String line2 = string.substring(offset, offset + sublen);
                    stringVector.addElement(line2);
                    offset += sublen;
                    bool = true;
                    break;
                }
                String line3 = string.substring(offset, offset + sublen);
                stringVector.addElement(line3);
                // The + 1 skips the separator, so it never shows in a line.
                offset += sublen + 1;
                bool = true;
                break;
            }
            if (bool != true)
            {
                String line4 = string.substring(offset);
                stringVector.addElement(line4);
                break;
            }
        }
        int count = stringVector.size();
        lines = new String[count];
        for (int i = 0; i < count; i++)
        {
            lines[i] = (String) stringVector.elementAt(i);
        }
        return lines;
    }

    private void animateTransition(Graphics g, int type)
    {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draws an 11 by 19 grid of black cells, one every 16 pixels. cellWidth and cellHeight set
        // each cell's size, from 0 up to the full 16.
        for (int i = 0; i < 11; i++)
        {
            for (int j = 0; j < 19; j++)
            {
                g.fillRect(this.gridOffsetX + i * 16, this.gridOffsetY + j * 16, this.cellWidth, this.cellHeight);
            }
        }
        if (type == 0)
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.gridOffsetX >= 0)
                {
                    this.gridOffsetX--;
                }
                if (this.cellWidth < 16)
                {
                    this.cellWidth++;
                }
                if (this.gridOffsetY >= 0)
                {
                    this.gridOffsetY--;
                }
                if (this.cellHeight < 16)
                {
                    this.cellHeight++;
                }
                else
                {
                    insertHighScore();
                    System.out.println("time");
                    releaseStage(true);
                    if (this.enteringName)
                    {
                        this.portraitImages = new Image[1];
                        gameState = 40;
                        return;
                    }
                    reset();
                }
            }
        }
        else if (type == 1)
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.gridOffsetX < 8)
                {
                    this.gridOffsetX++;
                }
                if (this.cellWidth > 0)
                {
                    this.cellWidth--;
                }
                if (this.gridOffsetY < 8)
                {
                    this.gridOffsetY++;
                }
                if (this.cellHeight > 0)
                {
                    this.cellHeight--;
                }
            }
        }
    }

    public static int readInt(byte[] pByteArray)
    {
        // Big-endian. Only the first byte keeps its sign, since its sign bits are shifted out. The
        // others are masked so a negative byte cannot spread ones over the higher bits. For
        // example, {0, 0, 1, (byte) 0xFF} gives 511.
        return pByteArray[0] << 24 | (pByteArray[1] & 0xff) << 16 | (pByteArray[2] & 0xff) << 8 | pByteArray[3] & 0xff;
    }

    public void drawScrollingText(Graphics g, String[] lines, int drawX, int drawY, int w, int h)
    {
        int color = g.getColor();
        g.setColor(14211288);
        if (this.gameState == 3 || this.gameState == 44 || this.gameState == 104)
        {
            g.setClip(drawX, drawY + 42, w, 137);
            // When the block's bottom rises above 30, it restarts at three quarters of the screen
            // height. For example, a height of 320 gives 240.
            if (this.scrollTextY + this.fontHeight * lines.length < 30)
            {
                this.scrollTextY = this.screenHeight / 4 * 3;
            }
            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], 0, drawY + this.scrollTextY + i * this.fontHeight, 0);
            }
        }
        else if (this.gameState == 109)
        {
            g.setClip(drawX, drawY + 42, w, 137);
            // Only state 109 moves the text. The other states draw it at the current offset.
            this.scrollTextY--;
            if (this.scrollTextY + this.fontHeight * lines.length < 30)
            {
                this.scrollTextY = this.screenHeight / 4 * 3;
            }
            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], this.screenWidth >> 1, drawY + this.scrollTextY + i * this.fontHeight, 17);
            }
        }
        // Restores the caller's color. The clip is not restored.
        g.setColor(color);
    }

    public boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Uses strict comparisons, so rectangles that only touch do not count. x1 = 0, w1 = 10 and
        // x2 = 10 gives false.
        return ((x1 < x2 + w2) && (x1 + w1 > x2) && (y1 + h1 > y2) && (y1 < y2 + h2));
    }

    /**
     * Resolves one actor's hits for the current frame, chosen by actor.type. Type 0 tests the
     * player's attack against every other slot. Types 1, 2, 3, 7, 8 and 9 test that actor's attack
     * against the player. Damage comes off health on every frame the boxes overlap. The reaction
     * animation, score, exp and sound are applied only on the frame the reaction starts,
     * because each is guarded by the target not already playing that animation.
     */
    private void checkCollisions(Actor actor)
    {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int centerX = 0;
        int centerY = 0;
        switch(actor.type)
        {
        case 0:
            {
                int hits = 0;
                // The player's current attack is tested against every visible enemy
                for(int slot = 1; slot < actorCount; slot++)
                {
                    // Actors whose health is already zero or below are skipped, so a defeated
                    // target takes no further hits and its defeat handling runs only once. Slot 0
                    // is never tested. actorCount must stay at or below 30, the length of actors,
                    // or the scan throws ArrayIndexOutOfBoundsException.
                    if(isActorOnScreen(actors[slot]) && actors[slot].health > 0 && actors[slot].visible)
                    {
                        // Branch order decides which attack is tested. Animation 5 hits here only
                        // while frameIndex is below 3. Animations 4 and 6 use the last block.
                        // Everything else, including animation 5 from frame 3 on, goes to the
                        // nested checks, where only animations 3, 15, 10, 13 or an active aim can
                        // hit.
                        if(player.animationId == 5 && player.frameIndex < 3)
                        {
                            int attackX = cameraX + player.posX + player.strikeBoxOffsetX;
                            int attackY = cameraY + player.posY + player.strikeBoxOffsetY;
                            int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                            int attackerLine = player.posY + player.bodyHeight;
                            int targetX = cameraX + actors[slot].posX + actors[slot].hurtBoxOffsetX;
                            int targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY;
                            // Type 9 targets have their ground line and box moved 25 pixels down
                            // before the tests. Every attack branch below repeats the same shift.
                            if(actors[slot].type == 9)
                            {
                                targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY + 25;
                            }
                            // Three tests must all pass. First, the ground lines must be within 6
                            // pixels: lines of 120 and 126 pass, 120 and 127 do not. Second, the
                            // target must be on the side the player faces. Third, the two boxes
                            // must overlap. A direction of 0 passes neither facing test, so it
                            // lands no hit.
                            if(Math.abs(attackerLine - targetLine) < 7
                                    && (player.direction < 0 && player.screenX > actors[slot].screenX || player.direction > 0 && player.screenX < actors[slot].screenX)
                                    && intersects(targetX, targetY, actors[slot].hurtBoxWidth, actors[slot].hurtBoxHeight, attackX, attackY, player.strikeBoxWidth, player.strikeBoxHeight))
                            {
                                if(actor.strength - actors[slot].defense < 0)
                                {
                                    // The unsigned shift clears the sign bit, so roll always falls
                                    // in 10..19. A shifted value of 1234567 gives 7 + 10 = 17.
                                    int roll = (random.nextInt() >>> 1) % 10 + 10;
                                }
                                // magicBoostActive doubles this attack's damage to 2 per
                                // overlapping frame. The other attacks ignore it.
                                if(magicBoostActive)
                                {
                                    actors[slot].health -= 2;
                                } else
                                {
                                    actors[slot].health--;
                                }
                                if(player.animationId == 5)
                                {
                                    if(actors[slot].health > 0)
                                    {
                                        // Animation 3 is the reaction while health stays above
                                        // zero, and 4 once it reaches zero or below. The guard
                                        // keeps the animation from restarting, and the score from
                                        // being added again, while the boxes keep overlapping.
                                        if(actors[slot].animationId != 3)
                                        {
                                            actors[slot].setAnimation(3);
                                            comboCount++;
                                            // exp grows only while player.level is 3 or
                                            // less.
                                            if(player.level <= 3)
                                                player.exp++;
                                            focusIndex = actors[slot].index;
                                            // Each new reaction adds 100 to player.score on
                                            // this path and 150 on the other path. The struck
                                            // actor's index becomes focusIndex, so the last target
                                            // hit is the one recorded.
                                            player.score += 100;
                                            if(player.animationId != 6)
                                                playTrack(2);
                                        }
                                    } else
                                    {
                                        if(actors[slot].animationId != 4)
                                        {
                                            actors[slot].setAnimation(4);
                                            if(player.level <= 3)
                                                player.exp++;
                                            focusIndex = actors[slot].index;
                                            player.score += 100;
                                            playTrack(2);
                                            // facingLocked is cleared only when the defeat
                                            // reaction starts.
                                            actors[slot].facingLocked = false;
                                        }
                                        // Defeating a type 7, 8 or 9 target ends the level.
                                        // variables[2] must already hold an Effect here, because
                                        // the array starts as nulls and reading kind from a null
                                        // slot throws NullPointerException.
                                        if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                            finishLevel(variables[2].value, actors[slot].type);
                                    }
                                } else if(actors[slot].health > 0)
                                {
                                    if(actors[slot].animationId != 3)
                                    {
                                        actors[slot].setAnimation(3);
                                        if(player.level <= 3)
                                            player.exp++;
                                        focusIndex = actors[slot].index;
                                        player.score += 150;
                                        playTrack(3);
                                    }
                                } else
                                {
                                    if(actors[slot].animationId != 4)
                                    {
                                        actors[slot].setAnimation(4);
                                        if(player.level <= 3)
                                            player.exp++;
                                        focusIndex = actors[slot].index;
                                        player.score += 150;
                                        actors[slot].facingLocked = false;
                                        playTrack(3);
                                    }
                                    if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                        finishLevel(variables[2].value, actors[slot].type);
                                }
                                int hit = 1;
                                // soundOn2 and isActive are set on every overlapping frame, not
                                // only when a reaction starts.
                                soundOn2 = true;
                                actors[slot].wasHit = true;
                            }
                        } else if(player.animationId != 4 && player.animationId != 6)
                        {
                            if(player.animationId != 3 && player.animationId != 15)
                            {
                                // Animation 10 hits only on frames 3 to 6. Its box starts 30
                                // pixels further left, its two size arguments grow by 60 and 10,
                                // and the ground-line tolerance widens to 16 pixels.
                                if(player.animationId == 10 && player.frameIndex > 2 && player.frameIndex < 7)
                                {
                                    int attackX = (cameraX + player.posX + player.strikeBoxOffsetX) - 30;
                                    int attackY = cameraY + player.posY + player.strikeBoxOffsetY;
                                    int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                    int attackerLine = player.posY + player.bodyHeight;
                                    int targetX = cameraX + actors[slot].posX + actors[slot].hurtBoxOffsetX;
                                    int targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY;
                                    if(actors[slot].type == 9)
                                    {
                                        targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                        targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY + 25;
                                    }
                                    if(Math.abs(attackerLine - targetLine) < 17
                                            && (player.direction < 0 && player.screenX > actors[slot].screenX || player.direction > 0 && player.screenX < actors[slot].screenX)
                                            && intersects(targetX, targetY, actors[slot].hurtBoxWidth, actors[slot].hurtBoxHeight, attackX, attackY, player.strikeBoxWidth + 60, player.strikeBoxHeight + 10))
                                    {
                                        if(actor.strength - actors[slot].defense < 0)
                                        {
                                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                                        }
                                        // This attack takes 4 from health per overlapping frame,
                                        // whatever magicBoostActive holds.
                                        actors[slot].health -= 4;
                                        if(player.animationId == 5)
                                        {
                                            if(actors[slot].health > 0)
                                            {
                                                if(actors[slot].animationId != 3)
                                                {
                                                    actors[slot].setAnimation(3);
                                                    comboCount++;
                                                    if(player.level <= 3)
                                                        player.exp++;
                                                    focusIndex = actors[slot].index;
                                                    player.score += 100;
                                                    if(player.animationId != 6)
                                                        playTrack(2);
                                                }
                                            } else
                                            {
                                                if(actors[slot].animationId != 4)
                                                {
                                                    actors[slot].setAnimation(4);
                                                    if(player.level <= 3)
                                                        player.exp++;
                                                    focusIndex = actors[slot].index;
                                                    player.score += 100;
                                                    playTrack(2);
                                                    actors[slot].facingLocked = false;
                                                }
                                                if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                    finishLevel(variables[2].value, actors[slot].type);
                                            }
                                        } else if(actors[slot].health > 0)
                                        {
                                            if(actors[slot].animationId != 3)
                                            {
                                                actors[slot].setAnimation(3);
                                                if(player.level <= 3)
                                                    player.exp++;
                                                focusIndex = actors[slot].index;
                                                player.score += 150;
                                                playTrack(3);
                                            }
                                        } else
                                        {
                                            if(actors[slot].animationId != 4)
                                            {
                                                actors[slot].setAnimation(4);
                                                if(player.level <= 3)
                                                    player.exp++;
                                                focusIndex = actors[slot].index;
                                                player.score += 150;
                                                actors[slot].facingLocked = false;
                                                playTrack(3);
                                            }
                                            if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                finishLevel(variables[2].value, actors[slot].type);
                                        }
                                        int hit = 1;
                                        soundOn2 = true;
                                        actors[slot].wasHit = true;
                                    }
                                } else if(player.animationId == 13)
                                {
                                    // Animation 13 hits on every frame and has no facing test, so
                                    // targets on either side are struck. It uses the same enlarged
                                    // box as animation 10, a ground-line tolerance of 19 pixels,
                                    // and 8 damage per overlapping frame.
                                    int attackX = (cameraX + player.posX + player.strikeBoxOffsetX) - 30;
                                    int attackY = cameraY + player.posY + player.strikeBoxOffsetY;
                                    int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                    int attackerLine = player.posY + player.bodyHeight;
                                    int targetX = cameraX + actors[slot].posX + actors[slot].hurtBoxOffsetX;
                                    int targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY;
                                    if(actors[slot].type == 9)
                                    {
                                        targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                        targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY + 25;
                                    }
                                    if(Math.abs(attackerLine - targetLine) < 20
                                            && intersects(targetX, targetY, actors[slot].hurtBoxWidth, actors[slot].hurtBoxHeight, attackX, attackY, player.strikeBoxWidth + 60, player.strikeBoxHeight + 10))
                                    {
                                        if(actor.strength - actors[slot].defense < 0)
                                        {
                                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                                        }
                                        actors[slot].health -= 8;
                                        if(player.animationId == 5)
                                        {
                                            if(actors[slot].health > 0)
                                            {
                                                if(actors[slot].animationId != 3)
                                                {
                                                    actors[slot].setAnimation(3);
                                                    comboCount++;
                                                    if(player.level <= 3)
                                                        player.exp++;
                                                    focusIndex = actors[slot].index;
                                                    player.score += 100;
                                                    if(player.animationId != 6)
                                                        playTrack(2);
                                                }
                                            } else
                                            {
                                                if(actors[slot].animationId != 4)
                                                {
                                                    actors[slot].setAnimation(4);
                                                    if(player.level <= 3)
                                                        player.exp++;
                                                    focusIndex = actors[slot].index;
                                                    player.score += 100;
                                                    playTrack(2);
                                                    actors[slot].facingLocked = false;
                                                }
                                                if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                    finishLevel(variables[2].value, actors[slot].type);
                                            }
                                        } else if(actors[slot].health > 0)
                                        {
                                            if(actors[slot].animationId != 3)
                                            {
                                                actors[slot].setAnimation(3);
                                                if(player.level <= 3)
                                                    player.exp++;
                                                focusIndex = actors[slot].index;
                                                player.score += 150;
                                                playTrack(3);
                                            }
                                        } else
                                        {
                                            if(actors[slot].animationId != 4)
                                            {
                                                actors[slot].setAnimation(4);
                                                if(player.level <= 3)
                                                    player.exp++;
                                                focusIndex = actors[slot].index;
                                                player.score += 150;
                                                actors[slot].facingLocked = false;
                                                playTrack(3);
                                            }
                                            if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                finishLevel(variables[2].value, actors[slot].type);
                                        }
                                        int hit = 1;
                                        soundOn2 = true;
                                        actors[slot].wasHit = true;
                                    }
                                } else if(iceSlideActive && iceHitMode == 1)
                                {
                                    // Aimed shot: the hit box sits in front of the aim point
                                    if(player.direction > 0)
                                    {
                                        // Facing right, the box starts 28 + iceTravel past
                                        // iceAnchorX. Facing left, it starts 38 + iceTravel before
                                        // it. With iceAnchorX 100 and iceTravel 12 that gives 140
                                        // or 50. iceAnchorX and iceAnchorY get no camera offset, so
                                        // they must already be in the same camera-adjusted space as
                                        // targetX and targetY.
                                        int attackX = iceAnchorX + 28 + iceTravel;
                                        int attackY = iceAnchorY;
                                        int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                        int attackerLine = player.posY + player.bodyHeight;
                                        int targetX = cameraX + actors[slot].posX + actors[slot].hurtBoxOffsetX;
                                        int targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY;
                                        if(actors[slot].type == 9)
                                        {
                                            targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                            targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY + 25;
                                        }
                                        // Aimed shots use fixed box sizes of 28 and 43 and a
                                        // ground-line tolerance of 9 pixels. There is no facing
                                        // test, because the box is already placed on the facing
                                        // side. Damage is 2 per overlapping frame.
                                        if(Math.abs(attackerLine - targetLine) < 10
                                                && intersects(targetX, targetY, actors[slot].hurtBoxWidth, actors[slot].hurtBoxHeight, attackX, attackY, 28, 43))
                                        {
                                            if(actor.strength - actors[slot].defense < 0)
                                            {
                                                int roll = (random.nextInt() >>> 1) % 10 + 10;
                                            }
                                            actors[slot].health -= 2;
                                            if(player.animationId == 5)
                                            {
                                                if(actors[slot].health > 0)
                                                {
                                                    if(actors[slot].animationId != 3)
                                                    {
                                                        actors[slot].setAnimation(3);
                                                        comboCount++;
                                                        if(player.level <= 3)
                                                            player.exp++;
                                                        focusIndex = actors[slot].index;
                                                        player.score += 100;
                                                        if(player.animationId != 6)
                                                            playTrack(2);
                                                    }
                                                } else
                                                {
                                                    if(actors[slot].animationId != 4)
                                                    {
                                                        actors[slot].setAnimation(4);
                                                        if(player.level <= 3)
                                                            player.exp++;
                                                        focusIndex = actors[slot].index;
                                                        player.score += 100;
                                                        playTrack(2);
                                                        actors[slot].facingLocked = false;
                                                    }
                                                    if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                        finishLevel(variables[2].value, actors[slot].type);
                                                }
                                            } else if(actors[slot].health > 0)
                                            {
                                                if(actors[slot].animationId != 3)
                                                {
                                                    actors[slot].setAnimation(3);
                                                    if(player.level <= 3)
                                                        player.exp++;
                                                    focusIndex = actors[slot].index;
                                                    player.score += 150;
                                                    playTrack(3);
                                                }
                                            } else
                                            {
                                                if(actors[slot].animationId != 4)
                                                {
                                                    actors[slot].setAnimation(4);
                                                    if(player.level <= 3)
                                                        player.exp++;
                                                    focusIndex = actors[slot].index;
                                                    player.score += 150;
                                                    actors[slot].facingLocked = false;
                                                    playTrack(3);
                                                }
                                                if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                    finishLevel(variables[2].value, actors[slot].type);
                                            }
                                            int hit = 1;
                                            soundOn2 = true;
                                            actors[slot].wasHit = true;
                                        }
                                    } else
                                    {
                                        // Any direction that isn't positive, including 0, places
                                        // the aimed box on the left.
                                        int attackX = iceAnchorX - 28 - iceTravel - 10;
                                        int attackY = iceAnchorY;
                                        int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                        int attackerLine = player.posY + player.bodyHeight;
                                        int targetX = cameraX + actors[slot].posX + actors[slot].hurtBoxOffsetX;
                                        int targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY;
                                        if(actors[slot].type == 9)
                                        {
                                            targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                            targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY + 25;
                                        }
                                        if(Math.abs(attackerLine - targetLine) < 10
                                                && intersects(targetX, targetY, actors[slot].hurtBoxWidth, actors[slot].hurtBoxHeight, attackX, attackY, 28, 43))
                                        {
                                            if(actor.strength - actors[slot].defense < 0)
                                            {
                                                int roll = (random.nextInt() >>> 1) % 10 + 10;
                                            }
                                            actors[slot].health -= 2;
                                            if(player.animationId == 5)
                                            {
                                                if(actors[slot].health > 0)
                                                {
                                                    if(actors[slot].animationId != 3)
                                                    {
                                                        actors[slot].setAnimation(3);
                                                        comboCount++;
                                                        if(player.level <= 3)
                                                            player.exp++;
                                                        focusIndex = actors[slot].index;
                                                        player.score += 100;
                                                        if(player.animationId != 6)
                                                            playTrack(2);
                                                    }
                                                } else
                                                {
                                                    if(actors[slot].animationId != 4)
                                                    {
                                                        actors[slot].setAnimation(4);
                                                        if(player.level <= 3)
                                                            player.exp++;
                                                        focusIndex = actors[slot].index;
                                                        player.score += 100;
                                                        playTrack(2);
                                                        actors[slot].facingLocked = false;
                                                    }
                                                    if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                        finishLevel(variables[2].value, actors[slot].type);
                                                }
                                            } else if(actors[slot].health > 0)
                                            {
                                                if(actors[slot].animationId != 3)
                                                {
                                                    actors[slot].setAnimation(3);
                                                    if(player.level <= 3)
                                                        player.exp++;
                                                    focusIndex = actors[slot].index;
                                                    player.score += 150;
                                                    playTrack(3);
                                                }
                                            } else
                                            {
                                                if(actors[slot].animationId != 4)
                                                {
                                                    actors[slot].setAnimation(4);
                                                    if(player.level <= 3)
                                                        player.exp++;
                                                    focusIndex = actors[slot].index;
                                                    player.score += 150;
                                                    actors[slot].facingLocked = false;
                                                    playTrack(3);
                                                }
                                                if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                    finishLevel(variables[2].value, actors[slot].type);
                                            }
                                            int hit = 1;
                                            soundOn2 = true;
                                            actors[slot].wasHit = true;
                                        }
                                    }
                                }
                            } else if(player.frameIndex == 4 || player.frameIndex == 5)
                            {
                                // Reached only for animations 3 and 15, and only on frames 4 and
                                // 5. The box and tolerance match the animation 5 attack.
                                int attackX = cameraX + player.posX + player.strikeBoxOffsetX;
                                int attackY = cameraY + player.posY + player.strikeBoxOffsetY;
                                int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                int attackerLine = player.posY + player.bodyHeight;
                                int targetX = cameraX + actors[slot].posX + actors[slot].hurtBoxOffsetX;
                                int targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY;
                                if(actors[slot].type == 9)
                                {
                                    targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                    targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY + 25;
                                }
                                if(Math.abs(attackerLine - targetLine) < 7
                                        && (player.direction < 0 && player.screenX > actors[slot].screenX || player.direction > 0 && player.screenX < actors[slot].screenX)
                                        && intersects(targetX, targetY, actors[slot].hurtBoxWidth, actors[slot].hurtBoxHeight, attackX, attackY, player.strikeBoxWidth, player.strikeBoxHeight))
                                {
                                    if(actor.strength - actors[slot].defense < 0)
                                    {
                                        int roll = (random.nextInt() >>> 1) % 10 + 10;
                                    }
                                    // Damage is 2 per overlapping frame. This path never sets
                                    // focusIndex or soundOn2 and plays no track.
                                    actors[slot].health -= 2;
                                    if(player.animationId != 3 && player.animationId != 15)
                                    {
                                        if(actors[slot].health > 0)
                                        {
                                            if(actors[slot].animationId != 3)
                                            {
                                                actors[slot].setAnimation(3);
                                                if(player.level <= 3)
                                                    player.exp++;
                                                player.score += 150;
                                            }
                                        } else
                                        {
                                            if(actors[slot].animationId != 3)
                                            {
                                                actors[slot].setAnimation(3);
                                                if(player.level <= 3)
                                                    player.exp++;
                                                player.score += 150;
                                                actors[slot].facingLocked = false;
                                            }
                                            if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                finishLevel(variables[2].value, actors[slot].type);
                                        }
                                    } else if(actors[slot].health > 0)
                                    {
                                        if(actors[slot].animationId != 3)
                                        {
                                            actors[slot].setAnimation(3);
                                            if(player.level <= 3)
                                                player.exp++;
                                            player.score += 100;
                                        }
                                    } else
                                    {
                                        if(actors[slot].animationId != 4)
                                        {
                                            actors[slot].setAnimation(4);
                                            if(player.level <= 3)
                                                player.exp++;
                                            player.score += 100;
                                            actors[slot].facingLocked = false;
                                        }
                                        if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                            finishLevel(variables[2].value, actors[slot].type);
                                    }
                                    int hit = 1;
                                    actors[slot].wasHit = true;
                                }
                            }
                        } else
                        {
                            // Animations 4 and 6 land here. The box starts 15 pixels further left,
                            // its first size argument grows by 30, and damage is 1 per overlapping
                            // frame.
                            int attackX = cameraX + player.posX + player.strikeBoxOffsetX;
                            int attackY = cameraY + player.posY + player.strikeBoxOffsetY;
                            int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                            int attackerLine = player.posY + player.bodyHeight;
                            int targetX = cameraX + actors[slot].posX + actors[slot].hurtBoxOffsetX;
                            int targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY;
                            if(actors[slot].type == 9)
                            {
                                targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                targetY = cameraY + actors[slot].posY + actors[slot].hurtBoxOffsetY + 25;
                            }
                            if(Math.abs(attackerLine - targetLine) < 7
                                    && (player.direction < 0 && player.screenX > actors[slot].screenX || player.direction > 0 && player.screenX < actors[slot].screenX)
                                    && intersects(targetX, targetY, actors[slot].hurtBoxWidth, actors[slot].hurtBoxHeight, attackX - 15, attackY, player.strikeBoxWidth + 30, player.strikeBoxHeight))
                            {
                                if(actor.strength - actors[slot].defense < 0)
                                {
                                    int roll = (random.nextInt() >>> 1) % 10 + 10;
                                }
                                actors[slot].health--;
                                if(player.animationId == 5)
                                {
                                    if(actors[slot].health > 0)
                                    {
                                        if(actors[slot].animationId != 3)
                                        {
                                            actors[slot].setAnimation(3);
                                            comboCount++;
                                            if(player.level <= 3)
                                                player.exp++;
                                            focusIndex = actors[slot].index;
                                            player.score += 100;
                                            if(player.animationId != 6)
                                                playTrack(2);
                                        }
                                    } else
                                    {
                                        if(actors[slot].animationId != 4)
                                        {
                                            actors[slot].setAnimation(4);
                                            if(player.level <= 3)
                                                player.exp++;
                                            focusIndex = actors[slot].index;
                                            player.score += 100;
                                            playTrack(2);
                                            actors[slot].facingLocked = false;
                                        }
                                        if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                            finishLevel(variables[2].value, actors[slot].type);
                                    }
                                } else if(actors[slot].health > 0)
                                {
                                    if(actors[slot].animationId != 3)
                                    {
                                        actors[slot].setAnimation(3);
                                        if(player.level <= 3)
                                            player.exp++;
                                        focusIndex = actors[slot].index;
                                        player.score += 150;
                                        playTrack(3);
                                    }
                                } else
                                {
                                    if(actors[slot].animationId != 4)
                                    {
                                        actors[slot].setAnimation(4);
                                        if(player.level <= 3)
                                            player.exp++;
                                        focusIndex = actors[slot].index;
                                        player.score += 150;
                                        actors[slot].facingLocked = false;
                                        playTrack(3);
                                    }
                                    if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                        finishLevel(variables[2].value, actors[slot].type);
                                }
                                int hit = 1;
                                soundOn2 = true;
                                actors[slot].wasHit = true;
                            }
                        }
                    }
                }
                break;
            }

        case 1:
        case 3:
        case 7:
        case 8:
            // Enemy attacks against the player
            if(actor.visible && isActorOnScreen(actor))
            {
                // Melee hits land only from frame 5 of animation 2 on. The facing test needs a
                // margin of a quarter of bodyWidth. With bodyWidth 40 and screenX 100 facing
                // right, the player's screenX must be above 110.
                if(actor.animationId == 2 && actor.frameIndex >= 5)
                {
                    int attackX = cameraX + actor.posX + actor.strikeBoxOffsetX;
                    int attackY = cameraY + actor.posY + actor.strikeBoxOffsetY;
                    int attackerLine = actor.posY + actor.bodyHeight;
                    int targetLine = player.posY + player.bodyHeight;
                    int targetX = cameraX + player.posX + player.hurtBoxOffsetX;
                    int targetY = cameraY + player.posY + player.hurtBoxOffsetY;
                    if(Math.abs(targetLine - attackerLine) < 7
                            && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 2) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 2) < player.screenX)
                            && intersects(targetX, targetY, player.hurtBoxWidth, player.hurtBoxHeight, attackX, attackY, actor.strikeBoxWidth, actor.strikeBoxHeight)
                            && (player.animationId != 10 && player.animationId != 13))
                    {
                        // The reaction is 11 while the player's health is above zero and 12
                        // otherwise. The guard stops the sound and animation restarting on each
                        // overlapping frame, though health still drops every frame.
                        if(player.health > 0)
                        {
                            if(player.animationId != 11)
                            {
                                playTrack(4);
                                player.wasHit = true;
                                player.setAnimation(11);
                            }
                        } else if(player.animationId != 12)
                        {
                            playTrack(4);
                            player.wasHit = true;
                            player.setAnimation(12);
                        }
                        if(actor.strength - player.defense < 0)
                        {
                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                        }
                        // The player's reaction above is chosen from health before this
                        // decrement. A hit that takes health from 1 to 0 therefore plays 11, not
                        // 12. On enemy targets the decrement comes first, so the lethal hit itself
                        // plays 4.
                        player.health--;
                        int hit = 1;
                    }
                    // Leaving the switch here means an actor in its melee animation never also
                    // runs the bossIceActive box test in the same frame.
                    break;
                }
                // Once bossIceActive is set, these actor types hit through a box placed from
                // bossIceAnchorX, bossIceAnchorY and bossIceTravel, with no camera offset. It
                // mirrors the aimed shot: 28 + bossIceTravel to the right, 38 + bossIceTravel to
                // the left.
                if(bossIceActive)
                {
                    if(actor.direction > 0)
                    {
                        int attackX = bossIceAnchorX + 28 + bossIceTravel;
                        int attackY = bossIceAnchorY;
                        int attackerLine = actor.posY + actor.bodyHeight;
                        int targetLine = player.posY + player.bodyHeight;
                        int targetX = cameraX + player.posX + player.hurtBoxOffsetX;
                        int targetY = cameraY + player.posY + player.hurtBoxOffsetY;
                        if(Math.abs(targetLine - attackerLine) < 7
                                && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 2) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 2) < player.screenX)
                                && intersects(targetX, targetY, player.hurtBoxWidth, player.hurtBoxHeight, attackX, attackY, actor.strikeBoxWidth, actor.strikeBoxHeight))
                        {
                            if(player.health > 0)
                            {
                                if(player.animationId != 11)
                                {
                                    playTrack(4);
                                    player.wasHit = true;
                                    player.setAnimation(11);
                                }
                            } else if(player.animationId != 12)
                            {
                                playTrack(4);
                                player.wasHit = true;
                                player.setAnimation(12);
                            }
                            if(actor.strength - player.defense < 0)
                            {
                                int roll = (random.nextInt() >>> 1) % 10 + 10;
                            }
                            player.health--;
                            int hit = 1;
                        }
                        // The right-facing case leaves the switch here, so the block below runs
                        // only when direction is 0 or negative. With 0 the facing test still
                        // fails.
                        break;
                    }
                    int attackX = bossIceAnchorX - 28 - bossIceTravel - 10;
                    int attackY = bossIceAnchorY;
                    int attackerLine = actor.posY + actor.bodyHeight;
                    int targetLine = player.posY + player.bodyHeight;
                    int targetX = cameraX + player.posX + player.hurtBoxOffsetX;
                    int targetY = cameraY + player.posY + player.hurtBoxOffsetY;
                    if(Math.abs(targetLine - attackerLine) < 7
                            && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 2) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 2) < player.screenX)
                            && intersects(targetX, targetY, player.hurtBoxWidth, player.hurtBoxHeight, attackX, attackY, actor.strikeBoxWidth, actor.strikeBoxHeight))
                    {
                        if(player.health > 0)
                        {
                            if(player.animationId != 11)
                            {
                                playTrack(4);
                                player.wasHit = true;
                                player.setAnimation(11);
                            }
                        } else if(player.animationId != 12)
                        {
                            playTrack(4);
                            player.wasHit = true;
                            player.setAnimation(12);
                        }
                        if(actor.strength - player.defense < 0)
                        {
                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                        }
                        player.health--;
                        int hit = 1;
                    }
                }
            }
            break;

        // Animations 2 to 5 all do damage. The facing margin is half of bodyWidth rather than a
        // quarter, so bodyWidth 40 moves the threshold by 20 pixels.
        case 2:
            {
                int attackX = cameraX + actor.posX + actor.strikeBoxOffsetX;
                int attackY = cameraY + actor.posY + actor.strikeBoxOffsetY;
                int depth = 0;
                if(actor.visible && isActorOnScreen(actor) && (actor.animationId == 2 || actor.animationId == 3 || actor.animationId == 4 || actor.animationId == 5))
                {
                    int attackerLine = actor.posY + actor.bodyHeight;
                    int targetLine = player.posY + player.bodyHeight;
                    int targetX = cameraX + player.posX + player.hurtBoxOffsetX;
                    int targetY = cameraY + player.posY + player.hurtBoxOffsetY;
                    if(Math.abs(targetLine - attackerLine) < 7
                            && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 1) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 1) < player.screenX)
                            && intersects(targetX, targetY, player.hurtBoxWidth, player.hurtBoxHeight, attackX, attackY, actor.strikeBoxWidth, actor.strikeBoxHeight))
                    {
                        // While the player's health is above zero, only animations 2 and 3 start
                        // reaction 13. Hits from animations 4 and 5 still lower health but start
                        // no reaction. Reaction 14 covers zero or below.
                        if(player.health > 0)
                        {
                            if(actor.animationId == 2)
                            {
                                if(player.animationId != 13)
                                {
                                    playTrack(4);
                                    player.wasHit = true;
                                    player.setAnimation(13);
                                }
                            } else if(actor.animationId == 3 && player.animationId != 13)
                            {
                                playTrack(4);
                                player.wasHit = true;
                                player.setAnimation(13);
                            }
                        } else if(player.animationId != 14)
                        {
                            playTrack(4);
                            player.wasHit = true;
                            player.setAnimation(14);
                        }
                        if(actor.strength - player.defense < 0)
                        {
                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                        }
                        player.health--;
                        int hit = 1;
                    }
                }
                break;
            }

        // Type 9 attacks only during animation 1. Its box sits 50 pixels left and 40 down from the
        // usual origin, and its ground line is 30 lower. The ground-line tolerance is 9 pixels and
        // the first size argument grows by 50.
        case 9:
            if(actor.visible && isActorOnScreen(actor) && actor.animationId == 1)
            {
                int attackX = (cameraX + actor.posX + actor.strikeBoxOffsetX) - 50;
                int attackY = cameraY + actor.posY + actor.strikeBoxOffsetY + 40;
                int attackerLine = actor.posY + actor.bodyHeight + 30;
                int targetLine = player.posY + player.bodyHeight;
                int targetX = cameraX + player.posX + player.hurtBoxOffsetX;
                int targetY = cameraY + player.posY + player.hurtBoxOffsetY;
                if(Math.abs(targetLine - attackerLine) < 10
                        && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 2) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 2) < player.screenX)
                        && intersects(targetX, targetY, player.hurtBoxWidth, player.hurtBoxHeight, attackX, attackY, actor.strikeBoxWidth + 50, actor.strikeBoxHeight)
                        && (player.animationId != 10 && player.animationId != 13))
                {
                    if(player.health > 0)
                    {
                        if(player.animationId != 11)
                        {
                            playTrack(4);
                            player.wasHit = true;
                            player.setAnimation(11);
                        }
                    } else if(player.animationId != 12)
                    {
                        playTrack(4);
                        player.wasHit = true;
                        player.setAnimation(12);
                    }
                    if(actor.strength - player.defense < 0)
                    {
                        int roll = (random.nextInt() >>> 1) % 10 + 10;
                    }
                    player.health--;
                    int hit = 1;
                }
            }
            break;

        // Other actor types have no attack handled here.
        default:
            break;
        }
    }

	// Reuses the first free slot, otherwise appends at the end
	public void addObject(Effect2 obj)
	{
		boolean added = false;
		// Only slots below effectCount are searched for a free (null) entry, so slots emptied at
		// the end are reused before the count grows.
		for (int i = 0; i < effectCount; i++)
		{
			if (effects[i] != null)
			{
				continue;
			}
			effects[i] = obj;
			added = true;
			break;
		}

		if (!added)
		{
			// Appending needs effectCount below 20, the length of effects; otherwise this throws
			// ArrayIndexOutOfBoundsException.
			effects[effectCount] = obj;
			effectCount++;
		}
	}

	public void spawnItem(int itemType, Actor actor)
	{
		int x = 0;
		String spriteName = "";
		// Types 16-19 use propImages 0-3, 13-15 use propImages 4-6, and 23 uses frame 7, so propImages needs
		// at least 8 images. Any other type adds nothing.
		switch (itemType)
		{
		default:
			break;
		case 13:

			itemImages = new Image[1];
			itemImages[0] = propImages[4];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 14:

			itemImages = new Image[1];
			itemImages[0] = propImages[5];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 15:

			itemImages = new Image[1];
			itemImages[0] = propImages[6];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 16:

			itemImages = new Image[1];
			itemImages[0] = propImages[0];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 17:

			itemImages = new Image[1];
			itemImages[0] = propImages[1];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 18:

			itemImages = new Image[1];
			itemImages[0] = propImages[2];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 19:

			itemImages = new Image[1];
			itemImages[0] = propImages[3];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 23:

			itemImages = new Image[1];
			itemImages[0] = propImages[7];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;
		}
	}

	public void showPopup(String title, String text, int iconId)
	{
		// The text is wrapped to screenWidth - 45, and the popup starts one screen width off the
		// left edge.
		currentMenu = new MenuItem(effectImages,
				wrapText(text, screenWidth - 45), -screenWidth, screenHeight, 0,
				screenHeight, 0, 0, 20, (byte) 0);
		// An icon is loaded from "/<n>.png" only when n is nonzero.
		if (iconId != 0)
		{
			currentMenu.icon = loadImage("/" + iconId + ".png");
		}
		currentMenu.delay = 0;
		gameState = 8;
		setScriptState(4);
	}

	public void setScriptState(int state)
	{
		scriptState = state;
	}

	public void setGameState(int i)
	{
		gameState = (byte) i;
	}

	// Inserts the current score into the table, shifting lower entries down
	private void insertHighScore()
	{
		// Scans best first and needs a strictly higher score, so a tie stays below the older
		// entry. A score beating none leaves the table unchanged.
		for (int i = 0; i < 5; i++)
			if (scoreValues[i] < score)
			{
				enteringName = true;
				if (i == 0)
				{
					// Shifts run from the bottom up so each entry is copied before being
					// overwritten. The last entry is dropped. Example: 350 against
					// {500,400,300,200,100} gives {500,400,350,300,200} and entryIndex 2.
					scoreValues[4] = scoreValues[3];
					for (int j9 = 0; j9 < 3; j9++)
					{
						highScoreNames[j9][4] = highScoreNames[j9][3];
					}

					scoreValues[3] = scoreValues[2];
					for (int k9 = 0; k9 < 3; k9++)
					{
						highScoreNames[k9][3] = highScoreNames[k9][2];
					}

					scoreValues[2] = scoreValues[1];
					for (int l9 = 0; l9 < 3; l9++)
					{
						highScoreNames[l9][2] = highScoreNames[l9][1];
					}

					scoreValues[1] = scoreValues[0];
					for (int i10 = 0; i10 < 3; i10++)
					{
						highScoreNames[i10][1] = highScoreNames[i10][0];
					}

				}
				else if (i == 1)
				{
					scoreValues[4] = scoreValues[3];
					for (int j10 = 0; j10 < 3; j10++)
					{
						highScoreNames[j10][4] = highScoreNames[j10][3];
					}

					scoreValues[3] = scoreValues[2];
					for (int k10 = 0; k10 < 3; k10++)
					{
						highScoreNames[k10][3] = highScoreNames[k10][2];
					}

					scoreValues[2] = scoreValues[1];
					for (int l10 = 0; l10 < 3; l10++)
					{
						highScoreNames[l10][2] = highScoreNames[l10][1];
					}

				}
				else if (i == 2)
				{
					scoreValues[4] = scoreValues[3];
					for (int i11 = 0; i11 < 3; i11++)
					{
						highScoreNames[i11][4] = highScoreNames[i11][3];
					}

					scoreValues[3] = scoreValues[2];
					for (int j11 = 0; j11 < 3; j11++)
					{
						highScoreNames[j11][3] = highScoreNames[j11][2];
					}

				}
				else if (i == 3)
				{
					scoreValues[4] = scoreValues[3];
					for (int k11 = 0; k11 < 3; k11++)
					{
						highScoreNames[k11][4] = highScoreNames[k11][3];
					}

				}
				// highScoreNames column i still holds the displaced entry's values here.
				scoreValues[i] = score;
				entryIndex = i;
				break;
			}

	}

	// Non-negative random value below range
	public int nextRandom(int range)
	{
		if (animRandom == null) animRandom = new Random();
		// The unsigned shift clears the sign bit, so the remainder is never negative; range must
		// be positive or % throws ArithmeticException.
		int r = animRandom.nextInt() >>> 2;
		return r % range;
	}
	/**
	 * Draws the screen of the current state. Finishing a frame releases the game loop's wait.
	 */
	protected void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(smallFont2);
		switch (gameState) {
		case 1:
		case 101:
			drawCentred(g, splashImage, screenHeight >> 1);
			break;
		case 102:
			g.setColor(0xffffff);
			g.drawString(menuLabels2[1] + "?", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
			break;
		case 5:
			drawCentred(g, titleImage2, screenHeight >> 1);
			if (frameCounter % 10 < 5) {
				drawCentred(g, anyKeyPrompt, screenHeight - 30);
			}
			break;
		case 2:
		case 103:
			drawCentred(g, backgroundImage2, screenHeight >> 1);
			drawCentred(g, menuImages[gameState == 2 ? menuIndex : 2], screenHeight - 40);
			if (gameState == 103) {
				g.setColor(0xffffff);
				g.drawString(menuLabels2[1] + (musicIndex == 1 ? "ON" : "OFF"), screenWidth >> 1, screenHeight - 20, Graphics.HCENTER | Graphics.TOP);
			}
			break;
		case 3:
		case 44:
		case 104:
		case 109:
			drawScrollingText(g, textLines, 0, 0, screenWidth, screenHeight);
			break;
		case 40:
			g.setColor(0xffffff);
			for (int i = 0; i < 5; i++) {
				int y = 40 + i * (fontHeight + 4);
				for (int j = 0; j < 3; j++) {
					int letter = highScoreNames[j][i];
					if (enteringName && i == entryIndex && j == letterIndex) {
						letter = currentLetter;
						g.drawRect(40 + j * 12, y, 11, fontHeight);
					}
					g.drawChar(alphabet[letter], 42 + j * 12, y, 0);
				}
				g.drawString("" + scoreValues[i], screenWidth - 40, y, Graphics.RIGHT | Graphics.TOP);
			}
			break;
		case 9:
		case 42:
		case 105:
			if (loadImages != null) {
				drawCentred(g, loadImages[0], screenHeight >> 1);
			}
			g.setColor(0xffffff);
			g.drawString(gameState == 9 ? levelName : "", screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
			break;
		case 4:
		case 6:
		case 8:
		case 11:
		case 13:
		case 30:
		case 31:
		case 106:
		case 116:
			if (player == null || collisionMap == null) {
				break;
			}
			updateScroll();
			paintBuffer(g);
			for (int i = 0; i < sceneryCount; i++) {
				if (isSceneryOnScreen(scenery[i])) {
					scenery[i].draw(g, cameraX, cameraY);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			for (int i = 0; i < actorCount; i++) {
				actors[i].paint(g, cameraX, cameraY);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			for (int i = 0; i < effectCount; i++) {
				if (effects[i] != null && effects[i].image != null) {
					effects[i].render(g, cameraX, cameraY);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (iceSlideActive) {
				drawIceSlide(g, 1);
			}
			if (bossIceActive) {
				drawBossIce(g);
			}
			drawHud(g);
			drawBars(g);
			g.setColor(0xffffff);
			if (gameState == 31 || gameState == 8) {
				String[] lines = gameState == 31 ? wrapText(dialogTexts[0], screenWidth - 45, smallFont2, '\n')
						: dialogIndex == 0 ? currentMenu.labels : textLines;
				int line = gameState == 31 ? dialogLine : lines.length - textIndex;
				g.drawRect(10, screenHeight - 50, screenWidth - 21, 40);
				if (gameState == 8 && currentMenu.icon != null) {
					g.drawImage(currentMenu.icon, 12, screenHeight - 48, 0);
				}
				for (int i = 0; i < 2 && line + i < lines.length; i++) {
					g.drawString(lines[line + i], 40, screenHeight - 46 + i * fontHeight, 0);
				}
			} else if (gameState == 11) {
				for (int i = 0; i < menuImages.length; i++) {
					drawCentred(g, menuImages[i], 50 + i * 30);
				}
				g.drawRect(30, 40 + menuIndex * 30, screenWidth - 61, 24);
				g.drawString(menuLabels2[1] + (musicIndex == 1 ? "ON" : "OFF"), screenWidth >> 1, 170, Graphics.HCENTER | Graphics.TOP);
			} else if (gameState == 13) {
				animateTransition(g, 0);
			} else if (gameState == 106) {
				drawNumberString(g, "" + player.score, digitImage, 60, screenHeight >> 1, digitImage.getWidth() / 10);
			} else if (gameState == 116) {
				drawBag(g);
			}
			break;
		}
		frameReady = 1;
	}

	private void drawCentred(Graphics g, Image image, int y) {
		if (image != null) {
			g.drawImage(image, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Per-frame upkeep after the state's step: the menu timer, animations, the scrolling texts,
	 * and the ways on from the states whose step has none.
	 */
	public void updateFrame() {
		timer++;
		blinkCounter++;
		if (gameState == 3 || gameState == 44 || gameState == 104) {
			if (downKey) {
				scrollTextY -= 3;
			} else if (upKey) {
				scrollTextY += 3;
			}
		}
		if (gameState == 6 || gameState == 30 || gameState == 4) {
			for (int i = 0; i < actorCount; i++) {
				actors[i].advanceFrame();
			}
		}
		if (hashKey) {
			hashKey = false;
			if (gameState == 6) {
				gameState = 116;
			}
		}
		// A closed popup lets the waiting script go on.
		if (scriptState == 4 && gameState != 8) {
			scriptState = 3;
		}
		if (gameState == 30 && frameCounter > 10) {
			frameDelay = 70;
			gameState = 106;
		}
	}

	/**
	 * Ends the game loop: run() returns once loopRunning is false.
	 */
	public void stopGameLoop() {
		loopRunning = false;
	}

	public void showMessage(String text) {
		dialogText = text;
	}

	/**
	 * Clears what a stage left behind in play: held keys, the aim, the boss ice and the timed bars.
	 */
	public void resetState() {
		upKey = downKey = leftKey = rightKey = specialKey = skillKey = hashKey = attackKey = false;
		jumpKey = jumpLeftKey = jumpRightKey = doubleTapLeft = doubleTapRight = false;
		iceSlideActive = bossIceActive = magicBoostActive = barRightActive = false;
		shakeTimer = -1;
	}

	/**
	 * Puts a collected item in the bag: on the slot that holds its kind, else on the first empty one.
	 */
	public static void addBagItem(int kind) {
		for (int i = 0; i < bagItems.length; i++) {
			if (bagItems[i][1] == 0 || bagItems[i][0] == kind) {
				if (bagItems[i][1] == 0) {
					bagItems[i][0] = (byte) kind;
					bagItemCount++;
				}
				bagItems[i][1]++;
				slotOffsets[i] = i * 20;
				return;
			}
		}
	}

}
