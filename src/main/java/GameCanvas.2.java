import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// ---------------------------------------------------------------------------
// Main game canvas (Canvas subclass).
// Owns the game loop, the script interpreter, the script variables and the
// dialog state.
// ---------------------------------------------------------------------------
public class GameCanvas extends Canvas implements Runnable {
    private int[] intTable;
    private byte state;
    public static boolean frameEventFlag;
    public static Image sharedImage;
    private Image backgroundImage;
    private Image panelImage;
    private Image frameImage;
    private Image iconImage;
    private Image cursorImage;
    private Image barImage;
    private Image loadingImage;
    private int menuIndex;
    private RecordStore recordStore;
    public final char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
            'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private int cursor;
    private int[][] grid = new int[3][5];
    public static Player[] players;
    private static boolean initialized;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    public static String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    public static String[] menuLabels;
    public static String[] infoLines;
    public static final byte[] indexTable = {0, 1, 2, 3, 4, 5, 6};
    public static byte lastState;
    public static byte gameState;
    public boolean active;
    public static boolean loaded;
    public boolean holding;
    private byte animFrame;
    private byte animTick;
    /**
     * 64, 0 and 8 are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font textFont = Font.getFont(64, 0, 8);
    public static final Font dialogFont = Font.getFont(64, 0, 8);
    public static int frameDelay;
    public static PackedResources scriptPack;
    public static PackedResources defaultPack;
    public static int screenWidth;
    public static Random random = new Random();
    public static Image splashImage;
    public static Image titleImage;
    public static Image[] menuImages;
    public static Image overlayImage;
    public byte[][] mapLayers;
    public Image mapImage;
    public static Actor player;
    public static int actorCount;
    public static int effectCount;
    public static Actor[] actors = new Actor[30];
    public static Effect2[] effects = new Effect2[20];
    public static int shakeX;
    public static int shakeY;
    public static int frameCount;
    public int menuCursor = 0;
    public int timer;
    public static int paintCount = 0;
    public boolean running = true;
    public static int scriptState;
    private static String[] scriptLines = new String[100];
    private static int scriptLineCount;
    private static int scriptPos;
    public static Effect[] variables = new Effect[4];
    private static int variableSlot;
    private static int variableCount;
    public static boolean gamePaused;
    public Image hudImage;
    public byte[][] hudData;
    public int[] hudOffsets;
    public int countdown;
    public int selectTicks;
    public Image bossImage;
    public Image portraitImage;
    public int shakeTimer = -1;
    public boolean fastGain;
    public Image dialogBox;
    public Image[] dialogFaces;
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

    public void reset() {
        stopAllTracks();
        frameCount = 0;
        overlayImage = null;
        splashImage = null;
        bossImage = null;
        portraitImage = null;
        leftPortrait = null;
        rightPortrait = null;
        dialogBox = null;
        hudImage = null;
        dialogFaces = null;
        hudData = null;
        hudOffsets = null;
        dialogPortrait = null;
        dialogsSeen = 0;
        dialogCount = 0;
        // Images are released before unloadLevel and the collection, so memory is free before the
        // menu images load.
        unloadLevel();
        System.gc();
        
        menuImages = new Image[6];
        
        for (int i = 0; i < menuImages.length; i++)
            menuImages[i] = loadImage("/menu" + i + ".png");
        // titleImage survives resets and is loaded only once.
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        menuCursor = 0;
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
        String unusedText = "";
        int unusedIndex = 0;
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
        // An unknown name reads as -1, so the right side falls back to a literal. The left side
        // has no such fallback, and an unknown left name compares as -1.
        if (getVariableValue(rightText) == -1)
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
            // The character just before the operator is dropped, so a space is expected there. For
            // "a<1 && b>2" the operator is at 4 and the left text is "a<1". Only the first
            // operator is split, and "&&" is looked for before "||".
            String leftText = expression.substring(0, position - 1).trim();
            String rightText = expression.substring(position + 2, expression.length()).trim();
            if (operator == 0) {
                return ((evaluateCondition(leftText) && evaluateCondition(rightText)) ? true : false);
            }
            return ((evaluateCondition(leftText) || evaluateCondition(rightText)) ? true : false);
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
        // -1 is returned both for a missing name and for a variable holding -1, and callers treat
        // -1 as missing.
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
        String rawArg = getArg(command, index);
        return (variable >= 0) ? getVariableValue(arg) : parseInt(rawArg);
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
                changeLevel(getArg(command, 1));
                break;
            case '1':
                loadScript(scriptPack, getArg(command, 1));
                break;
            case '2':
                loadSavedLevel(getArg(command, 1));
                break;
            case '3':
                loadLevelData(getArg(command, 1), getArg(command, 2));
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
                findActorById(getIntArg(command, 1)).facing = (byte) parseDirection(getArg(command, 2).toLowerCase());
                break;
            case '7':
                reset2();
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
                // The whole text after ':' is searched, target name included, and the first
                // operator in list order wins. For ":hp=hp-3" the '-' at 5 splits it into "hp" and
                // "3".
                for (int i = 0; i < operators.length; i++) {
                    operatorPos = expression.indexOf(operators[i]);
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
                    if (left == -1)
                        left = parseInt(leftText);
                    right = getVariableValue(rightText);
                    if (right == -1)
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
                spawnHitbox(getIntArg(command, 1), getIntArg(command, 2),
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
        int unusedIndex = 0;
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
            // While running is false the loop spins without pausing, painting or stepping the
            // script.
            if (!running)
                continue;
            long startTime = System.currentTimeMillis();
            frameCount++;
            runScriptStep();
            updateScreen();
            System.gc();
            switch (gameState) {
                case 1:
                    splashTicks += 2;
                    // Track loading and splash loading fall on fixed frames 4 and 5, one per
                    // frame. splashTicks grows by 2 per frame, so this splash lasts about 61
                    // frames.
                    if (frameCount == 4) {
                        loadTracks();
                        break;
                    }
                    if (frameCount == 5) {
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
                    if (frameCount > 30) {
                        // variables[2] must already be defined. The values 2, 6 and any value not
                        // listed start no chase.
                        if (variables[2].value == 0) {
                            chasePlayer(player, 42, 7, 1, variables[2].value);
                            break;
                        }
                        if (variables[2].value == 1) {
                            chasePlayer(player, 42, 10, 1, variables[2].value);
                            break;
                        }
                        if (variables[2].value == 3 ||
                                variables[2].value == 4 ||
                                variables[2].value == 8) {
                            chasePlayer(player, 42, 10, 1, variables[2].value);
                            break;
                        }
                        if (variables[2].value == 5) {
                            chasePlayer(player, 53, 10, 1, variables[2].value);
                            break;
                        }
                        if (variables[2].value == 7)
                            chasePlayer(player, 64, 10, 1, variables[2].value);
                    }
                    break;

                case 6:
                case 30:
                    if (!gamePaused) {
                        shakeTimer--;
                        countdown--;
                        // Every 31st frame adds 4, or 8 with fastGain.
                        if ((frameCount % 31) == 0) {
                            if (fastGain) {
                                player.invincible += 8;
                            } else {
                                player.invincible += 4;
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
                            shakeX -= 2;
                            shakeY -= 2;
                        } else if (shakeTimer - 1 >= 0 && (shakeTimer - 1) % 2 == 0) {
                            shakeX += 2;
                            shakeY += 2;
                        }
                        // Only an exp of exactly 100 triggers a level-up.
                        if (player.exp == 100) {
                            player.exp = 0;
                            player.level++;
                        }
                        frameEventFlag = false;
                        for (int i = 0; i < actorCount; i++) {
                            if (actors[i].hidden)
                                continue;
                            checkCollisions(actors[i]);
                            updateActor(actors[i]);
                            // Hit and touch flags last a single frame, cleared right after the
                            // actor is updated.
                            actors[i].hitFlag = false;
                            actors[i].touchFlag = false;
                            // AI runs only on even frames.
                            if (actors[i].aiState > 0 &&
                                    frameCount % 2 == 0) {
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
                        updateHeroAttack();
                        animTick++;
                        // animTick cycles through 0..7, and animFrame returns to 0 at each wrap.
                        if (animTick > 7) {
                            animFrame = 0;
                            animTick = 0;
                        }
                    }
                    break;

                case 9:
                    timer++;
                    break;

                case 31:
                    // The three-page intro plays only while no dialog has been seen. Later dialogs
                    // use the single-page updateTypewriter.
                    if (dialogsSeen == 0) {
                        updateDialog();
                    } else {
                        updateTypewriter();
                    }
                    player.actionTimer = 0;
                    break;
                case 46:
                    timer++;
                    if (timer == 50) {
                        // The extra increment moves timer past 50, so exitGame is reached only
                        // once even if it returns.
                        timer++;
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
                    selectTicks++;
                    handleSlotInput();
                    break;
            }
            updateFrame();
            repaint();
            // Wait until the frame has been painted, then for the frame delay
            while (paintCount == 0)
                Thread.yield();
            paintCount = 0;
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
                    dialogScroll -= dialogFont.getHeight();
                    dialogAdvance = false;
                    break;
                }
                // A page ends once every wrapped line has been advanced past. The text is
                // rewrapped to screenWidth - 45 pixels each frame, and dialogText[0] then takes
                // the next page's text.
                if (dialogLine == splitLines(dialogText[0], screenWidth - 45, dialogFont, '\n').length) {
                    dialogStep = 1;
                    dialogScroll = 0;
                    dialogLine = 0;
                    dialogText[0] = "\u55f7......\u55f7";
                }
                break;

            case 1:
                if (dialogAdvance) {
                    dialogLine++;
                    dialogScroll -= dialogFont.getHeight();
                    dialogAdvance = false;
                    break;
                }
                if (dialogLine == splitLines(dialogText[0], screenWidth - 45, dialogFont, '\n').length) {
                    dialogStep = 2;
                    dialogScroll = 0;
                    dialogLine = 0;
                    dialogText[0] = "\u8fd9\u662f\u4ec0\u4e48\u602a\u7269.";
                }
                break;

            case 2:
                if (dialogAdvance) {
                    dialogLine++;
                    dialogScroll -= dialogFont.getHeight();
                    dialogAdvance = false;
                    break;
                }
                if (dialogLine == splitLines(dialogText[0], screenWidth - 45, dialogFont, '\n').length) {
                    dialogStep = 0;
                    dialogScroll = 0;
                    dialogLine = 0;
                    // Counting this dialog sends later dialogs to updateTypewriter.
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

    public void updateTypewriter() {
        if (dialogAdvance) {
            dialogLine++;
            dialogScroll -= dialogFont.getHeight();
            dialogAdvance = false;
            return;
        }
        if (dialogLine == splitLines(dialogText[0], screenWidth - 45, dialogFont, '\n').length) {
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
            width += textFont.charWidth(text.charAt(i));
            // The width includes the current character, so a line breaks before the first
            // character that would reach maxWidth.
            if (width >= maxWidth || text.charAt(i) == '\n') {
                vector.addElement(new String(text.substring(lineStart, i)));
                lineStart = i;
                if (text.charAt(i) == '\n')
                    lineStart++;
                lineCount++;
                width = 0;
            }
        }
        String[] lines = new String[vector.size()];
        for (index = 0; index < vector.size(); index++)
            lines[index] = (String) vector.elementAt(index);
        return lines;
    }
}
