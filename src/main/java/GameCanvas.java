import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	public static boolean gameOver;
	private int[] bonusTimers;
	private byte dir;
	public static boolean soundOn;
	public static Image logoImage2;
	public static Image titleImage;
	public static Image hudImage;
	private Image heroImage;
	private Image frameImage;
	private Image headerImage;
	private Image backgroundImage3;
	private Image[] frameImages;
	private Image buttonImage2;
	private Image bannerImage;
	private Image cursorImage;
	private Image barImage;
	private Image iconImage;
	private byte cursorMode;
	private int blinkTimer;
	private int frameCount;
	private int gemCount2;
	private int cursorPos;
	private int score;
	private int stage;
	private RecordStore recordStore;
	public static int recordId = 0;
	public final char[] alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
			'V', 'W', 'X', 'Y', 'Z' };
	private int[] scoreValues = { 500, 400, 300, 200, 100 };
	private int coins;
	private int currentLetter;
	private int frameCounter2;
	private boolean ended;
	private boolean fading;
	private boolean isVictory;
	public boolean enteringName;
	public int entryIndex;

	private int[][] highScoreData = new int[3][5];
	public static Player[] musicPlayers;
	static private boolean initialized;
	private int animTick2;

	public static Image mapBuffer;
	public static Image logoImage;
	public static Graphics screenGraphics;
	public static Graphics backGraphics;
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
	public static String[] aboutTexts;
	public static final String[][] emptyStringGrid = new String[0][];
	public static final byte[] levelTable = { 0, 1, 3, 8, 9, 8, 13 };

	public static final byte[] indexTable = { 0, 1, 2, 3, 4, 5, 6 };
	public static byte difficulty;

	public static byte gameState;

	public boolean canContinue;
	public boolean downKey;
	public boolean isAttacking;
	public boolean isJumping;
	public boolean blocked;
	public boolean fireKey;
	public boolean busy;
	public boolean actionPressed;
	public static boolean debugMode;

	public boolean isMoving;
	public boolean isFlashing;
	public boolean isShielded;
	public boolean isHidden;
	public boolean vibrateOn;
	public boolean cancelKey;
	public boolean hashKey;

	private byte direction;
	private byte facing;

	private final int[] bodyOffsetX = { 54, 54 };

	private final int[] altKeys = { -4, -4 };

	private final int[] hitboxX = { 52, 52 };

	private final int[] hitboxY = { -3, -3 };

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
	public static int countdown;

	public static ResourcePack currentLevel;
	public static ResourcePack currentScreen;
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

	public static Image arrowImage;

	public static Image buttonImage;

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
	public static byte tileSize = 28;

	public static byte[] packedData;
	public static byte playerSize = 18;
	public static byte moveSpeed = 2;

	public static byte jumpHeight = 10;

	public static byte gravity = 6;

	// 缓存区
	public Image backBuffer;
	// 角色
	public static Actor player;
	public static int maxLevel = 31;
	// 数组元素个数
	public static int actorCount;
	public static int effectCount;
	public static int bulletCount;
	// 数组区
	public static Actor[] actors = new Actor[30];
	public static Bullet[] bullets = new Bullet[20];
	public static Effect[] effects = new Effect[20];
	private byte bulletCount2;
	public static int cameraX;
	public static int cameraY;
	public int mapColumns;
	public int mapRows;
	public int tileWidth;
	public int tileHeight;
	public int speedX;
	public int speedY;

	public static byte musicVolume;
	public static byte maxEntries = 20;
	/**
	 * Sized from maxEntries at class load. Changing maxEntries later does not resize these arrays.
	 */
	public static String[] entryNames = new String[maxEntries];
	public static Image[] entryIcons = new Image[maxEntries];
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
	public static String[] menuLabels;
	/**
	 * Room for five text lines plus 26 px, e.g. a font height of 12 gives 86.
	 */
	public static final int menuHeight = fontHeight * 5 + 26;
	public int endTimer;
	public boolean exitRequested;
	public boolean hasHelp;
	/**
	 * 记录最后按键
	 */
	public int lastKey;
	public int jumpCount;
	public int gemCount;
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
	public CircleMenu currentMenu;
	public static CircleMenu menu;
	public static final byte[][] buttonGroups = {
			{ 0, 1, 2, 5, 6, 7, 10, 13, 14, },
			{ 2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16 } };
	public static final byte[] buttonIndices = { 0, 1, 2, 3, 4, 5, 6, };

	public int fadeLevel = 0;
	public static int frameReady = 0;
	public boolean allowInput = true;
	public boolean allowRepeat = false;
	public int repeatCount;
	public static int pauseCount;
	private static String[] debugLines = new String[100];
	private static int frameSkip;
	private static int lastTick;
	public static CircleEffect[] effects2 = new CircleEffect[4];
	private static int nextVariableSlot;
	private static int queueTail;
	private boolean needsUpdate = true;

	public String[] labelTexts;
	public int[] labelWidths;
	public static String levelName = "";

	public static byte textColumns;
	public static int textIndex;
	public static boolean flashing;
	public static byte errorCode;
	private int animTick3;
	private boolean clearScreenPending;
	public byte comboCount;
	public static byte maxSlots = 8;
	public static byte slotFields = 2;
	public Image cloudImage;
	public byte[][] levelData;
	public byte levelIndex;
	public int[] slotX;
	public boolean bonusActive;
	public int cameraY2;
	public int cursorX;
	public int cursorY;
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

	public Image gemImage;

	public Image iceRight;
	public int leftOffset;
	public int aimOffset;

	public int rightOffset;
	public int rightScroll;
	public int frameCount2;
	public boolean isTraveling;

	public int aimBaseX = 0;

	public int aimBaseY = 0;

	public int attackCooldown = -1;
	public boolean aiming;
	public boolean bossDefeated;

	public int aimMode = 0;
	public int barLeft;
	public int aboutY;
	public boolean barLeftActive;
	public boolean barRightActive;
	public Image barIcon;
	public Image[] frames;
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

	public boolean hasCredits;
	public int bossHp;
	public Image bossImage2;
	public Image bossIcon;
	public int hitOffsetX = 0;
	public int hitOffsetY = 0;

	public int shakeTimer;
	public int flashTimer;
	public int blinkTimer2;
	public int blinkState;
	public Random animRandom;
	public int animFrame;
	public int animTick;
	public int gridWidth = 8;
	public int gridHeight = 8;
	public int cellWidth = 0;
	public int cellHeight = 0;

	/** 动画计时器 */

	private int animTimer;

	public GameCanvas() {

		setFullScreenMode(true);
		if (GameCanvas.smallFont2.charWidth('中') != 0) {
			textColumns = (byte) ((screenWidth - 30)
					/ GameCanvas.smallFont2.charWidth('中'));
		} else {
			// 防止除以0抛出异常。
			textColumns = 12;
		}

		screenWidth = 176;
		screenHeight = 204;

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

		for (int i = 0; i < bullets.length; i++) {
			bullets[i] = null;
		}
		GameCanvas.countdown = 20;

		// Runs before the thread starts, so run() never sees state from before initialisation.
		initState();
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
			if (true) {
				i += 1;
			}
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
		aboutTexts = new String[labelCount];
		readStringPairs("/spr.sps", labelCount, labels, aboutTexts);
	}

	// 读取以 | 分隔的字符串，偶数项存入 out1，奇数项存入 out2
	private void readStringPairs(String rsdPath, int stringCount,
			String[] out1, String[] out2) {
		String mesData = null;
		if (currentLevel != null) {
			mesData = currentLevel.loadString(rsdPath);
		}
		// Falls back to currentScreen when currentLevel is null or returns no text for the path.
		if (mesData == null) {
			mesData = currentScreen.loadString(rsdPath);
		}

		// 分割符 |
		char splitter = '|';

		int elementIndex = 0;
		int segStart = 0;
		int j = 0;
		int capacity = mesData.length();
		while (true) {

			if (j < capacity) {

				if (mesData.charAt(j) != splitter) {
				} else if (true) {
					if (elementIndex % 2 == 0) {
						out1[elementIndex / 2] = new String(mesData.substring(
								segStart, j));
					} else {
						out2[elementIndex / 2] = new String(mesData.substring(
								segStart, j));
					}

					segStart = j + 1;
					elementIndex++;
				}
				if (true) {
					j++;
					continue;
				}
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
}
