import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: shared game state, lookup tables, sprite references and the menu and message text table.
public final class GameCanvas extends Canvas implements Runnable {
    static Image bufferImage;
    static int gameState;
    static Graphics bufferGraphics;
    static int previousState;
    static int nextState;
    static int frameCount;
    static int tickCount;
    static int stateTimer;
    static int animTimer;
    static boolean stateChanged;
    /**
     * The value starts at -1, which is not a valid array index, so it has to be checked before it
     * is used as one.
     */
    static int selectedLevel = -1;
    /**
     * There are 10 entries, so valid indices are 0 to 9. Values range from 0 to 5.
     */
    static final int[] levelLimits = {0, 1, 1, 1, 5, 3, 3, 5, 4, 4};
    /**
     * The value starts at -1, which is not a valid index, so check it before indexing with it.
     */
    static int selectedStage = -1;
    static int difficulty;
    /**
     * There are 19 entries, the same count as levelTimeLimits, so an index valid for one is valid
     * for the other: 0 to 18. If entries are added here, that table has to grow with it.
     */
    static final int[] delays = {5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40, 70, 100, 300, 1, 1, 1, 1};
    static int delayIndex;
    /**
     * This table has the same 19 entries as delays. Indices 6 to 14 hold zero, so anything reading
     * a limit from here must handle a zero value.
     */
    static final int[] levelTimeLimits = {120, 100, 80, 150, 150, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 180, 300, 600};
    /**
     * The array holds two ints, indexed 0 and 1.
     */
    static int[] lastPosition = new int[2];
    static int levelCount;
    static int menuIndex = 0;
    /**
     * This table has 18 entries, the same length as colOffsets. Values run 0 to 5.
     */
    static final int[] animFrames = {0, 1, 3, 1, 2, 2, 2, 2, 3, 2, 4, 4, 1, 3, 4, 5, 5, 5};
    /**
     * This table has 18 entries, the same length as animFrames. Values run 0 to 3.
     */
    static final int[] colOffsets = {0, 0, 1, 3, 0, 2, 1, 3, 2, 2, 0, 2, 2, 1, 3, 0, 1, 2};
    static int menuCount;
    /**
     * There are three slots, and all start null.
     */
    static Sprite[] menuSprites = new Sprite[3];
    static int menuOffset;
    static int[][] pathPoints;
    static int[] pathLengths;
    static byte gameMode;
    /**
     * This field is separate from the int difficulty above it. It starts at 1, while difficulty
     * starts at 0.
     */
    static byte difficultyLevel = 1;
    static boolean isPaused;
    /**
     * The value starts true.
     */
    static boolean isRunning = true;
    static int posX;
    static int posY;
    static int velX;
    static int velY;
    static int angle;
    static int power;
    static int chargeTime;
    /**
     * There are 16 bytes, and all start at zero.
     */
    static byte[] levelFlags = new byte[16];
    /**
     * The length must match actionMasks. Changing one length without the other leaves indices that
     * are valid in one array and out of bounds in the other.
     */
    static byte[] actionFlags = new byte[15];
    /**
     * This table runs parallel to actionFlags, and both are 15 long. Entries are bytes, so a new
     * value has to stay within -128 to 127. The largest value now is 100.
     */
    static final byte[] actionMasks = {50, 1, 20, 1, 20, 1, 10, 1, 1, 50, 1, 10, 100, 50, 1};
    static int actionIndex;
    static Sprite backgroundSprite;
    /**
     * The value starts false. It is static, so it keeps its value for as long as the class stays
     * loaded, not per canvas.
     */
    static boolean isLoaded = false;
    static Sprite titleSprite;
    static Sprite cursorSprite;
    static Sprite frameSprite;
    static int pathCount;
    static int[] pathIndex;
    static Entity[] entities;
    static int entityCount;
    static int activeCount;
    static Sprite cannonSprite;
    static Sprite bubbleSprite;
    static Sprite nextBubbleSprite;
    /**
     * Each value is a packed 0xRRGGBB int of the kind Graphics.setColor takes. For example,
     * 16711680 is 0xFF0000 and 65280 is 0x00FF00. There are five entries, so valid indices are 0
     * to 4.
     */
    static final int[] colorPalette = {16711680, 16776960, 255, 65280, 16711935};
    static Sprite holeSprite;
    static Sprite effectSprite;
    static Sprite numberSprite;
    static Sprite fontSprite;
    /**
     * There are 36 slots, and all of them start null until a sprite is assigned.
     */
    static Sprite[] levelSprites = new Sprite[36];
    static Sprite iconSprite;
    static Sprite buttonSprite;
    /**
     * There are seven slots, and each starts at 0L.
     */
    static long[] timestamps = new long[7];
    static int targetX;
    static int targetY;
    static int targetColor;
    /**
     * The value starts at -1, which is outside any index range, so the first comparison against a
     * real index never matches.
     */
    static int lastTarget = -1;
    static Sprite panelSprite;
    static int shotCount;
    static int hitCount;
    static int missCount;
    static boolean isShooting;
    static long startTime;
    static boolean isOver = false;
    /**
     * The value starts at 1, not 0.
     */
    static int lives = 1;
    static int stage;
    static int round;
    static int bonusCount = 0;
    static boolean hasBonus;
    public static byte speakerFlag;
    static int vibrationFlag = 0;
    public static int score = 0;
    public static Image gameSpriteSheet;
    public static Image buttonSpriteSheet;
    public static Sprite arrowSprite;
    public static Sprite starSprite;
    public static Sprite bannerSprite;
    public static Sprite hintSprite;
    public static Sprite loseSprite;
    public static Sprite winSprite;
    public static World world;
    public static int[] scoreTable;
    static Sprite[] allSprites;
    /**
     * The table is 46 rows of 4 bytes, and every byte is zero until it is filled.
     */
    static byte[][] levelDataTable = new byte[46][4];
    static Image cacheImage;
    static Image overlayImage;
    static Graphics cacheGraphics;
    /**
     * The value starts true.
     */
    static boolean needsRepaint = true;
    static long lastFrameTime;
    static long frameDelay;
    public static int totalScore = 0;
    public static int comboCount = 0;
    public static int maxCombo = 0;
    public static int elapsedTime = 0;
    public static int speedBonus = 0;
    public static int levelScore = 0;
    public static int bestScore = 0;
    static int scoreDelta;
    /**
     * There are 225 cells, the same size as backupSaveData, so a whole-array copy between the two
     * fits exactly.
     */
    public static byte[] boardCells = new byte[225];
    /**
     * This is an instance field, unlike the static tables around it, so each canvas gets its own
     * copy. Every entry is a single power of two (for example, 8192 is 1 << 13), so entries can be
     * combined with OR and tested with AND without overlapping. The third row holds 16 twice.
     */
    int[][] bitTable = {{1, 32, 8192, 4096, 64}, {1, 16, 2048, 32, 8192}, {1, 16, 128, 64, 16}};
    static short[] mapData;
    static byte[] cumulativeTable;
    static int[] pathDistances;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    /**
     * There are five timers, so valid indices are 0 to 4.
     */
    static int[] keyTimers = new int[5];
    static int keyCode;
    static int keysPressed;
    static int keysHeld;
    static boolean keyRepeat;
    static int keyRepeatCount;
    /**
     * The value starts as an empty string rather than null.
     */
    static String statusText = "";
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int lineCount;
    static int pageIndex;
    static int pageCount;
    static int dialogType;
    static int dialogResult;
    public static Sprite helpSprite;
    /**
     * The value starts at 9.
     */
    static int visibleCount = 9;
    /**
     * The table is 10 rows of 6 ints, and every value starts at zero.
     */
    static int[][] highScores = new int[10][6];
    public static int cursorIndex = 0;
    static boolean isMusicPlaying;
    static int currentMusic;
    static String messageText;
    static int messageTimer;
    static int messageX;
    static int messageY;
    static int messageIndex;
    /**
     * The size matches boardCells at 225 bytes. If one changes, the other has to change too.
     */
    static byte[] backupSaveData = new byte[225];
    static boolean isSaved;
    /**
     * Text is looked up by position, so the empty strings and the repeated pairs are placeholders
     * that keep every later index where it is. Inserting or deleting any entry shifts all indices
     * after it and breaks every lookup that uses a fixed number.
     */
    public static final String[] menuStr = {"", "", "", "", "", "", "", "", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c",
            "Teaching ", "Liberal model ", "\u041c\u0438\u043d\u0438 \u0418\u0433\u0440\u044b", "1", "2", "3", "4", "5",
            "6", "-", "60 seconds", "60 seconds", "180 seconds", "180 seconds", "300 seconds", "300 seconds",
            "600 seconds", "600 seconds", "Seconds ", "x100", "-", "1 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "1 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "2 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "2 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "3 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "3 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "4 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "4 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "5 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "5 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "6 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "6 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "7 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "7 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "8 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "8 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "9 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "9 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "10 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "10 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "11 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "11 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "12 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "12 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "13 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "13 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "14 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "14 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "15 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "15 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "16 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "16 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "17 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "17 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "18 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "18 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "19 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "19 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "20 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "20 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "21 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "21 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "22 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "22 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "23 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "23 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "24 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "24 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "25 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "25 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "26 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "26 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "27 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "27 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "28 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "28 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "29 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "29 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "30 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "30 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "31 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "31 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "32 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "32 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "33 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "33 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "34 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "34 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "35 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "35 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "36 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "36 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", "   ", "       ", "       ",
            "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432",
            "Zuma Wizard Princess", "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
            "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
            "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
            "\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
            "\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
            "\u0420\u0435\u0436\u0438\u043c \u043f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f",
            "\u0420\u0435\u0436\u0438\u043c \u043f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f",
            "Challenge Mode ", "Challenge Mode ", "Challenges ", "Challenges ", "\u041f\u043e\u043c\u043e\u0449\u044c",
            "\u041f\u043e\u043c\u043e\u0449\u044c", "\u0421\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u044c ",
            "\u0421\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u044c ", "Rules of the game ", "Particular model ",
            "Particular model ", "\u041c\u0438\u043d\u0438 \u0418\u0433\u0440\u044b",
            "\u041c\u0438\u043d\u0438 \u0418\u0433\u0440\u044b", "Liberal model ", "Liberal model ",
            "\u041c\u0430\u043a\u0441. \u043a\u043e\u043c\u0431\u043e",
            "\u041c\u0430\u043a\u0441. \u043a\u043e\u043c\u0431\u043e", "\u0418\u0433\u0440\u0430\u0442\u044c",
            "\u0418\u0433\u0440\u0430\u0442\u044c", "Immediately ", "", "Time-limited model ", "Time-limited model ",
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "Control ", "Control ",
            "\u0414\u043e\u0441\u043a\u0430 \u043f\u043e\u0447\u0435\u0442\u0430",
            "\u0414\u043e\u0441\u043a\u0430 \u043f\u043e\u0447\u0435\u0442\u0430",
            "\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a",
            "\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a", "\u0412\u044b\u0445\u043e\u0434",
            "\u0412\u044b\u0445\u043e\u0434", "Basic control ", "Basic control ", "Advanced", "Advanced",
            "Barrier model ", "Barrier model ", "\u0412\u044b\u0431\u043e\u0440 \u043f\u0440\u0430\u0432\u0438\u043b",
            "\u0412\u044b\u0431\u043e\u0440 \u043f\u0440\u0430\u0432\u0438\u043b", "Special rules ", "Special rules ",
            "\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e",
            "\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e", "Change color ", "Change color ",
            "\u0426\u0432\u0435\u0442", "\u0426\u0432\u0435\u0442", "Base hit ", "Base hit ",
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "Control ", "\u041e\u0447\u043a\u0438",
            "\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a", "Production team ",
            "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442", "Rules ", "\u0412\u044b\u0431\u043e\u0440",
            "\u0421\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u044c ",
            "\u0421\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u044c ", "Menu ", "\u0412\u0440\u0435\u043c\u044f",
            "Attack ", "\u041f\u0430\u0443\u0437\u0430", "Special ", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c",
            "Challenges ", "Training ", "\u041c\u0438\u043d\u0438 \u0418\u0433\u0440\u044b", "Kara OK ",
            "Balancing game ", "Vertical blow ", "Planet Impact ", "Table Tennis ", "Waiting Alone ",
            "\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e", "Change color ", "Change color ", "Base hit ",
            "\u041f\u043b\u044f\u0436", "\u0414\u0436\u0443\u043d\u0433\u043b\u0438", "\u041c\u043e\u0440\u0435",
            "\u041a\u0430\u043d\u044c\u043e\u043d", "\u041b\u0435\u0441",
            "\u041f\u043e\u0431\u0435\u0440\u0435\u0436\u044c\u0435", "", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c",
            "\u0423\u0440\u043e\u0432\u0435\u043d\u044c", "Task ", "Task ",
            "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
            "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "Main Menu ",
            "\u0412 \u0433\u043b\u0430\u0432. \u043c\u0435\u043d\u044e",
            "\u0412 \u0433\u043b\u0430\u0432. \u043c\u0435\u043d\u044e", "\u0417\u0432\u0443\u043a \u0412\u043a\u043b.",
            "\u0417\u0432\u0443\u043a \u0412\u043a\u043b.", "\u0417\u0432\u0443\u043a \u0412\u044b\u043a\u043b.",
            "\u0417\u0432\u0443\u043a \u0412\u044b\u043a\u043b.", "Open Music ", "Open Music ",
            "\u0417\u0432\u0443\u043a \u0412\u044b\u043a\u043b.", "\u0417\u0432\u0443\u043a \u0412\u044b\u043a\u043b.",
            "Open shock ", "Open shock ", "\u0412\u0438\u0431\u0440\u043e \u0412\u044b\u043a\u043b.",
            "\u0412\u0438\u0431\u0440\u043e \u0412\u044b\u043a\u043b.", "", "", "Energy ", "Freeze ",
            "\u041d\u0430\u0437\u0430\u0434", "Cracks ", "Horizon ", "Wire ", "Explosion ", "Frozen bubble ",
            "Bubble rollback ", "Enhanced shells ", "The level of explosion ", "Clean-up track ",
            "Equipped with bombs ", "\u041f\u0440\u043e\u043f\u0443\u0441\u043a", "\u0412\u044b\u0431\u043e\u0440",
            "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434",
            "\u041d\u0430\u0437\u0430\u0434", "\u041d\u0430\u0437\u0430\u0434", "\u0414\u0430", "\u0414\u0430",
            "\u041d\u0435\u0442", "\u041d\u0435\u0442", "Accepted ", "Accepted ", "", "\u041e\u0447\u043a\u0438",
            "\u0412\u0441\u0435\u0433\u043e \u043e\u0447\u043a\u043e\u0432: ", "\u041a\u041e\u041c\u0411\u041e",
            "\u0412\u0440\u0435\u043c\u044f", "\u0414\u043e\u0441\u043a\u0430 \u043f\u043e\u0447\u0435\u0442\u0430",
            "\u041e\u0447\u043a\u0438 \u0437\u0430 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c", "", "",
            "\u0412\u044b\u0445\u043e\u0434?", "\u0412 \u043c\u0435\u043d\u044e?",
            "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?",
            "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0441\u0442\u0430\u0440\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435?",
            "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0438\u0433\u0440\u0443?",
            "\u041f\u0435\u0440\u0435\u0438\u0433\u0440\u0430\u0442\u044c?", "An immediate start? ",
            "\u0421\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u044c: ", "\u0422\u0438\u043f \u0438\u0433\u0440\u044b: ",
            "\u041b\u0435\u0433\u043a\u043e", "\u041b\u0435\u0433\u043a\u043e",
            "\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e",
            "\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e", "\u0421\u043b\u043e\u0436\u043d\u043e",
            "\u0421\u043b\u043e\u0436\u043d\u043e", "", "Congratulations, you have customs clearance of the ",
            "All rights reserved Example Studio ", "Exclusive distribution in China ", "www.studio.example", "", "",
            "\u041f\u0435\u0440\u0435\u0432\u043e\u0434:", "sampletranslator", "\u0434\u043b\u044f site.example", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "In a beautiful island ", ", The open one God ", "Monster secret door. Xu ",
            "Multi-monster appeared from the inside ", "You as a monster hunter ",
            "People should use the powerful Cannon ", "Guns once they have reached interstellar ",
            "Before the window all the beat! ", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "4 \u0438 6: ",
            "\u041f\u0440\u0438\u0446\u0435\u043b\u0438\u0432\u0430\u043d\u0438\u0435", "5:",
            "\u0417\u0430\u043f\u0443\u0441\u043a", "2:",
            "\u0422\u043e\u0447\u043d\u043e\u0435 \u043f\u0440\u0438\u0446\u0435\u043b\u0438\u0432\u0430\u043d\u0438\u0435",
            "\u0417\u0430\u0436\u0430\u0442\u044c 5: ",
            "\u0422\u043e\u0447\u043d\u044b\u0439 \u0432\u044b\u0441\u0442\u0440\u0435\u043b", "8:",
            "\u0421\u043c\u0435\u043d\u0430 \u0446\u0432\u0435\u0442\u0430", "3:", "Use Charge ", "Canada Life ",
            "Add Points ", "\u041f\u043e\u043c\u043e\u0449\u044c", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "Game start ", "", "", "Successful clearance ", "Pass failed ",
            "Welcome to the adventure mode! ", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * The arguments are the MIDP constants FACE_SYSTEM (0), STYLE_PLAIN (0) and SIZE_SMALL (8).
     * The font is created once, when the class is initialized.
     */
    static Font font = Font.getFont(0, 0, 8);
    /**
     * The array starts null, so it must be allocated before any element is read or written.
     */
    static Player[] audioPlayers = null;
    static byte[][] midiData;
    static int currentSfx;
    static int loadProgress;
    /**
     * The value starts at -1, which is not a valid index, so check it before indexing with it.
     */
    static int selectedSlot = -1;
    static byte[] offsetTable;
}
