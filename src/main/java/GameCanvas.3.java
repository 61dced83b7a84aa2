import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    public static boolean CAN_JUMP;
    private int[] valueBuffer;
    private byte MainScene;
    public static Image slashImage;
    public static Image crossImage;
    public static Image starImage;
    private Image titleImage;
    private Image menuImage;
    private Image[] frameImages;
    private Image equalsImage;
    private Image hitsImage;
    private Image panelImage;
    private Image rightPadImage;
    private Image backImage;
    private byte menuState;
    private int notifyDelay;
    private int menuOffset;
    private int scrollOffset;

    //存储分数
    private RecordStore hs;

    /**
     * Record id that saveHighScores overwrites; set by loadHighScores.
     */
    public static int nRec = 0;
    private int[] scoreValues = {500, 400, 300, 200, 100};
    private boolean finished;
    private boolean paused;
    private boolean locked;

    //得分计数
    private int[][] highScores = new int[3][5];
    private static boolean initPaused;

    // 地图缓冲
    public static Image mapBuffer;
    public static Image rowBuffer;
    public static Graphics mapGraphics;
    public static Graphics rowGraphics;
    public static String[] textLines;
    public static final String[][] EMPTY_TEXTS = new String[0][];
    public static byte gameState;

    // 按键状态
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean gameStart;
    public boolean jumpPressed;
    public boolean attackPressed;
    public static boolean skillPressed;
    public boolean firePressed;

    /**
     * MIDP constants: proportional face, plain style, small size.
     */
    public static final Font smallFont = Font.getFont(64, 0, 8);

    public static int countdown;

    public static PackedResources currentLevel;

    public static PackedResources currentScreen;

    public static int screenWidth, screenHeight;

    public static Image[] hpImages;
    public static Image[] loadingImages;
    public static Image numberImage;
    public static Image numberImage1;
    public static Image sceneImage;
    public static Image overlayImage;

    public static Image[] effectFrames, explodeFrames, coinFrames,
            bulletFrames, animImages, explosionImages, iconFrames;

    public byte bytemap[][];//地形

    public byte tilePassability[][];
    public Image contextImage;

    public static Actor mainRole;
    public static int roleCount;
    /**
     * Fixed capacity of 30; roleCount is the next free index.
     */
    public static Actor[] actors = new Actor[30];
    public static int cameraX;
    public static int cameraY;
    public int columnCount, rowCount, tileWidth, tileHeight, tileAcross, tileDown;

    // 已缓存图片数目
    public static byte volume;

    /**
     * Sizes textImageNames and textImages; clearCache reallocates both with it.
     */
    public static byte maxTextImages/* 最大图片数目 */ = 20;

    public static String textImageNames[] = new String[maxTextImages];

    public static Image[] textImages = new Image[maxTextImages];

    public static int selectedIndex;
    public int dataOffset;
    public String tileSetName;
    public int mapProgress;
    public static int waveIndex;
    public static String[] messageQueue;
    public boolean messageShown;
    public boolean mapLoaded;
    public static DialogScreen dialogScreen;
    public int tileCount;
    public static int lifeCount;
    private static int eventCount;
    public static Effect[] effects = new Effect[4];
    private static int effectCount;
    private static int effectTimer;
    public String[] eventNames;
    public int[] eventIds;
    public static byte effectFrame;
    private int frameCounter;

    // 背包: 格数, 每格字段(类型, 数量)
    public static byte bagSize = 8;
    public static byte bagFields = 2;
    public Image packImage;
    /**
     * A count of 0 means the slot is empty and its icon is not drawn.
     */
    public byte[][] bagItems;
    public byte bagItemCount;
    public int[] slotOffsets;
    public boolean itemUsed;
    public int cursor_x, cursor_y;
    public int blinkTimer;
    public boolean hudVisible;
    public boolean statusVisible;
    public int barTimer;
    public int barLength;
    public int barOffset;
    public int maxBarLength;
    public int targetBarLength;
    public int stageIndex;
    public int energy = 75;
    public boolean buffRefresh;
    public boolean buffActive;
    public int buffLevel = 0;
    public int speedTimer;
    public int guardTimer;
    public boolean speedUp;
    public boolean guarded;
    public Image[] propImages;
    public boolean bagEnabled;
    public boolean bagOpen;
    public int panelX;
    public int panelFrame;
    public int panelY;
    public int panelTimer;
    public Image corImage;
    public boolean corVisible;

    // 保存最高分
    public void saveHighScores() {
        // Record layout: 5 ints of scoreValues, then highScores row by row (3 x 5), 20 ints or 80
        // bytes in all; loadHighScores reads in the same order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i1 = 0; i1 < 5; i1++) {
                out.writeInt(scoreValues[i1]);
                System.out.println(scoreValues[i1]);
            }
            for (int i1 = 0; i1 < 3; i1++) {
                for (int i2 = 0; i2 < 5; i2++) {
                    out.writeInt(highScores[i1][i2]);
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
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                for (int i1 = 0; i1 < 5; i1++) {
                    scoreValues[i1] = in.readInt();
                }
                for (int i1 = 0; i1 < 3; i1++) {
                    for (int i2 = 0; i2 < 5; i2++) {
                        highScores[i1][i2] = in.readInt();
                    }
                }
                in.close();
                bytes.close();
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
    static public void gamePause(int type, int stage) {
        gameState = 30;
        for (int i1 = 1; i1 < roleCount; i1++) {
            if (actors[i1] != null && actors[i1].anim != 4) {
                actors[i1].setAnim(4);
            }
        }
        waveIndex = 0;
        // The countdown restarts at 300 here; initGame starts it at 70.
        countdown = 300;

        // Stage 9 is the only stage that turns CAN_JUMP on; initGame turns it off again.
        if (stage == 9) {
            CAN_JUMP = true;
        }
    }

    /**
     * i selects the start: 0 is a new game that resets the bag and runs start.s, 1 and 2 keep the
     * bag. MainScene becomes i + 1.
     */
    public void initGame(byte i) {
        locked = false;
        paused = false;
        finished = false;
        CAN_JUMP = false;
        countdown = 70;
        notifyDelay = -20;
        selectedIndex = 0;
        scrollOffset = 0;
        menuOffset = 0;

        equalsImage = loadImage("/=.png");
        slashImage = loadImage("/slash.png");
        rightPadImage = loadImage("/rightpad.png");
        crossImage = loadImage("/x.png");
        starImage = loadImage("/star.png");

        frameCounter = 0;

        // These static images survive between games, so they load only on the first call; the
        // images above are reloaded every time.
        if (numberImage == null) {
            numberImage = loadImage("/number.png");
        }

        if (numberImage1 == null) {
            numberImage1 = loadImage("/number1.png");
        }

        if (hitsImage == null) {
            hitsImage = loadImage("/hits.png");
        }

        initPaused = false;
        dialogScreen = null;
        resetState();

        lifeCount = 5;
        effectCount = 0;
        effectTimer = 0;
        effects = new Effect[4];
        effectFrame = 0;

        loadingImages = new Image[1];
        for (int j = 0; j < loadingImages.length; j++) {
            loadingImages[j] = loadImage("/load" + j + ".png");
        }

        showMessage("");
        messageShown = false;
        messageQueue = null;

        // /m.pak is the current pack only while loadSprites runs; it is cleared right after.
        currentLevel = new PackedResources("/m.pak");
        hpImages = new Image[4];
        for (int j = 0; j < hpImages.length; j++) {
            hpImages[j] = loadImage("/hp" + j + ".png");
        }

        buffRefresh = true;
        corVisible = true;
        cursor_x = 46;
        cursor_y = 181;
        blinkTimer = 0;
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
        currentScreen = new PackedResources("/co");

        // The main role is built once and kept across games; each call appends it to actors again.
        if (mainRole == null) {
            mainRole = new Actor(0, 0);
            mainRole.health = 1;
            actors[roleCount++] = mainRole;
            mainRole.loadData();
            mainRole.anim = 0;
        } else {
            actors[roleCount++] = mainRole;
        }
        loadScript(currentScreen, "/var.s");

        // One UpdateLevelEvent per event counted while var.s was loaded.
        for (int j0 = 0; j0 < eventCount; j0++) {
            UpdateLevelEvent();
        }

        if (i == 0) {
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

            loadScript(currentScreen, "/start.s");

            storyLines[0] = "奇怪,村子里今天怎么这么安静.";
        } else if (i == 1) {
            stageIndex = 1;
            loadScript(currentScreen, "/start1.s");
        } else if (i == 2) {
            stageIndex = 2;
            loadScript(currentScreen, "/start2.s");
        }

        MainScene = (byte) (i + 1);

        playTrack(0);

        gameStart = false;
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
    private void UpdateModelCounter1(Graphics graphics, int j, int k, int i1) {
        switch (j) {
            case 13:
                graphics.drawImage(propImages[4], k, i1, 0);
                break;
            case 14:
                graphics.drawImage(propImages[5], k, i1, 0);
                break;
            case 15:
                graphics.drawImage(propImages[6], k, i1, 0);
                break;
            case 16:
                graphics.drawImage(propImages[0], k, i1, 0);
                break;
            case 17:
                graphics.drawImage(propImages[1], k, i1, 0);
                break;
            case 18:
                graphics.drawImage(propImages[2], k, i1, 0);
                break;
            case 19:
                graphics.drawImage(propImages[3], k, i1, 0);
                break;
            case 23:
                graphics.drawImage(propImages[7], k, i1, 0);
                break;
            default:
                break;
        }
    }

    // 绘制背包
    public void UpdateModelCounter(Graphics graphics) {
        graphics.drawImage(packImage, 40, 175, 0);
        // Clipped to the 90 x 30 pack area so icons cannot spill past it; the full screen clip is
        // restored at the end.
        graphics.setClip(40, 175, 90, 30);

        for (int i1 = 0; i1 < bagItems.length; i1++) {
            if (bagItems[i1][1] != 0) {
                // Icons sit at 46 plus the slot offset, the same origin as cursor_x.
                UpdateModelCounter1(graphics, bagItems[i1][0], slotOffsets[i1] + 46, 182);
            }
        }
        // blinkTimer % 5 is 3 or 4 in two of every five ticks, so the box blinks; it is hidden
        // when the bag is empty.
        if ((blinkTimer % 5 > 2) && (bagItemCount > 0)) {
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
    public void keyEvent() {
        // The cursor moves in steps of 20 between 46 and 106, i.e. slots 0 to 3, and only when
        // more than one item is held; clearing the flag makes one press move one slot.
        if ((bagItemCount > 1) && (rightPressed) &&
                (cursor_x < 106)) {
            cursor_x += 20;
            rightPressed = false;
        } else if ((bagItemCount > 1) && (leftPressed) &&
                (cursor_x > 46)) {
            cursor_x -= 20;
            leftPressed = false;
        }

        if (firePressed) {
            // Other key flags are cleared so the use press does not also move or attack.
            skillPressed = false;
            attackPressed = false;
            rightPressed = false;
            leftPressed = false;
            downPressed = false;
            upPressed = false;

            // Each branch zeros the slot count, so only the first pass can apply an item; types
            // 16, 18 and 23 are left as they are.
            for (int i = 0; i < bagItems.length; i++) {
                switch (cursor_x) {
                    case 46:
                        if ((bagItems[0][0] == 13) && (bagItems[0][1] != 0)) {
                            // The bonus adds 50 only while below 100: 60 becomes 110, 100 stays
                            // 100. step_y follows the same rule.
                            if (mainRole.atk < 100) {
                                mainRole.atk += 50;
                            }
                            bagItems[0][1] = 0;
                        } else if ((bagItems[0][0] == 14) && (bagItems[0][1] != 0)) {
                            bagItems[0][1] = 0;
                            speedTimer = 58;
                            speedUp = true;
                        } else if ((bagItems[0][0] == 15) && (bagItems[0][1] != 0)) {
                            bagItems[0][1] = 0;
                            guardTimer = 58;
                            guarded = true;
                        } else if ((bagItems[0][0] == 17) && (bagItems[0][1] != 0)) {
                            buffLevel = 1;
                            buffActive = true;
                            buffRefresh = true;
                            bagItems[0][1] = 0;
                        } else if ((bagItems[0][0] == 19) && (bagItems[0][1] != 0)) {
                            if (mainRole.step_y < 100) {
                                mainRole.step_y += 50;
                            }
                            bagItems[0][1] = 0;
                        }
                        break;
                    case 66:
                        if ((bagItems[1][0] == 13) && (bagItems[1][1] != 0)) {
                            if (mainRole.atk < 100) {
                                mainRole.atk += 50;
                            }
                            bagItems[1][1] = 0;
                        } else if ((bagItems[1][0] == 14) && (bagItems[1][1] != 0)) {
                            bagItems[1][1] = 0;
                            speedTimer = 58;
                            speedUp = true;
                        } else if ((bagItems[1][0] == 15) && (bagItems[1][1] != 0)) {
                            bagItems[1][1] = 0;
                            guardTimer = 58;
                            guarded = true;
                        } else if ((bagItems[1][0] == 17) && (bagItems[1][1] != 0)) {
                            buffLevel = 1;
                            buffActive = true;
                            buffRefresh = true;
                            bagItems[1][1] = 0;
                        } else if ((bagItems[1][0] == 19) && (bagItems[1][1] != 0)) {
                            if (mainRole.step_y < 100) {
                                mainRole.step_y += 50;
                            }
                            bagItems[1][1] = 0;
                        }
                        break;
                    case 86:
                        if ((bagItems[2][0] == 13) && (bagItems[2][1] != 0)) {
                            if (mainRole.atk < 100) {
                                mainRole.atk += 50;
                            }
                            bagItems[2][1] = 0;
                        } else if ((bagItems[2][0] == 14) && (bagItems[2][1] != 0)) {
                            bagItems[2][1] = 0;
                            speedTimer = 58;
                            speedUp = true;
                        } else if ((bagItems[2][0] == 15) && (bagItems[2][1] != 0)) {
                            bagItems[2][1] = 0;
                            guardTimer = 58;
                            guarded = true;
                        } else if ((bagItems[2][0] == 17) && (bagItems[2][1] != 0)) {
                            buffLevel = 1;
                            buffActive = true;
                            buffRefresh = true;
                            bagItems[2][1] = 0;
                        } else if ((bagItems[2][0] == 19) && (bagItems[2][1] != 0)) {
                            if (mainRole.step_y < 100) {
                                mainRole.step_y += 50;
                            }
                            bagItems[2][1] = 0;
                        }
                        break;
                    case 106:
                        if ((bagItems[3][0] == 13) && (bagItems[3][1] != 0)) {
                            if (mainRole.atk < 100) {
                                mainRole.atk += 50;
                            }
                            bagItems[3][1] = 0;
                        } else if ((bagItems[3][0] == 14) && (bagItems[3][1] != 0)) {
                            bagItems[3][1] = 0;
                            speedTimer = 58;
                            speedUp = true;
                        } else if ((bagItems[3][0] == 15) && (bagItems[3][1] != 0)) {
                            bagItems[3][1] = 0;
                            guardTimer = 58;
                            guarded = true;
                        } else if ((bagItems[3][0] == 17) && (bagItems[3][1] != 0)) {
                            buffLevel = 1;
                            buffActive = true;
                            buffRefresh = true;
                            bagItems[3][1] = 0;
                        } else if ((bagItems[3][0] == 19) && (bagItems[3][1] != 0)) {
                            if (mainRole.step_y < 100) {
                                mainRole.step_y += 50;
                            }
                            bagItems[3][1] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Reached whether or not an item was used.
            mainRole.setAnim(7);
            gameState = 6;
            return;
        }
    }

    /**
     * Afterwards roleCount and volume are 0 and both cache arrays are fresh, each maxTextImages
     * long.
     */
    public static void clearCache() {
        for (int i = 0; i < roleCount; i++) {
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

        roleCount = 0;
        textImageNames = null;
        textImages = null;
        // Dropping the old arrays before the collector hint gives their images a chance to be
        // reclaimed before the new arrays are allocated.
        System.gc();
        textImageNames = new String[maxTextImages];
        textImages = new Image[maxTextImages];
        volume = 0;
    }

    // 从缓存取图片, 没有则加载
    public static Image loadCache(PackedResources par1, String imgName) {

        // Names are matched by content among the first volume entries. A miss reuses a free slot
        // if one is found, otherwise appends; at most maxTextImages distinct names fit between
        // clearCache calls.
        int index = -1;
        for (int i = 0; i < volume; i++) {
            if (imgName.compareTo(textImageNames[i]) == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            int j1 = -1;
            for (int i1 = 0; i1 < volume; i1++) {
                if (textImageNames[i1] != "") {
                    continue;
                }
                j1 = i1;
            }

            int k1 = volume;
            if (j1 != -1) {
                k1 = j1;
            }
            textImageNames[k1] = imgName;

            // The pack is used only when it holds the name; otherwise loadImage reads it by path.
            if (par1 != null && par1.indexOf(imgName) >= 0) {
                textImages[k1] = par1.loadImage(imgName);
            } else {
                textImages[k1] = loadImage(imgName);
            }

            if (j1 == -1) {
                volume++;
                return textImages[volume - 1];
            }

            return textImages[k1];
        }

        return textImages[index];
    }

    public void cleanMemory() {
        System.gc();
    }

    public void loadMap2(String levelname) {
        // Both caches are emptied before the new pack replaces currentLevel.
        clearCache();
        clearCache2();
        currentLevel = new PackedResources(levelname);
    }

    // 读取地图数据
    public boolean LoadLevelData(String szMapFilename, String tileSetName) {
        cameraX = 0;
        cameraY = 0;
        mapLoaded = true;
        // Clearing sets roleCount to 0, so the main role re-enters at actors[0]; gamePause relies
        // on that slot.
        clearCache();
        clearCache2();
        System.gc();
        mapProgress = 0;
        selectedIndex = 0;

        if (mainRole == null) {
            mainRole = new Actor(0, 0);
            mainRole.health = 1;
            actors[roleCount++] = mainRole;
            mainRole.loadData();
            mainRole.anim = 0;
        } else {
            actors[roleCount++] = mainRole;
        }
        // dataOffset is the read cursor over the whole map array and must advance in exact file
        // order.
        dataOffset = 0;
        loadImage2(tileSetName);
        byte[] array_mapdata = currentLevel.loadBytes(szMapFilename);//读地图
        // File layout: four header bytes (columns, rows, tile width, tile height), then two bytes
        // per cell, then the event table. Each header byte is signed, so usable values are 1 to
        // 127; a tile size of 0 divides by zero below.
        int k = array_mapdata[dataOffset++];

        columnCount = k;
        rowCount = array_mapdata[dataOffset++];
        tileWidth = array_mapdata[dataOffset++];
        tileHeight = array_mapdata[dataOffset++];

        bytemap = new byte[k][rowCount];
        tilePassability = new byte[k][rowCount];

        // Cells are stored row by row, each as a tile byte followed by its passability byte, while
        // both arrays are indexed [column][row].
        for (int i2 = 0; i2 < rowCount; i2++) {
            for (int i3 = 0; i3 < k; i3++) {
                bytemap[i3][i2] = array_mapdata[dataOffset++];
                tilePassability[i3][i2] = array_mapdata[dataOffset++];
            }
        }

        // 事件: 编号(2字节) + 名称长度 + 名称
        byte byte0 = array_mapdata[dataOffset++];
        eventNames = new String[byte0];
        eventIds = new int[byte0];

        for (int j3 = 0; j3 < byte0; j3++) {
            // Event id is two bytes, high byte first; & binds tighter than |, so only the low byte
            // is masked. Bytes 0x01, 0x2C give 256 + 44 = 300; a high byte of 0x80 or more
            // sign-extends to a negative id.
            int k3 = (array_mapdata[dataOffset++] << 8 | (array_mapdata[dataOffset++]) & 0xff);
            byte i4 = array_mapdata[dataOffset++];

            eventIds[j3] = k3;
            // Names are decoded with the platform default charset; the length is one signed byte,
            // so at most 127 bytes.
            eventNames[j3] = new String(array_mapdata, dataOffset, i4);
            dataOffset += i4;
        }

        Object abyte1 = null;
        this.tileSetName = tileSetName;

        // One column more than fits, to cover a partly shown tile while scrolling: 176 / 16 = 11
        // gives 12. If the screen is narrower than one tile, the quotient 0 is kept.
        if (screenWidth / tileWidth == 0) {
            tileAcross = screenWidth / tileWidth;
        } else {
            tileAcross = screenWidth / tileWidth + 1;
        }

        if (screenHeight / tileHeight == 0) {
            tileDown = screenHeight / tileHeight;
        } else {
            tileDown = screenHeight / tileHeight + 1;
        }

        // Both buffers are created once and reused by later maps. Width is counted in 16-pixel
        // units whatever tileWidth is, e.g. 12 columns give (12 + 1) * 16 = 208 pixels; rowBuffer
        // keeps the tile height of the first map loaded.
        if (mapBuffer == null) {
            mapBuffer = Image.createImage((tileAcross + 1) << 4,
                    (tileDown + 1) << 4);
        }
        if (rowBuffer == null) {
            rowBuffer = Image.createImage((tileAcross + 1) << 4, tileHeight);
        }

        mapGraphics = mapBuffer.getGraphics();
        rowGraphics = rowBuffer.getGraphics();
        // Whole tiles in the sheet only, partial edges dropped: a 100 x 64 sheet with 16-pixel
        // tiles gives 6 * 4 = 24.
        tileCount = (contextImage.getWidth() / tileWidth) * (contextImage.getHeight() / tileHeight);
        return true;
    }
}
