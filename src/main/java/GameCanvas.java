import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: shared game state, lookup tables, sprite references and the menu and message text table.
public final class GameCanvas extends Canvas implements Runnable {
    static Image bufferImage;
    static int gameState;
    static Graphics bufferGraphics;
    static int previousState;
    static int nextState;
    static int tickCount;
    static int stateTimer;
    static int animTimer;
    static boolean stateChanged;
    static int selectedLevel = -1;
    /**
     * Chain length for each tutorial step, read by buildRoute as levelLimits[tutorialStep]. The
     * count includes the first link pushed before the loop, so step 1 leaves a single link and
     * step 4 builds five.
     */
    static final int[] levelLimits = {0, 1, 1, 1, 5, 3, 3, 5, 4, 4};
    static int selectedStage = -1;
    /**
     * Indexed by levelIndex * 3 + challengeBranch, as is levelTimeLimits.
     */
    static final int[] delays = {5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40, 70, 100, 300, 1, 1, 1, 1};
    static int delayIndex;
    /**
     * Time limits in units of ten play frames, indexed like delays. Case 11 of renderFrame ends
     * the stage once elapsedTicks / 10 passes a positive entry, and a 0 entry means that challenge
     * has no clock. For example, index 15 (levelIndex 5, branch 0) allows 60 units, that is 600
     * frames.
     */
    static final int[] levelTimeLimits = {120, 100, 80, 150, 150, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 180, 300, 600};
    static int[] lastPosition = new int[2];
    static int levelCount;
    static int menuIndex = 0;
    /**
     * Group of the stage a challenge plays, indexed by levelIndex * 3 + challengeBranch;
     * colOffsets at the same index gives stageInGroup. For example, levelIndex 1 with branch 2
     * reads index 5, giving group 2 and stage 2, so menu 17 then sets currentRow to 2 * 6 + 2 =
     * 14.
     */
    static final int[] animFrames = {0, 1, 3, 1, 2, 2, 2, 2, 3, 2, 4, 4, 1, 3, 4, 5, 5, 5};
    static final int[] colOffsets = {0, 0, 1, 3, 0, 2, 1, 3, 2, 2, 0, 2, 2, 1, 3, 0, 1, 2};
    static int menuCount;
    static Sprite[] menuSprites = new Sprite[3];
    static int menuOffset;
    static int[][] pathPoints;
    static int[] pathLengths;
    static byte gameMode;
    static byte difficultyLevel = 1;
    static int posX;
    static int posY;
    static int velX;
    static int velY;
    static int angle;
    static int power;
    static int chargeTime;
    static byte[] levelFlags = new byte[16];
    /**
     * Countdown per effect bit. updateGame decrements each positive entry every frame and calls
     * clearState(1 << i) when it reaches 0. A negative entry (set for bits 0x20 and 0x40) never
     * counts down, so that effect lasts until something else clears it or, for index 6, until a
     * passed link restarts the countdown from actionMasks[6].
     */
    static byte[] actionFlags = new byte[15];
    /**
     * Frames each effect of applyStateMask lasts, copied into actionFlags at the same bit index.
     * For example, bit 0x4 (index 2) lasts 20 frames and bit 0x1000 (index 12) lasts 100; as
     * bytes, entries must stay within 127.
     */
    static final byte[] actionMasks = {50, 1, 20, 1, 20, 1, 10, 1, 1, 50, 1, 10, 100, 50, 1};
    static int actionIndex;
    static Sprite backgroundSprite;
    static boolean isLoaded = false;
    static Sprite titleSprite;
    static Sprite cursorSprite;
    static Sprite frameSprite;
    static int pathCount;
    static int[] pathIndex;
    static int entityCount;
    static int activeCount;
    static Sprite cannonSprite;
    static Sprite bubbleSprite;
    static Sprite nextBubbleSprite;
    /**
     * RGB colours indexed by variant & 7; drawTrail masks them with 0xaaaaaa to get a darker shade
     * for the trail dots.
     */
    static final int[] colorPalette = {16711680, 16776960, 255, 65280, 16711935};
    static Sprite holeSprite;
    static Sprite effectSprite;
    static Sprite numberSprite;
    static Sprite fontSprite;
    static Sprite[] levelSprites = new Sprite[36];
    static Sprite iconSprite;
    static Sprite buttonSprite;
    static long[] timestamps = new long[7];
    static int targetX;
    static int targetY;
    static int targetColor;
    static int lastTarget = -1;
    static Sprite panelSprite;
    static int shotCount;
    static int hitCount;
    static int missCount;
    static boolean isShooting;

    // Timestamp (ms) of when the current stage started.
    static long startTime;
    static boolean isOver = false;
    static int stage;
    static int round;
    static boolean hasBonus;
    public static byte speakerFlag;
    static int vibrationFlag = 0;
    public static int score = 0;
    public static Image gameSpriteSheet;
    public static Image buttonSpriteSheet;
    public static Sprite arrowSprite;
    public static Sprite starSprite;
    public static Sprite winSprite;
    /**
     * One row per rotation slot (46 slots, 2 degrees apart): rotated width, rotated height, and
     * the pivot's x and y inside the rotated image. rotateImageRegion fills a row and
     * buildSpriteTable copies the rows into panel 5's frame data; these bytes wrap once a value
     * passes 127.
     */
    static byte[][] levelDataTable = new byte[46][4];
    static Image cacheImage;
    static Image overlayImage;
    static Graphics cacheGraphics;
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
    
    //Gameplay
    public static byte[] boardCells = new byte[225];
    int[][] bitTable = {{1, 32, 8192, 4096, 64}, {1, 16, 2048, 32, 8192}, {1, 16, 128, 64, 16}};
    static short[] mapData;
    static int[] pathDistances;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int[] keyTimers = new int[5];
    static int keyCode;
    static int keysPressed;
    static boolean keyRepeat;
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
    static int visibleCount = 9;
    static int[][] highScores = new int[10][6];
    static boolean isMusicPlaying;
    static String messageText;
    static int messageTimer;
    static int messageX;
    static int messageY;
    static int messageIndex;
    static byte[] backupSaveData = new byte[225];
    static boolean isSaved;
    /**
     * Text table indexed directly by label ids from the menu data, by drawCommands and by
     * drawLevelNames. Many labels come in pairs, and code picks one by adding 2 × gameRule or 2 ×
     * difficulty to a base id, so entries must keep this order.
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
     * Thirteen players. Slots 0 to 11 hold realized wav effects from loadSound(-1), and slot 12
     * holds the single music player, which is rebuilt from midiData each time the track changes.
     */
    static Player[] audioPlayers = null;
    /**
     * Raw MIDI data of every sound entry from index 12 on, so track t is midiData[t - 12].
     */
    static byte[][] midiData;
    /**
     * Effect that is playing or pending; playSound starts it on the second call with the same
     * track.
     */
    static int currentSfx;
    static int loadProgress;
    static int selectedSlot = -1;
    /**
     * Offset table of the chunk being read: entryCount big-endian ints, each the end offset of its
     * entry measured from the end of the table.
     */
    static byte[] offsetTable;

    // Title image, released once loading is done.
    static Image       titleImage;
    /**
     * Label id of the stage's background image file, read from the level record; renderScene
     * forces 496 for tutorial stages.
     */
    static int         bgImageIndex;
    /**
     * Graphics of the 240 × 294 back buffer created by renderScene(0); the background and track
     * decorations are drawn into it once per stage.
     */
    static Graphics    screenGraphics;

    // Text origin set by the draw commands.
    static int         offsetX;
    static int         cursorX;
    /**
     * Case selector of renderFrame: 0 intro, 1 title, 9 exit, 11 play, 13 lost, 14 won, 19
     * tutorial, 20 clear effects, 21 start popup and 100 menus.
     */
    static int         screenState; 
    /**
     * Screen to restore when the pause menu 18 is left. loadScene(18) from play stores it,
     * handleAction case 0 puts it back, and then this field is set to 100.
     */
    static int         savedState;

    // 1 means hiscores reachable, 2 means helpscreen then hiscores.
    static int         flags;
    static boolean     isPaused;

    // Help page index, or -1.
    static int         tutorialStep = -1;

    // Challenge id currently being played, or -1 for normal mode.
    static int         levelIndex = -1;
    static int         bonusCounter;
    /**
     * Play frames since the challenge started; case 11 counts it up and drawTimer divides it by
     * ten.
     */
    static int         elapsedTicks;
    static int         challengeBranch;

    // Achievement bitmask, 5 bits per branch.
    static int         achievementBits = 0;
    static int         gameRule;
    static Sprite[]    buttons = new Sprite[3];
    static int         stepCounter;
    /**
     * Rows indexed by currentRow, with 6 columns. Columns 0 to 2 keep the best scores[0],
     * scores[4] and scores[6] of normal play, and columns 3 to 5 keep the same values for the
     * flags-2 mode (see saveBestScores).
     */
    static int[][]     bestScores;
    /**
     * Best timed-challenge score per stage, 144 entries laid out as described in case 14 of
     * renderFrame and saved in the progress record.
     */
    static int[]       scoreTable;
    static byte        speedScale = 1;
    static boolean     soundEnabled;
    /**
     * Stage group 0..5. Together with stageInGroup 0..5 it gives currentRow = group * 6 +
     * stageInGroup, which selects the level record, the track and the bestScores row.
     */
    static int         group;
    static int         stageInGroup;
    static int         currentRow;
    static int         timeLimit;
    static int         delay;
    /**
     * Running totals that loadLevelRecord builds from sixteen per-type byte counts; entries 10 to
     * 12 repeat entry 9.
     */
    static byte[]      cumulativeTable = new byte[16];
    /**
     * Colour used by two effects: bit 0x20's sweeper clears links of this variant, and bit 0x2000
     * sets the launcher balls to it.
     */
    static int         colorKey;
    static boolean     bonusActive = false;
    /**
     * Track position in 8.8 fixed point. removeSprite sets it to the last link's pathPos,
     * drawFrame's win walk steps it toward explosionFrames, and initScoreSprite starts the walker
     * there.
     */
    static int         cameraY;

    // Panels loaded for the menu screens.
    static Panel[]     panels;
    static Sprite      loadedBall;
    static Sprite      nextBall;
    static Sprite      bonusFigure;
    static Sprite      popupSprite;
    /**
     * The three queueEvent pools of 25, 6 and 5 slots.
     */
    static Sprite[]    allSprites = new Sprite[36];
    static Sprite      bannerSprite;
    static Sprite      hintSprite;
    /**
     * Per-stage figures: [0] stage score, [1] a count weighted by 50 in endGame, [2] the running
     * total, [3], [4] and [6] statistics shown after a stage, and [5] first the start time in ms,
     * which endGame turns into the seconds played.
     */
    static long[]      scores = new long[7];
    /**
     * Counter drawn in the HUD, capped at 9. A lost stage spends one to retry (case 13); at 0 the
     * game instead returns to menu 11 and restores it to 2. Action 25 links and each 30000-point
     * band add one.
     */
    static int         bonusCount;
    /**
     * Frame counter of drawTransition, -1 while no transition runs. During the title it holds the
     * title image's top y instead.
     */
    static int         scrollOffset;
    /**
     * Frames left of the colour-hiding effect, -1 when off. It starts at 80, and when it drops
     * below 0 updateGame restores each hidden link's savedVariant.
     */
    static int         lastKey = -1;
    /**
     * Aim direction scaled by 1024 (aimDy is the y part, positive upward), so (aimDx * n) >> 10 is
     * the x offset of a point n pixels along the aim.
     */
    static int         aimDx;
    static int         aimScale;
    /**
     * Set when play resumes while fire is still held, so that press does not shoot; it clears once
     * fire is released.
     */
    static boolean     waitFireRelease = false;
    static int         difficulty = 1;
    /**
     * Launcher x in pixels from the level record. startY, despite its name, is the x of the
     * waiting ball, always startX + 37.
     */
    static int         startX;
    static int         startY;
    static int         hintIndex = 0;
    /**
     * Stages cleared in normal play. Every 6 opens one more group (loadScene(3) sets groupsCleared
     * = stagesWon / 6), and the value is saved with the progress.
     */
    static int         stagesWon = 0;
    /**
     * Number of groups open on menu 3. Case 14 ORs in 64 when a group's sixth stage is won;
     * handleAction reads that from menu 29 before loadScene(3) recomputes the value.
     */
    public static int  groupsCleared = 0;
    public static Sprite menuBackground;
    public static Sprite helpSprite;
    public static Sprite gameOverSprite;
    public static Sprite menuButtonD;
    public static Sprite bonusMenu;
    public static Sprite loseSprite;
    
    //Canvas	  
    static Image splashImage;
    static Image cpLogoImage;
    static Graphics canvasGraphics;
    /**
     * run() loops while this is true; case 9 clears it, and the MIDlet is destroyed after the
     * loop.
     */
    static boolean isRunning = true;
    static long frameDeadline;
    /**
     * Frames since the last reset; blinking, sweeps and the win walk use its parity or a modulo of
     * it.
     */
    static long frameCount;

    /**
     * Key flags (see mapKeyToFlag) held during this frame. keysPressedNow and keysReleasedNow
     * collect events between frames, and updateKeys turns them into keysJustPressed and
     * keysReleasedPrev for the frame.
     */
    public static int keysHeld = 0;
    public static int keysPressedNow = 0;
    public static int keysReleasedNow = 0;
    /**
     * Scratch mask in updateKeys: the keys pressed and released between two frames.
     */
    public static int selectedRule = 0;
    public static int keysJustPressed = 0;
    public static int keysReleasedPrev = 0;
    /**
     * Frames since the last new key press, counted up by updateKeys.
     */
    public static int keyRepeatCount = 0;
    
    /**
     * Frames spent on the intro screen: the first logo shows for 20 frames and the second for the
     * next 20.
     */
    static int introTicks;
    /**
     * Three key sequences for advanceCombo. Slot 0 is the index of the next expected entry,
     * starting at 1, and the other slots hold key flags. Row 0, for instance, wants flags 32,
     * 8192, 4096 and 64, which mapKeyToFlag gives for keys 1, 9, 8 and 2.
     */
    int[][] comboStates = {
            { 1, 32, 8192, 4096, 64 },
            { 1, 16, 2048, 32, 8192 },
            { 1, 16, 128, 64, 16 } };

    /**
     * Bitmask of running timed effects, one bit per applyStateMask bit; applyStateMask ORs bits in
     * and clearState takes them out. Bits 0x1, 0x4 and 0x800 exclude each other.
     */
    static int      bubbleRadius;
    /**
     * Gauge target. bonusIndexB is the shown value, which case 11 moves 2 per frame toward the
     * target. removeSprite adds 4 per link, and -1 in both turns the gauge off once it has filled.
     */
    static int      bonusIndexA;
    static int      bonusIndexB;
    /**
     * Par time in seconds from the level record; finishing under it gives a speed bonus of 10
     * points per second left.
     */
    static int      difficultyStep;
    /**
     * Index of the last usable track point, count - 34. A link reaching explosionFrames - 8 loses
     * the stage, and the win walk runs up to this point.
     */
    static int      explosionFrames;
    /**
     * 0 for a normal stage, 1 to 3 for the three bonus layouts of initStage; read from the level
     * record.
     */
    static int      bonusStageKind;
    // Non-zero lets rainbow links (variant 256) spawn; Sprite.spawnRandom reads it.
    static int      wildcardMode;
    /**
     * HUD parts drawHud must redraw: 2 score, 4 header, 8 counter, 16 gauge and 64 menu label. 95
     * sets all of these plus bit 1.
     */
    static int      dirtyFlags;	
    /**
     * Track waiting for playSound. renderFrame calls playSound with it at the start of every frame
     * until the start has been tried and the value returns to -1.
     */
    static int      lastMenuIndex = -1;
    static int      entryCount = 0;
    /**
     * Stream the loaders read from. seekCommon, loadTrack and loadLevelRecord point it at a
     * source, and closeReader closes it.
     */
    static DataInputStream dataStream;
    static DataInputStream extraStream;
    static short[]  shortBuffer;
    public static short[][] shortTable;
    public static short[][][] shortTables;
    public static byte[][] byteTable;
    public static byte[][][] byteTables;
    public static short[] shortValues;
    public static byte[][] byteRows;
    public static int[] intValues;
    public static int[] intTable;
    public static short[] shortEntries;
    public static Sprite cursor;

//MENU-----------------------------------------------------------------
    public static String[] labels;
    public static int menuOption;
    // The current and previous menu ids.
    public static int currentMenu;
    public static int nextMenu = -1;
    /**
     * 24 values shown by draw command 24 on the menus. Entry 0 is the step total of the loading
     * bar, and case 14 fills the stage summary entries.
     */
    public static int[] progressValues;
    public static int menuItemCount;
    static Image cachedImage = null;
    public static final int[] sizeTable = { 0, 8, 8, 8, 12, 12, 12, 12, 8, 8, 8, 7, 7, 7, 9, 10, 12, 4, 9, 1, 1, 1, 1, 18, 7,
            11, 10, 8 };
    
    /**
     * Loads a GameFlow sheet from the resource whose file name is labels[index]; the leading slash
     * makes the path start at the jar root.
     */
    public static final GameFlow loadResource(int index) {
        GameFlow flow;
        (flow = new GameFlow()).loadFromResource("/" + labels[index]);
        return flow;
    }
	
    /**
     * Returns sin (axis 0) or cos (axis 1) of angle degrees, scaled by 1024, from Sprite.sinTable,
     * which holds one entry per 2 degrees. The angle is folded into 0..90 with a sign; only one
     * wrap is done each way, so angle must lie within -360..720. For example, axis 0 at 210
     * becomes 30 with sign -1 and gives -sinTable[15], and axis 1 at 120 folds to 60 with sign -1
     * and reads sin 30, so cos 120 comes out negative.
     */
    public static final int fixedTrig(int axis, int angle) {
        int flip = 1;
        if(angle < 0) angle += 360;
        if(angle > 360) angle -= 360;
        if(angle >= 180) { angle -= 180; flip = -1; }
        if(angle > 90) { angle = 180 - angle; flip *= axis == 1? -1 : 1;  }
        angle = axis == 1? 90 - angle : angle;
        return flip * Sprite.sinTable[(angle + 1) / 2];
    }
	
    /**
     * Rotates (x, y) by angle degrees about the origin in 10-bit fixed point and writes the
     * result, shifted down, into out[0] and out[1].
     */
    static final void rotatePoint(int x, int y, int[] out, int angle) {
        out[0] = (x * fixedTrig(1, angle) - y * fixedTrig(0, angle)) >> 10;
        out[1] = (x * fixedTrig(0, angle) + y * fixedTrig(1, angle)) >> 10;
    }
	
    /**
     * Replaces bounds {minX, minY, maxX, maxY} with the axis-aligned box around the four rotated
     * corners; angle 0 leaves it unchanged.
     */
    static final void rotateBounds(int[] bounds, int angle) {
        if(angle == 0) return;
        int[][] corners = new int[4][2];
        rotatePoint(bounds[0], bounds[1], corners[0], angle);
        rotatePoint(bounds[2], bounds[1], corners[1], angle);
        rotatePoint(bounds[0], bounds[3], corners[2], angle);
        rotatePoint(bounds[2], bounds[3], corners[3], angle);
        bounds[0] = corners[0][0];
        bounds[2] = corners[0][0];
        bounds[1] = corners[0][1];
        bounds[3] = corners[0][1];
        for(int i = 1; i < 4; ++i) {
            if(bounds[0] > corners[i][0]) bounds[0] = corners[i][0];
            if(bounds[2] < corners[i][0]) bounds[2] = corners[i][0];
            if(bounds[1] > corners[i][1]) bounds[1] = corners[i][1];
            if(bounds[3] < corners[i][1]) bounds[3] = corners[i][1];
        }
    }
		
    /**
     * Builds the rotated copy of an ARGB image for a slot, turned by slot * 2 degrees, and records
     * its size and the rotated pivot (x, y) in levelDataTable[slot]. Each destination pixel is
     * mapped back by the inverse rotation (360 - angle) and copied when it lands inside the
     * source; the others stay 0, which is fully transparent. For example, slot 10 turns the image
     * by 20 degrees.
     */
    static final int[] rotateImageRegion(int[] pixels, int width, int height, int x, int y, int slot) {
        int[] bounds = new int[] { 0, 0, width - 1, height - 1 };
        int angle = slot * 2;
        rotateBounds(bounds, angle);
        levelDataTable[slot][0] = (byte)(bounds[2] - bounds[0] + 1);
        levelDataTable[slot][1] = (byte)(bounds[3] - bounds[1] + 1);
        int[] pivot = new int[2];
        rotatePoint(x, y, pivot, angle);
        levelDataTable[slot][2] = (byte)(pivot[0] - bounds[0]);
        levelDataTable[slot][3] = (byte)(pivot[1] - bounds[1]);
        // The output buffer is sized from the stored bytes, so it matches what buildSpriteTable
        // later reports as the frame size.
        int[] result = new int[levelDataTable[slot][0] * levelDataTable[slot][1]];
        int cosA = fixedTrig(1, 360 - angle);
        int sinA = fixedTrig(0, 360 - angle);
        for(int py = bounds[1]; py <= bounds[3]; ++py) {
            for(int px = bounds[0]; px <= bounds[2]; ++px) {
                int srcX;
                int srcY;
                // Destination coordinates are relative to the rotated origin, so px and py can be
                // negative; the result index subtracts bounds[0] and bounds[1] to compensate.
                if((srcX = (px * cosA - py * sinA) >> 10) >= 0 && srcX < width && (srcY = (px * sinA + py * cosA) >> 10) >= 0 && srcY < height) {
                    result[(py - bounds[1]) * levelDataTable[slot][0] + (px - bounds[0])] = pixels[srcY * width + srcX];
                }
            }
        }
        return result;
    } 
	
    /**
     * Fills panel 5's frame table from levelDataTable. Frame i draws slot 45 - i, offset by the
     * negated pivot of that slot, and frameSizes holds width and height pairs, 46 × 2 = 92 bytes.
     * It must run after all 46 rows exist and panel 5's images are loaded, which is advanceLoad
     * step 12.
     */
    static final void buildSpriteTable() {
        panels[5].imageSheet.frameSizes = new byte[92];
        for(int i = 0; i < 46; ++i) {
            int mirrored;
            panels[5].frameParts[i][0] = (short)(mirrored = 46 - i - 1);
            panels[5].frameParts[i][2] = (short)(byte)(-levelDataTable[mirrored][2]);
            panels[5].frameParts[i][3] = (short)(byte)(-levelDataTable[mirrored][3]);
            panels[5].imageSheet.frameSizes[i * 2] = levelDataTable[i][0];
            panels[5].imageSheet.frameSizes[i * 2 + 1] = levelDataTable[i][1];
        }
    }
    
    /**
     * Loads the two intro logo images; a failed load is printed and leaves that image null.
     * screenState 0 starts the intro in renderFrame.
     */
    public GameCanvas() {
        try {
            splashImage = Image.createImage("/cp_logo_0.gli");
            cpLogoImage = Image.createImage("/cp_128x128.gli");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		screenState = 0;
    }

    /**
     * Each repaint first folds the key events of the last frame into the key masks, then draws and
     * updates one frame. An exception is printed and the loop goes on.
     */
    protected final void paint(Graphics graphics) {
        try {
            canvasGraphics = graphics;
            updateKeys();
            renderFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Game loop: asks for a repaint, waits for it with serviceRepaints, then yields until 100 ms
     * after the frame began. The game therefore runs at most ten frames a second, and a slow frame
     * is not made up.
     */
    public final void run() {
        setFullScreenMode(true);
        while (isRunning) {
            frameDeadline = System.currentTimeMillis() + 100L;
            this.repaint();
            this.serviceRepaints();

            do {
                Thread.yield();
            } while (System.currentTimeMillis() < frameDeadline);

            ++frameCount;
        }
        // Reached only after case 9 clears isRunning.
        cMidlet.instance.destroyApp(true);
    }
  
	final void updateKeys() {		
        // keys pressed and released within the same frame stay held until the next frame
        selectedRule = keysPressedNow & keysReleasedNow;
        // Pressed keys become held and released keys stop being held. A key that was both pressed
        // and released since the last frame stays held for this frame.
        keysHeld |= keysPressedNow;
        keysHeld &= ~keysReleasedNow;
        keysHeld |= selectedRule;
        keysJustPressed = keysPressedNow;
        keysReleasedPrev = keysReleasedNow;
        keysPressedNow = 0;
        // Such a key's release is queued for the next frame. A quick tap of flag 8, for example,
        // reads as held and just pressed now, and as released one frame later.
        keysReleasedNow = selectedRule;
        // keyRepeatCount restarts at 1 on a frame with a new press and then counts the frames
        // after it.
        if(keysJustPressed != 0) keyRepeatCount = 0;
        keyRepeatCount++;
	}
	
	/**
	 * Keeps only the key flags in mask across all masks, so a screen can shut out the other keys
	 * for this frame; clearKeys(0) drops every key, as showNotify does. For example,
	 * clearKeys(1032) in updateTutorial leaves only flags 8 and 1024.
	 */
	static final void clearKeys(int mask) {
        keysHeld &= mask;
        keysPressedNow &= mask;
        keysReleasedNow &= mask;
        keysJustPressed &= mask;
        keysReleasedPrev &= mask;
	}
	
	/**
	 * Key events arrive on the UI thread and are only ORed in here; updateKeys consumes them at
	 * the next paint.
	 */
	protected final void keyPressed(int keyCode) {
		keysPressedNow |= mapKeyToFlag(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keysReleasedNow |= mapKeyToFlag(keyCode);
    }
    
    static final boolean isKeyHeld(int mask) {
        if((keysHeld & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean isKeyPressed(int mask) {
        if((keysJustPressed & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True on the first frame after a release event for a key in mask, because updateKeys copies
     * the release mask as it consumes it.
     */
    static final boolean isKeyReleased(int mask) {
        if((keysReleasedPrev & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean anyKeyPressed() {
        if(keysJustPressed != 0) {
            return true;
        } else {
            return false;
        }
    }
	
    /**
     * Directions, soft keys and the centre key accept both a negative and a positive code. Digits
     * use KEY_NUM0 to KEY_NUM9, with KEY_POUND and KEY_STAR. Unlisted codes give 0 and change
     * nothing. Masks tested elsewhere combine flags, e.g. 524800 is 524288 | 512.
     */
    private static int mapKeyToFlag(int keyCode) {
       
    	int flag = 0;
        // The positive codes are Canvas.UP (1), DOWN (6), LEFT (2), RIGHT (5) and FIRE (8... not
        // listed), giving flags 1 up, 2 down, 4 left and 8 right; the negative device codes map to
        // the same flags. Flag 512 comes from both -5 and KEY_NUM5, so fire tests such as 524800
        // also accept flag 524288 from code 20 or -20.
        switch(keyCode) {
        case -1:
        case 1:
            flag = 1;
            break;
        case -2:
        case 6:
            flag = 2;
            break;
        case -3:
        case 2:
            flag = 4;
            break;
        case -4:
        case 5:
            flag = 8;
            break;
        case KEY_NUM0:
            flag = 16;
            break;
        case KEY_NUM1:
            flag = 32;
            break;
        case KEY_NUM2:
            flag = 64;
            break;
        case -20:
        case 20:
            flag = 524288;
            break;
        case -7:
        case 22:
            flag = 65536;
            break;
        case -6:
        case 21:
            flag = 131072;
            break;
            
        case KEY_POUND:	
            flag = 32768;
            break;
        case KEY_STAR:
			flag = 16384;		
			break;
		
        case -5:
        case KEY_NUM5:
            flag = 512;
            break;
        case KEY_NUM3:
            flag = 128;
            break;
        case KEY_NUM4:
            flag = 256;
            break;
        case KEY_NUM6:
            flag = 1024;
            break;
        case KEY_NUM7:
            flag = 2048;
            break;
        case KEY_NUM8:
            flag = 4096;
            break;
        case KEY_NUM9:
            flag = 8192;
		}

        return flag;
    }
    			
    /**
     * Draws and updates one frame. A pending sound is retried first, then screenState picks the
     * screen. Several cases move to another state by setting screenState or calling loadScene,
     * which takes effect on the next frame.
     */
    final void renderFrame() {
    	
        if(lastMenuIndex > -1) {
            playSound(lastMenuIndex);
        }
        // Each case paints its screen and may set screenState for the next frame.
        switch(screenState) {
        case 0:
            canvasGraphics.setClip(0, 0, SC_WIDTH, SC_HEIGHT);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, SC_WIDTH, SC_HEIGHT);
            
            // introTicks counts frames: 0 to 19 show the first logo, 20 to 39 the second, and
            // frame 40 loads the base data once and moves to the title.
            if(introTicks < 20) {
                canvasGraphics.drawImage(splashImage, 120, 160, Graphics.VCENTER|Graphics.HCENTER);
            } else if(introTicks < 40) {
                canvasGraphics.drawImage(cpLogoImage, 120, 160, Graphics.VCENTER|Graphics.HCENTER);
            } else {
                screenState = 1;
                stepCounter = 0;
                frameCount = 1L;
                // Order matters here: loadOffsets reads the chunk table that loadStrings and
                // loadLayers seek with, and the panels must exist before panel 4's images are
                // loaded.
                loadOffsets();
                loadStrings();
                loadLayers();
                collectGarbage();
                panels[4].loadImages();
                panels[4].imageSheet.prepareFrames(Panel.OFFSET_TABLE[4]);
                titleImage = loadSpriteImage(495);
                int i;
                for(i = 0; i < 9; ++i) {
                    // Nine title sprites sit side by side, 17 pixels apart around x 120, at y 160.
                    // Positions are 8.8 fixed point, so sprite 0 sits at 52 pixels.
                    allSprites[i] = Sprite.spawnAt(4, 3 + Sprite.randomBelow(5), 0, 120 + (i - 4) * 17 << 8, 40960);
                    allSprites[i].variant = Sprite.randomBelow(5);
                }

                // The title starts off screen at y 320 and slides up in case 1.
                scrollOffset = 320;
                menuBackground = Sprite.spawnOfType(2, 0, 0);
                helpSprite = Sprite.spawnOfType(2, 1, 0);
                cursor = Sprite.spawnAt(7, 24, 0, 0, 0);
                gameOverSprite = Sprite.spawnAt(7, 1, 0, 0, 0);
                menuButtonD = Sprite.spawnAt(7, 4, 0, 0, 0);
                bonusMenu = Sprite.spawnAt(7, 8, 0, 0, 0);
                loseSprite = Sprite.spawnAt(7, 19, 0, 0, 0);
                bonusCount = 2;                
            }

            ++introTicks;
            break;
        
        case 1:
        		canvasGraphics.setClip(0, 0, SC_WIDTH, SC_HEIGHT);
	            canvasGraphics.setColor(0xffffff);
	            canvasGraphics.fillRect(0, 0, SC_WIDTH, SC_HEIGHT);
        		
            // The title's top follows scrollOffset but never rises above 160 - height, so its
            // bottom edge stops at the screen middle.
            int titleY = Math.max(scrollOffset, 160 - titleImage.getHeight());
            canvasGraphics.drawImage(titleImage, 120, titleY, Graphics.TOP|Graphics.HCENTER);

            for(int i = 0; i < 9; ++i) {
                if(allSprites[i] != null) {
                    if((allSprites[i].flags & 32) != 0) {
                        allSprites[i].update();
                    }

                    allSprites[i].render();
                    // A sprite that has fallen below the screen is dropped, and later frames skip
                    // the null slot.
                    if((allSprites[i].posY >> 8) >= 320) {
                        allSprites[i] = null;
                    }
                }
            }

            // About 55 frames in, the menu data loads and menu 0 opens. progressValues[0] is set
            // to panels.length + 9, the step at which evaluateCondition kind 2 finishes loading
            // the menus.
            if(stepCounter > 55) {
                helpImage = loadSpriteImage(493);
                loadFont();
                loadMenuData(0);
                loadScene(0);
                progressValues[0] = 0;
                bestScores = new int[36][6];
                scoreTable = new int[144];
                stepCounter = 0;
                
                progressValues[0] = panels.length + 9;	
                // Panel 4 was only needed for the title sprites, so its sheet is released here.
                panels[4].imageSheet.reset(true);
                panels[4].imageSheet = null;
                collectGarbage();
            } else {
                // stepCounter counts frames. Frames 21 to 29 move the title up 30 pixels each,
                // from 320 to 50. At 230 the sprites jump: velY -3840 is 15 pixels per frame up,
                // and velX is 4 either way.
                if(stepCounter > 20 && stepCounter < 30) {
                    scrollOffset -= 30;
                    if(scrollOffset <= 0) {
                        stepCounter = 45;
                        scrollOffset = 320 - titleImage.getHeight() >> 1;
                    } else if(scrollOffset == 230) {
                        for(int i = 0; i < 9; ++i) {
                            allSprites[i].setAction(9, 0);
                            allSprites[i].flags |= 32;
                            allSprites[i].velX = Sprite.randomBelow(2) > 0 ? 1024 : -1024;
                            allSprites[i].velY = -3840;
                        }
                    }
                }

                ++stepCounter;
            
            } 
            break;
            
        case 9:
            isRunning = false;
            break;
        
        case 11:
        	
            canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
            // The copy is taken before updateGame, so paintAim in this frame tests the board as it
            // stood at the start of the frame.
            System.arraycopy(boardCells, 0, backupSaveData, 0, boardCells.length);
            updateGame();
            // Any key press also feeds key sequence 0 of advanceCombo.
            if(anyKeyPressed()) {
                advanceCombo(0);
            }

            if(levelIndex >= 0) {
                // Challenge mode only: the clock advances here, and levelIndex 1 uses the stage
                // score as its progress counter.
                ++elapsedTicks;
                if(levelIndex == 1) {
                    bonusCounter = (int)scores[0];
                }
				
                // A challenge ends when its clock passes a positive limit or, for levelIndex 3,
                // when the counter passes the goal in delays; only levelIndex 5 ends as completed.
                // For example, levelIndex 0 branch 0 has limit 120 and ends on the frame
                // elapsedTicks reaches 1210.
                if(levelTimeLimits[levelIndex * 3 + challengeBranch] > 0 &&
                		elapsedTicks / 10 > levelTimeLimits[levelIndex * 3 + challengeBranch] || levelIndex == 3 && bonusCounter > delays[levelIndex * 3 + challengeBranch]) {
                    endGame(levelIndex == 5);
                }
            }

            // The other challenges are won once the counter reaches the goal; for levelIndex 4,
            // branch 1, that goal is delays[13] = 100 removed links.
            if(levelIndex >= 0 && levelIndex != 3 && bonusCounter >= delays[levelIndex * 3 + challengeBranch]) {            	
                screenState = 20;
                if(levelIndex >= 0) {
                    // + binds before <<, so this sets bit challengeBranch * 5 + levelIndex, e.g.
                    // challengeBranch 2 and levelIndex 1 set bit 11. Bit 30 is added when the 13
                    // low bits are all set and bits 13 to 17 are clear.
                    achievementBits |= 1 << challengeBranch * 5 + levelIndex;
                    if((achievementBits & 262143) == 8191) {
                        achievementBits |= 1073741824;
                    }
                }
            } 
            
            // Flag 131072 (codes -6 and 21) pauses into menu 18 and saves this screen for the
            // return.
            if(isKeyPressed(131072)) {
                savedState = screenState;
                loadScene(18);
                
            } else if(isKeyPressed(4098)) {
                // Either flag in 4098 swaps the loaded and the next ball's variants.
                int swap = loadedBall.variant;
                loadedBall.variant = nextBall.variant;
                nextBall.variant = swap;
            }
            
            // The shown gauge catches up with its target 2 units a frame and is redrawn through
            // dirty bit 16.
            if(bonusIndexB < bonusIndexA) {
                bonusIndexB += 2;
                if(bonusIndexB >= bonusIndexA) {
                    bonusIndexB = bonusIndexA;
                }

                dirtyFlags |= 16;
            }
            
            break;
        
        // Lost screen: the board is drawn frozen while the hint sprite and then the result popup
        // play.
        case 13:
        	
            canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
            paintScreen();

            if(isKeyReleased(524800)) {
                waitFireRelease = false;
            }

            drawFrame();
            boolean hintDone = false;
            if(bonusStageKind == 0) {
                hintDone = hintSprite.animDone;
            }

            if(hintDone || bonusStageKind > 0) {
                if(bonusStageKind == 0) {
                    hintSprite.alive = false;
                }

                popupSprite.render();
                if(popupSprite.step > 2) {
                	Image failImage = null;
                    try {
                        // The fail image is loaded again on every frame after the popup passes
                        // step 2.
                        failImage = Image.createImage("/fail.gli");
                        
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    canvasGraphics.drawImage(failImage, 120, 157, Graphics.BOTTOM|Graphics.HCENTER);
                    
                }
            }

            // When the popup ends, a challenge returns to its menu. Otherwise one retry is spent
            // and menu 17 reloads the stage, and with none left the counter goes back to 2 and
            // menu 11 opens.
            if(popupSprite.animDone) {
                if(levelIndex >= 0) {
                    loadScene(62 + levelIndex);
                    levelIndex = -1;
                    bonusCounter = 0;
                    elapsedTicks = 0;
                } else if(bonusCount > 0) {
                    --bonusCount;
                    loadScene(17);
                    stepCounter = 0;
                    resetGame();
                } else {
                    bonusCount = 2;
                    resetGame();
                    loadScene(11);
                } 

                // Bonus stages also drop the back buffer, unless the game is paused.
                if(bonusStageKind > 0 && !isPaused) {
                    titleImage = null;
                }

                popupSprite = null;
            }
            break;

        // Won screen: the board stays frozen while drawFrame runs the score walk, then the result
        // popup plays and the summary is prepared.
        case 14:
        	
            canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
            paintScreen();

            if(isKeyReleased(524800)) {
                waitFireRelease = false;
            }

            drawFrame();
            
            if(bonusStageKind == 0) {
                // The result popup waits until drawFrame's win walk has moved cameraY to the track
                // end and the banner animation has finished.
                if(cameraY >= explosionFrames << 8) {
                    if(bannerSprite.animDone) {
                        popupSprite.render();
                        if(popupSprite.step > 2) {
                            Image successImage = null;
                            try {
                                successImage = Image.createImage("/succ.gli");
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            canvasGraphics.drawImage(successImage, 120, 147, Graphics.BOTTOM|Graphics.HCENTER);
                            
                        }
                    }
                }
            } else if(bonusStageKind > 0) {
            	
                popupSprite.render();
                if(popupSprite.step > 2) {
                	// Bonus stages show label 471 instead of the success image.
                	drawWrappedText(labels[471], 120, 147, 33, -2);
                	
                }
            }

            if(popupSprite.animDone) {
            	
                // Timed challenge (levelIndex 5): keep the best score of this stage and open
                // result menu 30 with the score in progressValues[23].
                if(levelIndex == 5) {
                	
                    bonusCounter = 0;
                    elapsedTicks = 0;
                    // scoreTable has 144 = 4 × 6 × 6 entries. challengeBranch picks a block of
                    // 36, group a row of 6 and stageInGroup the column. Only a higher score replaces
                    // an entry.
                    int slot = challengeBranch * 6 * 6 + group * 6 + stageInGroup;
                    scoreTable[slot] = (int)scores[0] > scoreTable[slot] ? (int)scores[0] : scoreTable[slot];
                    loadScene(30);
                    progressValues[23] = (int)scores[0];
                    
               } else {
                    if(levelIndex >= 0) {
                        loadScene(62 + levelIndex);
                        levelIndex = -1;
                        bonusCounter = 0;
                        elapsedTicks = 0;
                    } else {
                    	
                        dirtyFlags |= 2;
                        // Speed bonus of 10 points per second under par, 0 otherwise; a par of 90
                        // and a time of 75 seconds give 150.
                        progressValues[11] = difficultyStep >= scores[5] ? (int)((difficultyStep - scores[5]) * 10L) : 0;
                        scores[2] += (int)scores[0] + progressValues[11];
                        progressValues[8] = (int)scores[0];
                        progressValues[3] = (int)scores[3];
                        progressValues[9] = (int)scores[4];
                        // progressValues[4] to [7] are the mm:ss digits of scores[5]; 125 seconds
                        // give 0, 2, 0, 5.
                        progressValues[4] = (int)(scores[5] / 60L % 60L) / 10;
                        progressValues[5] = (int)(scores[5] / 60L % 60L) % 10;
                        progressValues[6] = (int)(scores[5] % 60L) / 10;
                        progressValues[7] = (int)(scores[5] % 60L) % 10;
                        progressValues[10] = (int)scores[6];
                        progressValues[12] = (int)scores[2];

                        // Adds one retry, up to 9, when the total crossed a multiple of 30000
                        // during this stage. The band of scores[2] is compared with the band of
                        // scores[2] - scores[0] - scores[1] * 50, so 31000 against 29500 gives 1 >
                        // 0.
                        if(scores[2] / 30000L > (scores[2] - scores[0] - scores[1] * 50L) / 30000L && bonusCount < 9) {
                            ++bonusCount;
                        }

                        // Bonus stages go to summary menu 28 and normal stages to menu 29.
                        if(bonusStageKind > 0) {
                            loadScene(28);
                        } else {
                            loadScene(29);
                        }

                        // Only normal play (flags other than 2) moves on to the next stage.
                        if(flags != 2) {
		
                            ++stagesWon;
                            // stageInGroup runs 0 to 5 and then rolls over into group, matching the 6
                            // columns per row of scoreTable.
                            if(stageInGroup + 1 == 6) {
                                
                                groupsCleared |= 64;
                                ++group;
                                stageInGroup = 0;
                                
                            } else {
                            	
                                ++stageInGroup;
                                
                            }
                        }
                        if(levelIndex < 0) {
                        	
                            saveBestScores();
                            
                        }
                    }
                }
               
                // resetGame runs once the popup is done, whichever branch was taken.
                resetGame();
            }
            
            break;
        
        // Tutorial screen: flag 65536 (codes -7 and 22) leaves to menu 53, updateTutorial plays
        // the frame, and drawLevelNames shows soft key label 237 (249 is skipped).
        case 19:
        	
            canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
            if(isKeyPressed(65536)) {
                loadScene(53);
                tutorialStep = -1;
            }

            updateTutorial();
            canvasGraphics.setClip(0, 0, SC_WIDTH, SC_HEIGHT);
            drawLevelNames(237, 249);
            
            break;
        
        // Clear screen: the board stays frozen while the effect pool plays out, and the next step
        // starts only once every slot of allSprites is empty.
        case 20:
        	
            canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
            paintScreen();

            if(isKeyReleased(524800)) {
                waitFireRelease = false;
            }

            drawFrame();
            boolean allCleared = true;

            for(int idx = allSprites.length - 1; idx >= 0; --idx) {
                popupSprite = allSprites[idx];
                if(popupSprite != null) {
                    allCleared = false;
                    popupSprite.update();
                    // Mode 4 sprites fall and are hidden once they reach the floor band at GUIDE_H
                    // - radius. There they bounce back at half speed or vanish with even odds, and
                    // they also vanish when they leave the screen sideways.
                    if(popupSprite.mode != MODE_BLINK_DECOR || (popupSprite.posY >> 8) < GUIDE_H - popupSprite.radius) {
                        popupSprite.render();
                    }

                    if(popupSprite.mode == MODE_BLINK_DECOR) {
                        if((popupSprite.posX >> 8) >= 0 && (popupSprite.posX >> 8) <= SC_WIDTH) {
                            if((popupSprite.posY >> 8) >= GUIDE_H - popupSprite.radius) {
                                if(Sprite.randomBelow(2) > 0) {
                                    popupSprite.velY = -(popupSprite.velY >> 1);
                                } else {
                                    allSprites[idx] = null;
                                }
                            }
                        } else {
                            allSprites[idx] = null;
                        }
                    } else if(popupSprite.animDone) {
                        allSprites[idx] = null;
                    }

                    popupSprite = null;
                }
            }

            if(canContinue() && allCleared) {
                // The increment happens before the add: tutorialStep 0 enters screen 42 and
                // becomes 1, and 8 enters 50.
                if(tutorialStep >= 0 && tutorialStep <= 3 || tutorialStep == 8) {
                    loadScene(41 + ++tutorialStep);
                } else if(tutorialStep != 4 && (tutorialStep <= 4 || tutorialStep == 8)) {
                    endGame(true);
                } else {
                    loadScene(53);
                    tutorialStep = -1;
                }
            }
            break;
        
        // Start popup: the frozen board and the start image show until the popup ends. Then play
        // starts (or the tutorial menu for the current step), and scores[5] takes the start time.
        case 21:
        	
            canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
            paintScreen();

            if(isKeyReleased(524800)) {
                waitFireRelease = false;
            }

            drawFrame();
            popupSprite.render();

            if(popupSprite.step > 2) {
            	Image startImage = null;
                try {
                    startImage = Image.createImage("/start.gli");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                canvasGraphics.drawImage(startImage, 120, 162, Graphics.BOTTOM|Graphics.HCENTER);
                
            }

            if(popupSprite.animDone) {
                // The frame count restarts, so the effects that use its parity begin in step with
                // play.
                frameCount = 0L;

                if(tutorialStep >= 0) {
                    loadScene(41 + tutorialStep);
                } else {
                    if (bonusStageKind == 0) {
                    	bonusActive = true;
                    }
                    screenState = 11;
                }

                isPaused = false;
                popupSprite = null;
                
                scores[5] = (long)System.currentTimeMillis();
            }
            break;
            
        case 100:
            // Menu screen: updateScene may leave the menus (a stage load ends by setting
            // screenState 21), and in that case nothing of the menu is painted this frame.
            updateScene();
            if(screenState != 100) {
                return;
            }

            // Menus that need the board or title behind them get it from paintScreen.
            if(menuBackground != null || currentMenu == 0 || currentMenu >= 68 && currentMenu <= 70) {
                paintScreen();
            }

            // Command 17 in the menu's draw list sets these label ids; -1 means no soft key labels
            // are drawn.
            offsetX = -1;
            cursorX = -1;
            paintMenu();
            // The help sprite is drawn on every menu except the listed ones.
            if(currentMenu > 0
                    && currentMenu != 3
                    && currentMenu != 17
                    && currentMenu != 60
                    && currentMenu != 29
                    && (currentMenu < 82 || currentMenu > 88)
                    && (currentMenu < 37 || currentMenu > 40)
                    && (currentMenu < 41 || currentMenu > 53)
                    && (currentMenu < 68 || currentMenu > 70)) {
                helpSprite.render();
            }

            if(offsetX >= 0 || cursorX >= 0) {
                canvasGraphics.setClip(0, 0, SC_WIDTH, SC_HEIGHT);
                drawLevelNames(offsetX, cursorX);
            }
        }
    }
    
    // Follows a key sequence; slot 0 of each row holds the index of the next expected key.
    public final void advanceCombo(int index) {
        // The row's last element completes it: row 0 wins the round, row 1 ends the game, and row
        // 2 sets scores[2], stagesWon and achievementBits. A wrong press resets progress to
        // 1 and is not counted as the first key.
        int step = this.comboStates[index][0];
        if(isKeyPressed(this.comboStates[index][step])) {
            ++step;
            if(step == this.comboStates[index].length) {
                if(index == 0) {
                    screenState = 20;
                    if(levelIndex >= 0) {
                        achievementBits |= 1 << challengeBranch * 5 + levelIndex;
                        if((achievementBits & 262143) == 8191) {
                            achievementBits |= 1073741824;
                        }
                    }
                } else if(index == 1) {
                    endGame(false);
                } else if(index == 2) {
                    // Row 2 also sets all 18 branch bits at once (262143 = 2^18 - 1).
                    scores[2] = 50000L;
                    stagesWon = 36;
                    achievementBits = 262143;
                }

                step = 1;
            }
        } else {
            step = 1;
        }

        this.comboStates[index][0] = step;
    } 
    
    /**
     * Called once per frame, with scrollOffset counting the frames. When done it leaves
     * scrollOffset at -1 and clears statusText, hintIndex and popupSprite.
     */
    static final void drawTransition() {
        ++scrollOffset;
        int remaining = 6;

        int bits;
        // shift the six low bits until a set bit is found
        for(bits = bubbleRadius & 63; (bits & 1) == 0 && --remaining > 0; bits >>= 1) {
            ;
        }

        // bits is nonzero exactly when any of the six low bits of bubbleRadius is set. In that
        // case only popupSprite is drawn, on frames 2 to 13.
        if(bits != 0) {
            if(scrollOffset == 1) {
                return;
            }

            if(scrollOffset < 14) {
                popupSprite.render();
            } else {
                scrollOffset = -1;
                popupSprite = null;
            }
        } else if(scrollOffset < 3) {
            canvasGraphics.setColor(0xf1f1f1);
            canvasGraphics.drawLine(0, 163 - scrollOffset * 10, 240, 163 - scrollOffset * 10);
            canvasGraphics.drawLine(0, 163 + scrollOffset * 10, 240, 163 + scrollOffset * 10);
            canvasGraphics.setColor(0x66cccc);
            canvasGraphics.fillRect(0, 163 - scrollOffset * 10 + 1, 240, scrollOffset * 20 - 1);
        } else if(scrollOffset == 3) {
            canvasGraphics.setColor(0xf1f1f1);
            canvasGraphics.drawLine(0, 138, 240, 138);
            canvasGraphics.drawLine(0, 188, 240, 188);
            canvasGraphics.setColor(0x66cccc);
            canvasGraphics.fillRect(0, 139, 240, 49);
        } else if(scrollOffset < 14) {
            canvasGraphics.setColor(0xf1f1f1);
            canvasGraphics.drawLine(0, 138, 240, 138);
            canvasGraphics.drawLine(0, 188, 240, 188);
            canvasGraphics.setColor(0x66cccc);
            canvasGraphics.fillRect(0, 139, 240, 49);
            popupSprite.render();
            // Label 200 replaces statusText while the bonus figure has pending hits.
            if(bonusFigure != null && bonusFigure.pendingHits > 0) {
                drawWrappedText(labels[200], 120, 158, 17, 0);
            } else {
            	drawWrappedText(statusText, 120, 158, 17, 0);
            }
        } else {
            scrollOffset = -1;
            statusText = "";
            hintIndex = 0;
            popupSprite = null;
        }
    }
  static int menuSelection;
  static int menuTop;
  static final int[] levelGoals = { 5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40, 70, 100, 300, 1, 1, 1, 1 };
  static int keyState;

    // Two challenge ids picked for the twin challenge.
  static int choices[] = new int[2];
  static int stageRule;
  static int[] stageResults;
  static boolean paused;
  static boolean running = true;
  static int currentColumn;
  static int chainCount;
  static int bonusIndexX;
  static Sprite activeSprite;
  static Sprite firstSprite;
  static Sprite holdBubble;
  static Sprite bonusCheckSprite;
  static int[] colorCounts;
  static int bulletX;
  static int bulletY;
  static Sprite flyingBall;
  static Sprite cannon;
  static Sprite baseSprite;
  static int bonusThreshold;
  static int levelTimer;
  static int flashState;
  static Sprite drawStart;
  static int pauseTimer;
  static boolean aiming;
  static boolean hasTarget;
  public static byte screenMode;
  public static GameFlow font;
  static Sprite[] enemies;
  static int extraSpeed;
  static int comboTimer;
  static int savedScroll;
  static int baseScroll;
  static boolean isStageClear;
  static int effectFlags;
  static int gaugeMax;
  static int clearedCount;
  static int lanes;
  public static Sprite aimIndicator;
  static String currentMessage;
  static int currentMusic;
  static short[] layoutCoords;

  /**
   * Keeps the best of each stat for the current row: columns 0 to 2 in normal play and 3 to 5 when
   * flags is 2. For example, a stage score of 900 on a row holding 1200 leaves 1200.
   */
  static final void saveBestScores()
  {
    int offset = 0;
    if (flags == 2) {
      offset = 3;
    }
    bestScores[currentRow][offset] = Math.max(bestScores[currentRow][offset], (int)scores[0]);
    bestScores[currentRow][(offset + 1)] = Math.max(bestScores[currentRow][(offset + 1)], (int)scores[4]);
    bestScores[currentRow][(offset + 2)] = Math.max(bestScores[currentRow][(offset + 2)], (int)scores[6]);
  }

  /**
   * Draws soft key labels in the bottom corners. The first argument goes at the right edge (anchor
   * 40, BOTTOM | RIGHT) and the second at the left (anchor 36, BOTTOM | LEFT); a negative id or
   * 249 draws nothing.
   */
  private static void drawLevelNames(int right, int left)
  {
    if ((right >= 0) && (right != 249)) {
      drawColoredText(menuStr[right], 239, 320, 40, -2, 43775);
    }
    if ((left >= 0) && (left != 249)) {
      drawColoredText(menuStr[left], 1, 320, 36, -2, 43775);
    }
  }

  // Loads one resource step per call; returns true once everything is loaded
  static final boolean advanceLoad()
  {
    int i;
    // Steps: 0 clears the frames of panels 2, 3 and 7 and the font, 2 reads the level record, 3
    // makes the back buffer, 5 draws the background into it, 6 decodes the track, and from 7 one
    // panel loads per step. Step 2 must come before 5, because the background id comes from the
    // level record.
    if (stepCounter == 0)
    {
      panels[2].imageSheet.clearFrames();
      panels[7].imageSheet.clearFrames();
      panels[3].imageSheet.clearFrames();
      font.clearFrames();
    }
    else if (stepCounter == 1)
    {

    }
    else if (stepCounter == 2)
    {
      loadLevelRecord();
    }
    else if (stepCounter == 3)
    {
      renderScene(0);
    }
    else if (stepCounter == 4)
    {

    }
    else if (stepCounter == 5)
    {
      renderScene(1);
    }
    else if (stepCounter == 6)
    {
      loadTrack();
    }
    else if (stepCounter <= 7 + panels.length - 1)
    {
      // Panels 2, 3 and 7 are loaded during the menu loading (evaluateCondition kind 2, steps 11,
      // 12 and 16), and resetGame keeps their sheets, so they are not loaded again here.
      if ((stepCounter - 7 != 2) && (stepCounter - 7 != 1) && (stepCounter - 7 != 3) && 
        (stepCounter - 7 != 7))
      {
        panels[(stepCounter - 7)].loadImages();
        // Panel 5's frames are the rotated copies made by rotateImageRegion, so its table comes
        // from buildSpriteTable instead of Panel.OFFSET_TABLE.
        if (stepCounter - 7 == 5)
        {
          panels[5].imageSheet.buildFrames();
          buildSpriteTable();
        } else {
          panels[(stepCounter - 7)].imageSheet.prepareFrames(Panel.OFFSET_TABLE[(stepCounter - 7)]);
        }
      }
    }
    else if (stepCounter == 7 + panels.length)
    {
      // Final step, 7 + panels.length, which is the total that handleAction puts in
      // progressValues[0]: create the stage's sprites and reset the per-stage figures.
      System.out.println("all image are loaded.");
      // Track points pack x in the high byte and y in the low byte. The hint sprite sits at the
      // track end and the banner at the track start.
      hintSprite = Sprite.spawnAt(0, 0, 0, (mapData[explosionFrames] & 0xFF00) >> 8, 
        (mapData[explosionFrames] & 0xFF));
      bannerSprite = Sprite.spawnAt(0, 2, 0, (mapData[0] & 0xFF00) >> 8, (mapData[0] & 
        0xFF));
      bannerSprite.updateBounds();

      // The cannon's y of 297 is the aim origin that paintAim uses.
      cannon = Sprite.spawnAt(5, 45, 0, startX, 297);
      baseSprite = Sprite.spawnAt(3, 5, 0, startX, 310);
      bonusIndexA = 0;
      bonusIndexB = 0;
      bubbleRadius = 0;
      colorCounts = new int[5];
      if (bonusStageKind > 0) {
        initStage();
      }
      // scores[2] (the running total) and scores[5] are left untouched.
      scores[0] = 0L;
      scores[1] = 0L;
      scores[3] = 0L;
      scores[4] = 0L;
      scores[6] = 0L;

      cameraY = 0;
      aimScale = 0;
      aiming = false;
      chainCount = 0;
      bonusIndexX = 0;
      dirtyFlags = 95;
      scrollOffset = -1;
      if (gameRule == 2)
      {
        // gameRule 2 adds three colour buttons, placed from layoutCoords entries 32 to 43, four
        // entries per button.
        for (i = buttons.length - 1; i >= 0; i--) {
          buttons[i] = Sprite.spawnAt(4, 0, 0, layoutCoords[(32 + i * 4)] << 8, 
            layoutCoords[(33 + i * 4)] << 8);
        }
        // Picks three consecutive sizes, wrapping around. With lanes 4 and start 3 this gives 3,
        // 0, 1. When tutorialStep is 6 the start is fixed at 0 and it cycles over 5 sizes.
        i = tutorialStep == 6 ? 0 : Sprite.randomBelow(lanes);
        int j = tutorialStep == 6 ? 5 : lanes;
        buttons[0].variant = Sprite.sizes[i];
        buttons[1].variant = Sprite.sizes[((i + 1) % j)];
        buttons[2].variant = Sprite.sizes[((i + 2) % j)];
      }

      if ((flags == 2) && (levelIndex < 0)) {
        currentMessage = "";
      }
      else if (tutorialStep >= 0) {
        currentMessage = "";
      }
      else
      {
        currentMessage = "";
      }

      stopSound(currentMusic);

      panels[2].imageSheet.clearFrames();
      Sprite.head = Sprite.spawnOfType(4, 3, 0);
      Sprite.head.radius = 8;

      // The final step returns true without advancing stepCounter, so a further call would run
      // this setup again. Stop calling once it returns true.
      collectGarbage();
      return true;
    }
    collectGarbage();
    System.out.println("load count is : " + stepCounter);
    System.out.println("free memory is: " + Runtime.getRuntime().freeMemory() / 1024L);
    stepCounter += 1;
    return false;
  }

  /**
   * Builds the opening chain and the two launcher balls. Each new link is joined to the previous
   * one through chainNext and chainPrev. The second argument given to Sprite.spawnRandom steps by
   * 100 - extraSpeed modulo 100 and restarts at 0 whenever the new link's variant differs from the
   * previous one; with extraSpeed 20 it runs 80, 60, 40, 20, 0 while the colour repeats.
   */
  static final void buildRoute()
  {
    int angle = 0;
    pushSprite(Sprite.spawnRandom(-1, 0, false));
    Sprite cur = firstSprite;
    // The default is 20 links. Levels selected through tutorialStep use levelLimits, and bonus
    // stages build no chain at all.
    int count = tutorialStep < 0 ? 20 : levelLimits[tutorialStep];

    if (bonusStageKind > 0) {
      count = 0;
    }
    for (int i = 1; i < count; i++)
    {
      angle = (angle + 100 - extraSpeed) % 100;
      Sprite link;
      if ((link = Sprite.spawnRandom(cur.variant, angle, false)).variant != cur.variant) {
        angle = 0;
      }
      link.chainNext = cur;
      cur.chainPrev = link;
      cur = link;
    }
    holdBubble = firstSprite;

    // The loaded ball sits at the launcher (78336 is 306 pixels in 8.8), and the waiting ball sits
    // beside it at x startY, 300 pixels down.
    loadedBall = Sprite.spawnRandom(-1, -1, true);
    loadedBall.setAction(1, 0);
    loadedBall.posX = (startX << 8);
    loadedBall.posY = 78336;

    nextBall = Sprite.spawnRandom(-1, -1, true);
    nextBall.posX = (startY << 8);
    nextBall.posY = 76800;
    nextBall.flags |= 1024;

    if (gameRule == 2) {
      // With gameRule 2 the waiting ball takes the colour of one of the three buttons at index
      // (~variant >>> 1) % 3; variant 17, for example, gives 2147483639 % 3 = 2.
      nextBall.variant = buttons[((~nextBall.variant >>> 1) % buttons.length)].variant;
    }
    nextBall.combo = 13;
  }

  /**
   * Adds 20 more links behind firstSprite, chained as in buildRoute. removeSprite calls it when
   * firstSprite has only one chainPrev link left; bonus stages return at once.
   */
  static final void buildTrack()
  {
    if (bonusStageKind > 0) {
      return;
    }
    int angle = 0;
    Sprite cur = firstSprite;
    int count = 20;

    if (bonusStageKind > 0) {
      count = 0;
    }
    for (int i = 0; i < count; i++)
    {
      angle = (angle + 100 - extraSpeed) % 100;
      Sprite link;
      if ((link = Sprite.spawnRandom(cur.variant, angle, false)).variant != cur.variant) {
        angle = 0;
      }
      link.chainNext = cur;
      cur.chainPrev = link;
      cur = link;
    }
  }

  /**
   * Spawns the walker that updateGame moves along the track. It starts at cameraY, and trackIndex
   * is that position in whole track points.
   */
  static final void initScoreSprite()
  {
    bonusCheckSprite = Sprite.spawnOfType(3, 53, 0);

    bonusCheckSprite.pathPos = cameraY;

    bonusCheckSprite.trackIndex = (cameraY >> 8);
  }

  /**
   * Draws the stage without moving the chain or firing, for the start, lost, won and clear
   * screens. On the won screen it also runs the score walk: once the banner is gone, every second
   * frame moves cameraY 16 track points (4096 in 8.8) toward the track end, spawning an effect and
   * a +10 popup and adding 10 points each time. In a challenge the walk jumps straight to the end.
   */
  static final void drawFrame()
  {
    if ((screenState == 14) && (bonusStageKind == 0))
    {
      if (bannerSprite.animDone) {
        bannerSprite.alive = false;
      }
      if (!bannerSprite.alive)
        if (levelIndex >= 0) {
          cameraY = (explosionFrames << 8);
        }
        else if (cameraY < explosionFrames << 8)
        {
          if (frameCount % 2L == 0L)
          {
            int x = (mapData[(cameraY >> 8)] & 0xFF00) >> 8;
            int y = mapData[(cameraY >> 8)] & 0xFF;
            spawnEffect(0, 6, 8, x, y);
            queueEvent(1, 10, x, y, 0);
            scores[0] += 10L;
            dirtyFlags |= 2;

            cameraY += 4096;
          }
          for (int i = allSprites.length - 1; i >= 0; i--) {
            if (allSprites[i] != null)
            {
              allSprites[i].render();
              if (allSprites[i].animDone) {
                allSprites[i].alive = false;
              }
            }
          }
        }
    }
    if (bonusStageKind == 0)
    {
      hintSprite.render();
      bannerSprite.render();
      if ((tutorialStep < 0) || (tutorialStep == 7)) {
        paintSprites(0);
      }
    }
    if (bonusStageKind > 0) {
      updateBonus(false);
    }
    // A dot in the loaded ball's colour marks bulletX, bulletY.
    canvasGraphics.setColor(Sprite.colors[(loadedBall.variant & 0x7)]);
    canvasGraphics.fillArc(bulletX - 3, bulletY - 3, 6, 6, 0, 360);

    cannon.render();

    // An overlay set by setSpriteAnim is drawn in place of the ball.
    if (loadedBall.parent != null) {
      loadedBall.parent.render();
    }
    else
      loadedBall.render();
    if (nextBall.parent != null) {
      nextBall.parent.render();
    }
    else
      nextBall.render();
    baseSprite.render();
    if (baseSprite.parent != null) {
      baseSprite.parent.render();
    }
    drawHud();
    drawEvents();
  }

  /**
   * Sets up the bonus stage kinds. Kind 1 puts a figure over ten hidden balls, kind 2 adds a
   * sweeping aim target over ten hidden balls in a row, and kind 3 makes a figure ringed by 24
   * balls plus fresh launcher balls. The gauge needs 300 for kinds 1 and 2 and 400 for kind 3.
   */
  static final void initStage()
  {
    if (bonusStageKind == 1)
    {
      bonusFigure = Sprite.spawnAt(6, 9, 0, 80, 35);
      enemies = new Sprite[10];
      for (int i = 9; i >= 0; i--) {
        enemies[i] = Sprite.spawnOfType(4, 4 + Sprite.randomBelow(4), 0);
        enemies[i].variant = Sprite.sizes[Sprite.randomBelow(5)];
        enemies[i].radius = 8;
        enemies[i].alive = false;
      }
      comboTimer = 0;
      bonusFigure.radius |= 1;
      gaugeMax = 300;
    }
    if (bonusStageKind == 2)
    {
      aimIndicator = Sprite.spawnAt(6, 24, 0, 96, 46);
      Sprite.spawnAt(3, 59, 0, 0, 50);
      enemies = new Sprite[10];
      for (int i = 9; i >= 0; i--) {
        enemies[i] = Sprite.spawnOfType(4, 4 + Sprite.randomBelow(4), 0);
        enemies[i].variant = Sprite.sizes[Sprite.randomBelow(5)];
        enemies[i].radius = 8;
        enemies[i].alive = false;

        if (i < 6) {
          enemies[i].prevX = (126 - (6 - aimIndicator.combo) * 17);
        }
      }
      gaugeMax = 300;
    }
    if (bonusStageKind == 3)
    {
      bonusFigure = Sprite.spawnAt(6, 19, 0, 120, 85);
      enemies = new Sprite[24];
      initRingEnemies();

      loadedBall = Sprite.spawnRandom(-1, -1, true);
      loadedBall.setAction(1, 0);
      loadedBall.posX = (startX << 8);
      loadedBall.posY = 78336;

      nextBall = Sprite.spawnRandom(-1, -1, true);
      nextBall.posX = (startY << 8);
      nextBall.posY = 76800;
      nextBall.flags |= 1024;

      gaugeMax = 400;
    }
  }

  // Places 8 enemies on an inner ring and 16 on an outer ring around the centre
  static final void initRingEnemies()
  {
    int c = 0;
    for (int i = 0; i < 24; i++) {
      if (i < 8)
      {
        enemies[i] = Sprite.spawnAt(4, 3, 0, (120 + (32 * fixedTrig(1, i * 45) >> 10) << 8), 
          (85 + (32 * fixedTrig(0, i * 45) >> 10) << 8));
        // Inner balls turn +2 degrees a frame and outer ones -2 (see updateBonus), so the two
        // rings spin in opposite directions.
        enemies[i].velX = 2;
        enemies[i].pathPos = (i * 45);
      }
      else
      {
        enemies[i] = Sprite.spawnAt(4, 3, 0, (120 + (52 * fixedTrig(1, c) >> 10) << 8), 
          (85 + (52 * fixedTrig(0, c) >> 10) << 8));
        enemies[i].velX = -2;
        enemies[i].pathPos = c;
        // Outer steps alternate between 22 and 23 degrees, eight of each, which adds up to 360, so
        // the 16 balls spread evenly at 0, 22, 45, 67, 90 and so on.
        c += ((i & 0x1) == 0 ? 22 : 23);
      }
      enemies[i].radius = 8;
      enemies[i].variant = Sprite.sizes[Sprite.randomBelow(5)];
      // Counts each ring ball's colour, so launcher colours can be limited to the ones still
      // present.
      colorCounts[(enemies[i].variant & 0x7)] += 1;
    }
  }

  // Bonus stages: draws the figure, the aim target and the balls of initStage. With move (play)
  // it also turns the rings of stage 3, lets the balls of stages 1 and 2 come and go on fixed
  // spots (big with the record's big-ball odds), sweeps the aim target, and ends the figure's hit
  // animation and the balls' pop and recolour animations. colorCounts follows the live balls.
  static final void updateBonus(boolean move)
  {
    if (move && bonusFigure != null && bonusFigure.animDone && (bonusFigure.action == 3 || bonusFigure.action == 21)) {
      bonusFigure.setAction(bonusStageKind == 1 ? bonusFigure.variant : 19, 0);
    }
    if (bonusFigure != null) {
      bonusFigure.render();
    }
    if (bonusStageKind == 2) {
      if (move) {
        // The target sweeps x = 120 ± 100 along a cosine with a period of 90 frames, 4 degrees a
        // frame.
        aimIndicator.posX = 120 + (100 * fixedTrig(1, (int)(frameCount * 4 % 360)) >> 10);
      }
      aimIndicator.render();
    }
    for (int i = enemies.length - 1; i >= 0; i--) {
      Sprite e = enemies[i];
      if (move && bonusStageKind == 3) {
        // Adding 360 keeps the angle within 0..359 when velX is negative.
        e.pathPos = (e.pathPos + e.velX + 360) % 360;
        e.posX = 120 + ((i < 8 ? 32 : 52) * fixedTrig(1, e.pathPos) >> 10) << 8;
        e.posY = 85 + ((i < 8 ? 32 : 52) * fixedTrig(0, e.pathPos) >> 10) << 8;
      } else if (move && !e.alive && Sprite.randomBelow(20) == 0) {
        e.alive = true;
        // A shown ball stays 50 to 149 frames before its countdown starts pop action 8; it is
        // hidden and uncounted once that animation ends.
        e.timer = 50 + Sprite.randomBelow(100);
        e.variant = Sprite.sizes[Sprite.randomBelow(5)];
        // One new ball in penaltyCount carries flag 0x100 and a 12-pixel radius instead of 8.
        e.flags = Sprite.randomBelow(penaltyCount) == 0 ? 0x100 : 0;
        e.radius = e.flags == 0 ? 8 : 12;
        e.setAction(3, 0);
        // Spots: kind 1 uses a 5 × 2 grid, x = 30 + 45 × column and y = 110 or 160; kind 2 uses a
        // row at y 66, x = 21 + 22 × i. For example, ball 7 of kind 1 sits at (120, 160).
        e.posX = (bonusStageKind == 1 ? 30 + i % 5 * 45 : 21 + i * 22) << 8;
        e.posY = (bonusStageKind == 1 ? 110 + i / 5 * 50 : 66) << 8;
        colorCounts[e.variant & 0x7] += 1;
      } else if (move && e.alive && e.action != 8 && --e.timer == 0) {
        e.setAction(8, 0);
      }
      if (e.alive && move && e.animDone && e.action == 8) {
        e.alive = false;
        colorCounts[e.variant & 0x7] -= 1;
      } else if (e.alive && move && e.animDone && e.action == 13) {
        e.setAction(3, 0);
      }
      e.render();
    }
  }

  /**
   * One play frame of a stage, called from case 11: effect timers, the chain and its walker, the
   * shot in flight, gauges, win and loss checks, then the launcher, aim line and HUD drawn on top.
   * Early returns skip the rest of the frame while a special popup or a transition plays.
   */
  static final void updateGame()
  {
    // While a popup with action 26 to 31 plays, play is frozen. When it ends, a run of variant 504
    // links is built behind a new head until the run reaches 8 points before the track end, and
    // lastKey starts its 80-frame countdown.
    if ((popupSprite != null) && (popupSprite.action >= 26) && (popupSprite.action <= 31))
    {
      paintScreen();
      paintScreen();
      drawFrame();
      popupSprite.render();
      if (popupSprite.animDone)
      {
        popupSprite = null;
        drawStart = Sprite.spawnRandom(-1, -1, false);
        drawStart.alive = true;
        drawStart.setAction(21 + Sprite.randomBelow(4), 0);

        Sprite tail = drawStart;
        do {
          Sprite sprite;
          (sprite = Sprite.spawnRandom(-1, -1, false)).setAction(21 + Sprite.randomBelow(4), 0);
          sprite.alive = true;
          sprite.variant = 504;
          sprite.chainPrev = tail;
          tail.chainNext = sprite;
          tail = sprite;
          Sprite.linkAfter(sprite.chainPrev, tail, 1);
        } while (tail.pathPos >> 8 < explosionFrames - 8);

        lastKey = 80;
      }
      return;
    }
    // A running transition freezes play and draws a border in a random colour each frame. Play
    // resumes on the frame drawTransition sets scrollOffset back to -1.
    if (scrollOffset >= 0)
    {
      paintScreen();
      drawFrame();
      drawTransition();
      canvasGraphics.setColor(Sprite.randomBelow(16777215));
      canvasGraphics.drawRect(0, 0, 240, 319);
      canvasGraphics.drawRect(1, 1, 238, 318);
      canvasGraphics.drawRect(2, 2, 236, 316);
      if (scrollOffset != -1) {
        return;
      }
    }

    for (int i = 0; i < 15; i++) {
      if ((actionFlags[i] > 0) && (--actionFlags[i] == 0)) {
        clearState(1 << i);
      }
    }
    paintScreen();
    // bonusActive drops once the chain front passes (3 + difficulty) / 10 of the track and is set
    // again near the end of the frame when the front is behind that mark; with 500 points and
    // difficulty 1 the mark is 200.
    if ((bonusActive) && (holdBubble.pathPos >> 8 > mapData.length * (3 + difficulty) / 10)) {
      bonusActive = false;
    }
    // Flags-2 mode outside challenges: every 50 links cleared raise the threshold by 50 and
    // comboTimer by 32. On the fourth of every five steps (threshold 200, 450, ...) one more
    // colour is added, up to 5, and extraSpeed grows by 10, up to 100.
    if (((flags & 0x2) != 0) && (levelIndex < 0) && (clearedCount >= bonusThreshold))
    {
      spawnEffect(3, 0, 0, 120, 147);
      int count = bonusThreshold / 50;

      comboTimer += 32;

      if ((lanes < 5) && (count % 5 == 4)) {
        lanes += 1;
      }
      if ((extraSpeed < 100) && (count % 5 == 4)) {
        extraSpeed += 10;
      }
      bonusThreshold += 50;
      dirtyFlags |= 95;
    }

    cannon.update();

    if (bonusStageKind == 0) {
      hintSprite.render();
    }
    if (bonusStageKind > 0) {
      updateBonus(true);
    }
    Sprite chaser;

    // The walker and the links behind it move first. Any chain link ahead of the walker's pathPos
    // that is not already popping explodes, and links in actions 21 to 24 are worth 50 more.
    if ((chaser = bonusCheckSprite) != null)
    {
      do {
        chaser.update();
        chaser.render();
      }
      while (((chaser = chaser.chainPrev) != null) && (chaser.alive));
      for (Sprite passed = holdBubble; passed != null; passed = passed.chainPrev) {
        if ((passed.pathPos > bonusCheckSprite.pathPos) && (passed.action != 8))
        {
          if ((passed.action >= 21) && (passed.action <= 24)) {
            scores[0] += 50L;
          }
          passed.explode();

          Sprite chain;
          // The walker chain is marked only on the first hit, because needsRedraw then stays set.
          if (!(chain = bonusCheckSprite).needsRedraw)
          {
            do {
              chain.needsRedraw = true;
              chain.angle = 1152;
            }
            while (((chain = chain.chainPrev) != null) && (chain.alive));
          }
          if (actionFlags[6] < 0)
            actionFlags[6] = actionMasks[6];
        }
      }
    }
    if (bonusStageKind == 0) {
      bannerSprite.render();
    }
    int maxRow = 0;
    Sprite cur = firstSprite;
    hasTarget = true;
    if (cur != null)
    {
      cur.scale = 1;
      // With effect bit 4 set, only the links from holdBubble along chainPrev update, and the
      // checks below are skipped for this frame.
      if ((bubbleRadius & 0x4) != 0)
      {
        Sprite held = holdBubble;
        do {
          held.update();
        }
        while (((held = held.chainPrev) != null) && (held.alive));
      }
      else
      {
        do
        {
          cur.update();

          // The sweeper (effect 0x20) pops plain links (actions 3 to 7) of colorKey that lie
          // inside its bounds.
          if ((activeSprite != null) && (activeSprite.posY > 16) && 
            (cur.action >= 3) && (cur.action <= 7) && (cur.variant == colorKey) && 
            (Sprite.inBox(cur.posX, cur.posY, activeSprite.bounds)))
          {
            cur.explode();
            spawnEffect(0, 6, 8, cur.posX, cur.posY);
          }

          // A link within 8 points of the track end loses the stage.
          if (cur.trackIndex >= explosionFrames - 8)
          {
            endGame(false);
            break;
          }

          // Insert a filler sprite where the chain has drifted apart
          Sprite other = (cur.altNext != null) ? cur.altNext : cur.chainNext;
          // A filler link in ACTION_FALL is spliced into the alt links when two neighbours, with
          // cur behind other, are more than 8 pixels apart beyond their radii.
          if ((other != null) && (Sprite.distanceBetween(cur, other) > 8 + cur.radius + other.radius) && 
            (cur.pathPos < other.pathPos))
          {
            Sprite sprite;
            (sprite = Sprite.spawnRandom(-1, -1, true)).setAction(20, 0);
            sprite.chainPrev = cur;
            if (other == cur.altNext)
            {
              sprite.altNext = other;
              sprite.chainNext = other;
              other.altPrev = sprite;
              other.chainPrev = sprite;
            }
            else {
              sprite.chainNext = other;
              other.altPrev = sprite;
            }
            cur.altNext = sprite;
            Sprite.linkAfter(sprite.chainNext, sprite, -1);
          }

          // Alt links that come closer than 12 pixels are folded back into the main chain, on each
          // side in turn.
          if ((cur.altNext != null) && (Sprite.distanceBetween(cur, cur.altNext) < 12))
          {
            if (cur.altNext.altNext != null)
            {
              cur.altNext.altNext.chainPrev = cur;
              cur.altNext.altNext.altPrev = null;
              cur.altNext = cur.altNext.altNext;
            }
            else
            {
              cur.altNext = null;
              cur.chainNext.altPrev = null;
            }
          }
          if ((cur.altPrev != null) && (Sprite.distanceBetween(cur.altPrev, cur) < 12))
          {
            if (cur.altPrev.altPrev != null)
            {
              cur.altPrev.altPrev.chainNext = cur;
              cur.altPrev.altPrev.altNext = null;
              cur.altPrev = cur.altPrev.altPrev;
            }
            else
            {
              cur.altPrev = null;
              cur.chainPrev.altNext = null;
            }
          }
          cur = cur.chainNext;
          // levelIndex 2 and gameRule 3 count runs of one colour in scale; maxRow ends up holding
          // the longest run and is passed to paintSprites.
          if (((levelIndex == 2) || (gameRule == 3)) && (cur != null))
          {
            Sprite best;
            if ((cur == holdBubble) && (cur.variant == cur.chainPrev.variant)) {
              cur.scale = (cur.chainPrev.scale + 1);
              best = cur;
            }
            else if (cur.variant != cur.chainPrev.variant) {
              cur.scale = 1;
              best = cur.chainPrev;
            }
            else {
              cur.scale = (cur.chainPrev.scale + 1);
              best = cur;
            }
            if (best.scale > maxRow) {
              maxRow = best.scale;
            }
          }
        }
        while ((cur != null) && (cur.alive));
      }
      paintSprites(maxRow);

      // Links whose pop animation has ended are removed, and levelIndex 4 counts each one as
      // progress.
      for (Sprite node = firstSprite; 
        (node != null) && (node.alive); 
        node = node.chainNext) {
        if ((node.action == 8) && (node.animDone))
        {
          if (levelIndex == 4) {
            bonusCounter += 1;
          }
          removeSprite(node);
        }
      }
    }

    // Action 64 popup: bounces inside x 0..240 and y 16..310, turns to a random diagonal every 5
    // frames, and explodes the links in its box.
    if ((popupSprite != null) && (popupSprite.action == 64))
    {
      popupSprite.render();
      popupSprite.posX += popupSprite.velX;
      popupSprite.posY += popupSprite.velY;
      if ((popupSprite.posX <= 0) || (popupSprite.posX >= 240)) {
        popupSprite.velX = (-popupSprite.velX);
      }
      if ((popupSprite.posY <= 16) || (popupSprite.posY >= 310)) {
        popupSprite.velY = (-popupSprite.velY);
      }
      if (frameCount % 5L == 0L)
      {
        popupSprite.velX = (4 * (Sprite.randomBelow(2) == 0 ? 1 : -1));
        popupSprite.velY = (4 * (Sprite.randomBelow(2) == 0 ? 1 : -1));
      }
      handleHits(popupSprite.bounds);
    }

    // When the hiding countdown runs out, links still in actions 21 to 24 with timer 0 go back to
    // action 3 and their saved colour.
    if (lastKey >= 0)
    {
      lastKey -= 1;
      if (lastKey < 0) {
        drawStart = null;

        for (Sprite node = firstSprite; 
          node != null; 
          node = node.chainNext) {
          if ((node.timer == 0) && (node.action >= 21) && (node.action <= 24))
          {
            node.setAction(3, 0);
            node.variant = node.savedVariant;
          }
        }
      }
    }
    // The sweeper rises 5 units a frame and ends, clearing bit 0x20, once it is above 16.
    if ((bubbleRadius & 0x20) != 0)
    {
      canvasGraphics.setColor(Sprite.colors[(colorKey & 0x7)]);
      activeSprite.render();
      activeSprite.posY -= 5;
      if (activeSprite.posY < 16)
      {
        activeSprite = null;
        clearState(32);
      }
    }
    updateSprites();

    if (holdBubble != null)
    {
      // Speed rule outside flags-2 mode, or in a challenge: past two thirds of the track
      // comboTimer is saved and then drops 2 a frame down to 98 (below). Falling back behind two
      // thirds restores baseScroll from the level record.
      if (((flags & 0x2) == 0) || (((flags & 0x2) != 0) && (levelIndex >= 0)))
      {
        if ((hasTarget) && (holdBubble.pathPos >> 8 > mapData.length * 2 / 3))
        {
          if (!isStageClear)
          {
            isStageClear = true;

            savedScroll = comboTimer;
          }
          else
          {
            comboTimer = savedScroll;
          }
        }
        else if ((isStageClear) && (holdBubble.pathPos >> 8 < mapData.length * 2 / 3))
        {
          isStageClear = false;

          comboTimer = baseScroll;
        }
        else if (!hasTarget) {
          comboTimer = baseScroll;
        }
      }
      holdBubble.syncPosition();

      if ((holdBubble.pathPos >> 8 < mapData.length * (3 + difficulty) / 10) && (!bonusActive))
        bonusActive = true;
    }
    if ((hasTarget) && (isStageClear) && (comboTimer > 98))
    {
      comboTimer -= 2;

      savedScroll = comboTimer;
    }

    // A bonus stage is won once the gauge is full.
    if ((bonusStageKind > 0) && (bonusIndexB >= gaugeMax)) {
      screenState = 20;
    }
    // A full gauge in normal mode turns the gauge off (-1), cuts away the chain behind
    // firstSprite, and with gameRule 2 explodes every link for points.
    if (((flags & 0x2) == 0) && (bonusIndexB >= gaugeMax))
    {
      bonusIndexA = -1;
      bonusIndexB = -1;

      dirtyFlags |= 16;
      if (firstSprite != null) {
        firstSprite.chainPrev = null;
      }

      if (gameRule == 2)
      {
        for (Sprite node = firstSprite; 
          node != null; 
          node = node.chainNext) {
          if ((node.action >= 21) && (node.action <= 24)) {
            scores[0] += 50L;
          }
          node.explode();
        }
      }
    }
    // An emptied chain wins a normal stage; in a challenge the achievement bit is set first.
    if ((firstSprite == null) && (bonusStageKind == 0))
    {
      if (levelIndex >= 0) {
        // Bit challengeBranch * 5 + levelIndex records a cleared level. Bit 30 is set once the
        // low 18 bits are exactly 8191, meaning bits 0..12 are set and 13..17 are clear.
        achievementBits |= 1 << challengeBranch * 5 + levelIndex;
        if ((achievementBits & 0x3FFFF) == 8191) {
          achievementBits |= 1073741824;
        }
      }
      screenState = 20;
    }

    // Only offer colours that are still present on the board
    if ((firstSprite != null) && (levelIndex != 4) && (gameRule != 1) && (gameRule != 2) && (bonusStageKind == 0))
    {
      // Each loop ends only once a colour among the first lanes sizes has a positive count.
      while (colorCounts[(loadedBall.variant & 0x7)] <= 0) {
        loadedBall.variant = Sprite.sizes[Sprite.randomBelow(lanes)];
      }
      while (colorCounts[(nextBall.variant & 0x7)] <= 0) {
        nextBall.variant = Sprite.sizes[Sprite.randomBelow(lanes)];
      }
    }
    // Flag 4 marks links to test for a match: tryCombo runs, the flag clears, and combo resets
    // unless the link is popping.
    for (Sprite node = firstSprite; 
      (node != null) && (node.alive); 
      node = node.chainNext) {
      if ((node.flags & 0x4) != 0)
      {
        Sprite.tryCombo(node);
        node.flags &= -5;

        if (node.action != 8) {
          node.combo = 0;
        }
      }
    }
    updateBullet();

    // A fresh loaded ball slides up one pixel a frame from 306 to 297 (76032 in 8.8).
    if (loadedBall.posY > 76032) {
      loadedBall.posY -= 256;
      if (loadedBall.parent != null) {
        loadedBall.parent.posY -= 1;
      }
    }

    canvasGraphics.setColor(Sprite.colors[(loadedBall.variant & 0x7)]);
    canvasGraphics.fillArc(bulletX - 3, bulletY - 3, 6, 6, 0, 360);

    cannon.render();

    if (loadedBall.parent != null) {
      loadedBall.parent.render();
    }
    else
      loadedBall.render();
    if (nextBall.parent != null) {
      nextBall.parent.render();
    }
    else
      nextBall.render();
    baseSprite.render();
    if (baseSprite.parent != null) {
      baseSprite.parent.render();
    }
    // The aim line is drawn after the balls and before the HUD.
    paintAim();

    drawHud();
    drawEvents();
  }

  /**
   * Moves and draws the ball in flight. The ball is dropped when marked needsRedraw or when it
   * leaves the screen left, right or top, and screenMode then returns to 0; tutorial step 0 ends
   * at once through state 20.
   */
  static final void updateBullet()
  {
    if (flyingBall == null)
    {
      return;
    }
    if (flyingBall != null)
    {
      flyingBall.update();

      if ((flyingBall.needsRedraw) || (flyingBall.posX >> 8 < 0) || (flyingBall.posX >> 8 > 240) || 
        (flyingBall.posY >> 8 < 0))
      {
        // Only a shot that flew off screen without being flagged changes the cursor variants,
        // depending on tutorialStep.
        if (!flyingBall.needsRedraw)
        {
          if (tutorialStep == 3) {
            loadedBall.variant = 17;
            nextBall.variant = 17;
          }
          else if (tutorialStep == 1) {
            nextBall.variant = 34;
          }
        }
        flyingBall.parent = null;
        flyingBall = null;
        screenMode = 0;
        if (tutorialStep == 0) {
          screenState = 20;
        }
        return;
      }
      flyingBall.render();
      if (flyingBall.action != 12) {
        // Every action except 12 leaves a dotted trail.
        drawTrail(flyingBall);
      }
      if ((flyingBall.parent != null) && (flyingBall.parent.mode == 3))
      {
        flyingBall.parent.render();
      }
    }
  }

  private static final int SC_WIDTH = 240;
  private static final int SC_HEIGHT = 320;
  /**
   * Playfield height below the 16-pixel top bar (LEVEL_SLY). Play screens clip to (0, 16, 240,
   * 294), the size of the back buffer.
   */
  private static final int GUIDE_H = 294;
  private static final int LEVEL_SLY = 16;
  private static final int MAX_SPRITES = 36;
  private static final int ACTION_FLOAT_IN = 21;
  private static final int ACTION_FALL = 20;
  /**
   * Sprite mode of the falling decorations that bounce on the floor in case 20 and in
   * updateSprites.
   */
  private static final int MODE_BLINK_DECOR = 4;
  private static final int STATE_CONFIRM = 18;

  static Image offscreenImage;
  static int tickCounter;
  static Graphics offscreenGraphics;
  static int stateParam;
  static boolean stateFlag;
  static int modeIndex = 0;
  static int selectedItem;
  static int[][] levelTable;
  static byte speedLevel = 1;
  static int menuScroll;
  static int frameTime;
  static Sprite overlaySprite;
  static int aimDy;
  static int popupState = 0;
  public static Image buttonImage;
  static int bonusCheck;
  static int removedCount;
  /**
   * Next eventQueue slot to fill; it counts down from 9 and wraps around.
   */
  static int eventSlot = 9;
  /**
   * Popup slots: [0] mode (0 means free), [1] number, [2] x, [3] y, [4] label id, [5] age in
   * frames.
   */
  static int[][] eventQueue = new int[10][6];
  /**
   * Number of mode 4 and mode 6 popups currently shown.
   */
  public static int eventCount = 0;
  public static int menuFlag;

  // Draws a dotted trail from the sprite's origin towards its position.
  static final void drawTrail(Sprite sprite) {
    // Twenty dots, each 3/20 of the last move apart, so the trail reaches back about 2.85 moves; a
    // 20-pixel move (5120) gives steps of 768, 3 pixels. Dots alternate sides by wobble, which
    // grows by one per dot and wraps after 8.
    int stepX = (sprite.posX - sprite.prevX) * 3 / 20;
    int stepY = (sprite.posY - sprite.prevY) * 3 / 20;
    int wobble = 0;
    for (int i = 0; i < 20; i++) {
      int x = (sprite.posX - stepX * i >> 8) + (i % 2 == 0 ? wobble : -wobble);
      int y = sprite.posY - stepY * i >> 8;
      // Each dot is a darker plus sign in the ball's palette colour with a white centre pixel.
      canvasGraphics.setColor(colorPalette[sprite.variant & 7] & 0xaaaaaa);
      canvasGraphics.drawLine(x - 2, y, x + 2, y);
      canvasGraphics.drawLine(x, y - 2, x, y + 2);
      canvasGraphics.setColor(16777215);
      canvasGraphics.drawLine(x, y, x, y);
      if (++wobble > 8) {
        wobble = 0;
      }
    }
  }

  /**
   * Updates the animation of the moving sprites.
   */
  static final void updateSprites() {
    Sprite sprite;

    int i = MAX_SPRITES;
    // Updates every sprite, from the last to the first.
    while (--i >= 0)
      if ((sprite = allSprites[i]) != null && sprite.alive) {
        sprite.update();
        if ((sprite.mode != MODE_BLINK_DECOR || sprite.posY >> 8 < (GUIDE_H - sprite.radius)))
          sprite.render();
        // Mode 3 sprites in action 0 show label 470 once they are past step 2.
        if ((sprite.mode == 3 && sprite.action == 0 && sprite.step > 2))
          drawWrappedText(labels[470], SC_WIDTH / 2, 147, 33, -2);
        if (sprite.mode == MODE_BLINK_DECOR) {
          if (sprite.action >= ACTION_FLOAT_IN && sprite.action <= 25 && sprite.timer == 0) {
            if (sprite.action >= ACTION_FLOAT_IN && sprite.action <= 24) {
              dirtyFlags |= 0x2;
              // Score by action: 21 gives 50 × (1 + 1) = 100, 22 gives 50, 23 gives 100 and 24
              // gives 250.
              int sc = 50 * (1 + (sprite.action - ACTION_FLOAT_IN - 1) * (sprite.action - ACTION_FLOAT_IN - 1));
              scores[0] += (long) sc;
              queueEvent(1, sc, 160, 25, 0);
            } else if (sprite.action == 25) {
              // Action 25 adds one retry, up to 9, and flashes label 223 at the bottom left.
              if (bonusCount < 9)
                bonusCount++;
              dirtyFlags |= 0x8;
              queueEvent(2, 0, 5, 310, 223);
            }
            sprite.alive = false;
            continue;
          }
          if (sprite.posX >> 8 <= SC_WIDTH && sprite.posX >> 8 >= 0) {
            if (sprite.posY >> 8 >= (GUIDE_H - sprite.radius)) {
              if (Sprite.randomBelow(2) > 0) {
                sprite.velY = -(sprite.velY >> 1);
              } else {
                sprite.alive = false;
              }
            }
          } else {
            sprite.alive = false;
          }
        } else if (sprite.animDone) {
          sprite.alive = false;
        }
      }
  }

  /**
   * Queues a popup for drawEvents.
   *
   * @param mode popup kind
   * @param number number shown
   * @param x x position
   * @param y y position
   * @param labelIndex index of the label shown
   */
  static final void queueEvent(int mode, int number, int x, int y, int labelIndex) {
    // eventQueue is a ring of 10 slots filled from index eventSlot downwards. A slot is free
    // while entry 0 is 0, so mode must be nonzero; when the target slot is still in use the event
    // is dropped and the index stays put.
    if (eventQueue[eventSlot][0] == 0) {
      eventQueue[eventSlot][0] = mode;
      eventQueue[eventSlot][1] = number;
      eventQueue[eventSlot][2] = x;
      eventQueue[eventSlot][3] = y;
      eventQueue[eventSlot][5] = 0;
      eventQueue[eventSlot][4] = labelIndex;
      eventSlot = (eventSlot + 10 - 1) % 10;
      if (mode == 6 || mode == 4) {
        eventCount++;
      }
    }
  }

  /**
   * Draws the queued popups and ages them in slot 5. Mode 1 points and mode 2 a label rise from
   * (x, y); mode 4 a label centred y pixels below the HUD, its points under it when non-zero; mode
   * 5 a count at the left with its label at x; mode 6 a number from x, its label just before it.
   * After 15 frames a popup is freed, and modes 4 and 6 give back their row in eventCount.
   */
  static final void drawEvents() {
    for (int i = 0; i < 10; i++) {
      int[] event = eventQueue[i];
      if (event[0] == 1) {
        // Modes 1 and 2 rise one pixel per frame of age.
        drawMappedText(Integer.toString(event[1]), labels[2], event[2], event[3] - event[5], 17, 0, true);
      } else if (event[0] == 2) {
        drawWrappedText(labels[event[4]], event[2], event[3] - event[5], Graphics.BOTTOM, 0);
      } else if (event[0] == 4) {
        // drawWrappedText returns the y under its last line, and the number goes there.
        int y = drawWrappedText(labels[event[4]], SC_WIDTH / 2, LEVEL_SLY + 4 + event[3], 17, 0);
        if (event[1] > 0) {
          drawMappedText(Integer.toString(event[1]), labels[2], SC_WIDTH / 2, y, 17, 0, true);
        }
      } else if (event[0] == 5) {
        drawMappedText(Integer.toString(event[1]), labels[1], 5, event[3], Graphics.TOP | Graphics.LEFT, 0, true);
        drawWrappedText(labels[event[4]], event[2], event[3], Graphics.TOP | Graphics.LEFT, 0);
      } else if (event[0] == 6) {
        if (event[4] > 0) {
          drawWrappedText(labels[event[4]], event[2], event[3], Graphics.RIGHT, 0);
        }
        drawMappedText(Integer.toString(event[1]), labels[2], event[2], event[3], Graphics.TOP | Graphics.LEFT, 0, true);
      }
      if (event[0] != 0 && ++event[5] >= 15) {
        if (event[0] == 4 || event[0] == 6) {
          eventCount--;
        }
        event[0] = 0;
      }
    }
  }

  /**
   * Always true, so case 20 moves on as soon as the effect pool is empty.
   */
  static final boolean canContinue() {
    return true;
  }

  /**
   * Prepares a tutorial stage: builds the chain (none for step 0), places it on the track, sets
   * fixed colours and special links, and spawns the instruction popup with the action for the
   * step.
   */
  static final void setupLevel() {

    dirtyFlags = 95;
    menuFlag = 0;
    isMusicPlaying = false;

    if (tutorialStep != 0) {
      buildRoute();

      Sprite s = holdBubble;

      // pathPos is in 8.8 track points: 88576 is point 346, 83200 is point 325 and 76288 is point
      // 298.
      if (tutorialStep == 7) {
        s.pathPos = 88576;
      } else if (tutorialStep >= 8) {
        s.pathPos = 83200;
      } else {
        s.pathPos = 76288;
      }

      s.trackIndex = s.pathPos >> 8;

      int i = 1;
      while (s != null) {
        // i counts links from holdBubble (1) along chainPrev; step 5 recolours the first link and
        // step 7 the fourth and fifth.
        if (tutorialStep == 5 && i == 1 || tutorialStep == 7 && i >= 4 && i <= 5) {
          s.variant = 17;

        }

        // Steps 8 and 9 turn the third link into a special link with its own action and bonusType.
        if (tutorialStep == 8 && i == 3) {
          s.setAction(44, 0);

          s.bonusType = 16;

          s.timer = -1;
          s.setVariant(504);

        } else if (tutorialStep == 9 && i == 3) {
          s.setAction(50, 0);
          s.bonusType = 1 << 10;
          s.timer = -1;
          s.setVariant(504);

        }
        if (s.chainPrev != null) {
          s.revivePrev();
          s = s.chainPrev;

          // Steps 4 and 6 make every following link variant 256, and step 4 also moves the second
          // link back to point 163 (41728 >> 8).
          if (tutorialStep == 4 || tutorialStep == 6) {
            if (s == holdBubble.chainPrev && tutorialStep == 4) {
              s.pathPos = 41728;
              s.trackIndex = s.pathPos >> 8;
            }
            s.variant = 256;
            s.setAction(35, 0);
          }
          i++;

        } else {
          break;
        }
      }
    } else {
      holdBubble = null;
      firstSprite = null;
    }
    comboTimer = 0;

    int i = 0;
    // Per step: the popup action that holds the instruction, and the colours that step needs.
    switch (tutorialStep) {
      case 0:
        i = 12;
        break;
      case 1:
        firstSprite.variant = 34;
        loadedBall.variant = 34;
        nextBall.variant = 34;
        i = 11;
        break;
      case 2:
        firstSprite.variant = 17;
        i = 11;
        break;
      case 3:
        firstSprite.variant = 17;
        nextBall.variant = 17;
        i = 14;
        break;
      case 4:
        i = 16;
        break;
      case 5:
        i = 11;
        break;
      case 6:
        loadedBall.variant = 17;
        nextBall.variant = 34;
        i = 10;
        break;
      case 7:
        loadedBall.variant = 17;
        i = 11;
        break;
      case 8:
      case 9:
        i = 11;
        break;
      default:
        break;
    }

    cannon.setAngle(45, 90, 0);
    // popupSprite is spawned at x 120 with the per-stage action chosen above.
    popupSprite = Sprite.spawnAt(3, i, 0, 120, cannon.posY - 65);
  }

  final void updateTutorial() {
    if (isKeyPressed(131072)) {
      savedState = screenState;
      loadScene(STATE_CONFIRM);
    }

    // While the game waits for fire's release, fire is ignored, and the release frame itself
    // returns before any update.
    if (waitFireRelease) {
      if (isKeyReleased(524800)) {
        waitFireRelease = false;
        return;
      }
      clearKeys(524800);
    }

    {
      int aimAngle = cannon.angle;
      // Each stage gates input by popupSprite's action and moves it on when the cannon angle
      // crosses a threshold. For example, stage 0 goes from 12 to 10 at angle 60 or less, then to
      // 11 at 90 or more.
      switch (tutorialStep) {
        case 0:
          if (popupSprite.action == 12) {
            clearKeys(1032);

            if (aimAngle <= 60)
              popupSprite.setAction(10, 0);
          }
          if (popupSprite.action == 10) {
            clearKeys(260);

            if (aimAngle >= 90)
              popupSprite.setAction(11, 0);
          }
          if (popupSprite.action == 11)
            clearKeys(524800);
          break;

        case 1:
        case 2:
          clearKeys(524800);
          break;

        case 3:
          if (popupSprite.action == 14) {
            clearKeys(4098);
            if (isKeyPressed(4098)) {
              int t = loadedBall.variant;
              loadedBall.variant = nextBall.variant;
              nextBall.variant = t;

              popupSprite.setAction(11, 0);

            }
          }
          if (popupSprite.action == 11)
            clearKeys(524800);
          break;

        case 4:
          // Step 4 keeps only flags 1, 64, 512 and 524288 (524865).
          clearKeys(524865);
          if (popupSprite.action == 16 && popupSprite.animDone) {
            popupSprite.setAction(8, 8);
          }
          if (popupSprite.action == 8 && popupSprite.animDone) {
            popupSprite.setAction(16, 8);
          }
          break;

        case 5:
          // Before isMusicPlaying is set only fire is allowed; after it is set no key is allowed.
          clearKeys(isMusicPlaying ? 0 : 524800);
          break;

        case 6:
          if (popupSprite.action == 10) {
            clearKeys(260);

            if (aimAngle >= 100
                || aimAngle >= 95 && holdBubble.chainPrev.variant != 17) {
              popupSprite.setAction(11, 0);
            }
          }
          if (popupSprite.action == 11) {
            clearKeys(isMusicPlaying ? 0 : 524800);
            if (aimAngle < 100
                && holdBubble.chainPrev.variant == 17) {

              popupSprite.setAction(10, 0);
              isMusicPlaying = false;
            }
          }
          // Step 6 keeps the gauge empty.
          if (firstSprite != null) {
            bonusIndexA = bonusIndexB = 0;
          }

          break;

        case 7:
          if (popupSprite.action == 11) {
            clearKeys(isMusicPlaying ? 0 : 524800);
            if (isMusicPlaying) {

              popupSprite.setAction(12, 0);
              isMusicPlaying = false;
            }
          }

          if (popupSprite.action == 12) {
            clearKeys(1032);

            if (aimAngle <= 80)
              popupSprite.setAction(11, 0);
          }

          break;

        case 8:
        case 9:
          clearKeys(524800);
          break;

        default:
          break;
      }
    }

    paintScreen();

    if (bonusActive) {
      // bonusActive drops once the front passes a fifth of the track.
      if (holdBubble.pathPos >> 8 > mapData.length / 5) {
        bonusActive = false;

      }
    }

    cannon.update();
    hintSprite.render();
    bannerSprite.render();

    Sprite label = firstSprite;
    if (label != null) {
      label.scale = 1;
      if ((bubbleRadius & 4) != 0) {
        Sprite s = holdBubble;
        do {
          s.update();
          if ((s = s.chainPrev) == null)
            break;
        } while (s.alive);
      } else {

        do {
          label.update();
          if ((label = label.chainNext) == null) {
            break;
          }
        } while (label.alive);
      }
      canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
      paintSprites(0);

      label = firstSprite;
      while (label != null && label.alive) {

        if (label.action == 8 && label.animDone) {
          removeSprite(label);
        }
        label = label.chainNext;
      }

    }

    updateSprites();

    // A gauge over gaugeMax outside flags-2 mode turns the gauge off and unlinks every link from
    // the next one, leaving firstSprite alone.
    if ((flags & 0x2) == 0 && bonusIndexA > gaugeMax) {

      bonusIndexA = bonusIndexB = -1;
      dirtyFlags |= 0x10;
      label = firstSprite;

      while (label != null) {
        if (label.chainPrev != null)
          label.chainPrev.chainNext = null;
        label = label.chainPrev;
      }

      if (firstSprite != null)

        firstSprite.chainPrev = null;
    }

    // Instruction text: labels 340 to 343 for steps 1 to 4 (step 2 moves to 342 once
    // isMusicPlaying is set) and 345 to 347 for steps 5 to 7.
    if (tutorialStep >= 1 && tutorialStep <= 4 || tutorialStep >= 5
        && tutorialStep <= 7) {
      int i = -1;
      if (tutorialStep >= 1 && tutorialStep <= 4) {
        i = 340 + tutorialStep - 1;
      }
      if (tutorialStep == 2 && isMusicPlaying)
        i++;
      if (tutorialStep >= 5) {
        i = 345 + tutorialStep - 5;
      }
      drawWrappedText(labels[i], SC_WIDTH / 2, 122, 17, 0);
    }

    label = firstSprite;
    while (label != null && label.alive) {
      if ((label.flags & 4) != 0) {
        Sprite.tryCombo(label);
        label.flags &= ~4;
        if (label.action != 8)
          label.combo = 0;
      }
      label = label.chainNext;
    }

    updateBullet();

    if (popupSprite != null)
      popupSprite.render();

    drawHud();

    if (loadedBall.posY > 76032) {
      loadedBall.posY -= 1 << 8;

      if (loadedBall.parent != null) {
        loadedBall.parent.posY--;
      }

    }

    canvasGraphics.setColor(Sprite.colors[loadedBall.variant & 0x7]);
    canvasGraphics.fillArc(bulletX - 3, bulletY - 3, 6, 6, 0, 360);
    cannon.render();

    if (loadedBall.parent != null) {
      loadedBall.parent.render();
    } else {
      loadedBall.render();
    }

    nextBall.render();
    baseSprite.render();
    paintAim();
  }

  /**
   * Explodes every live link whose track point lies within about 45 pixels (by approxDistance) of
   * (centerX, centerY), walking from firstSprite along chainNext.
   */
  static final void hitSprites(int centerX, int centerY) {
    Sprite sprite = firstSprite;
    int i, j;
    i = centerX;
    j = centerY;
    while (sprite != null && sprite.alive) {
      if (Sprite.approxDistance(((mapData[sprite.trackIndex] & 0xff00) >> 8) - i, (mapData[sprite.trackIndex] & 0xff) - j) < 45)
        sprite.explode();
      sprite = sprite.chainNext;
    }
  }

  /**
   * Explodes the links whose synced position lies inside the box pos, skipping those in actions 8,
   * 10 and 11; links in actions 21 to 24 add 50 points.
   */
  static final void handleHits(int pos[]) {
    Sprite sprite = firstSprite;
    while (sprite != null && sprite.alive) {
      sprite.syncPosition();
      if ((Sprite.inBox(sprite.posX, sprite.posY, pos))
          && sprite.action != 8
          && sprite.action != 11 && sprite.action != 10) {

        if (sprite.action >= ACTION_FLOAT_IN && sprite.action <= 24) {
          scores[0] += 50;
        }

        sprite.explode();
      }
      sprite = sprite.chainNext;
    }
  }

  /**
   * Redraws the HUD parts named in dirtyFlags by restoring their rectangles from buttonImage and
   * drawing over them, clearing each bit when done. The buttons, the challenge timer and the
   * challenge counter are drawn every frame. layoutCoords holds rectangles as x, y, width and
   * height, four entries each.
   */
  static final void drawHud() {
    if (dirtyFlags != 0) {
      if ((dirtyFlags & 4) != 0) {
        canvasGraphics.setClip(0, SC_HEIGHT - layoutCoords[7],
            layoutCoords[6], layoutCoords[7]);
        canvasGraphics.drawImage(buttonImage, 0, SC_HEIGHT,
            Graphics.BOTTOM | Graphics.LEFT);
        canvasGraphics.setClip(0, 0, layoutCoords[2],
            layoutCoords[3]);
        canvasGraphics.drawImage(buttonImage, 0, 0, Graphics.TOP
            | Graphics.LEFT);

        drawOutlinedText(currentMessage,
            layoutCoords[16], layoutCoords[17], 20, 0);

        // The row number shows in normal play and in challenges 0 to 2, but not in the tutorial:
        // currentRow + 1, or challengeBranch + 1 in a challenge.
        if ((flags & 0x2) == 0 || (levelIndex < 3 && levelIndex >= 0)) {
          if (tutorialStep < 0) {
            drawMappedText(Integer.toString(levelIndex < 0 ? currentRow + 1
                : challengeBranch + 1),
                labels[1], layoutCoords[16],
                layoutCoords[17], Graphics.TOP | Graphics.LEFT, 0, true);
          }
        }

        dirtyFlags &= ~0x4;
      }
      // score
      if ((dirtyFlags & 0x2) != 0) {

        // The score is right-aligned to the right edge of rectangle 5 (entries 20 to 23).
        canvasGraphics.setClip(layoutCoords[20],
            layoutCoords[21], layoutCoords[22],
            layoutCoords[23]);
        canvasGraphics.drawImage(buttonImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        drawMappedText(Integer.toString((int) scores[0]), labels[2],
            layoutCoords[20] + layoutCoords[22],
            layoutCoords[21], Graphics.TOP | Graphics.RIGHT, -2, true);

        dirtyFlags &= ~0x2;
      }

      if ((dirtyFlags & 0x10) != 0 && (flags & 0x2) == 0) {
        // The bar shows the part left; gaugeMax 400, bonusIndexB 100 and a width of 80 give 60
        // pixels. The marker image is then drawn at the bar's end.
        int gaugeWidth = bonusIndexB < 0 ? 0 : ((gaugeMax - bonusIndexB)
            * layoutCoords[30] / gaugeMax);

        canvasGraphics.setClip(layoutCoords[28], layoutCoords[29], gaugeWidth
            + 2 + layoutCoords[14], layoutCoords[31]);
        canvasGraphics.drawImage(buttonImage, 0, SC_HEIGHT,
            Graphics.BOTTOM | Graphics.LEFT);
        canvasGraphics.setColor(0xff8800);
        canvasGraphics.fillRect(layoutCoords[28],
            layoutCoords[29] + 2, gaugeWidth, layoutCoords[31]);
        canvasGraphics.setClip(layoutCoords[28] + gaugeWidth,
            layoutCoords[29], layoutCoords[14],
            layoutCoords[15]);
        canvasGraphics.drawImage(buttonImage, layoutCoords[28] + gaugeWidth
            - layoutCoords[12], layoutCoords[29]
            - layoutCoords[13], Graphics.TOP | Graphics.LEFT);
        dirtyFlags &= ~0x10;
      }
      // The retry counter is drawn only off the menus, with no hint, outside challenges and
      // outside the tutorial; until then the bit stays set.
      if ((dirtyFlags & 0x8) != 0
          && screenState != 100 && hintIndex == 0 && levelIndex < 0) {
        if (tutorialStep < 0) {

          canvasGraphics.setClip(0, SC_HEIGHT - layoutCoords[11],
              layoutCoords[10], layoutCoords[11]);
          canvasGraphics.drawImage(buttonImage, 0 - layoutCoords[8],
              SC_HEIGHT - layoutCoords[11]
                  - layoutCoords[9], Graphics.TOP | Graphics.LEFT);

          drawMappedText(Integer.toString(bonusCount), labels[1],
              layoutCoords[24], layoutCoords[25], 20, 0, true);

          dirtyFlags &= ~0x8;
        }
      }

      if ((dirtyFlags & 0x40) != 0
          && screenState != 100) {
        canvasGraphics.setClip(0, 280, SC_WIDTH, 40);
        drawColoredText("Menu ", 2, SC_HEIGHT, Graphics.BOTTOM | Graphics.LEFT,
            0, 43775);

      }
    }

    if (gameRule == 2) {

      canvasGraphics.setClip(0, 0, SC_WIDTH, SC_HEIGHT);
      for (int i = buttons.length - 1; i >= 0; --i) {
        buttons[i].render();
      }
    } else if (levelIndex >= 0 && screenState == 11) {
      canvasGraphics.setClip(layoutCoords[48], layoutCoords[49],
          layoutCoords[50], layoutCoords[51]);
      canvasGraphics.drawImage(buttonImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawTimer();

    }

    if (levelIndex >= 0) {
      int limit = 0;
      int current = 0;

      // delays is indexed by levelIndex * 3 + challengeBranch. Levels 4 and 5 count down from the
      // limit, and levels 0 to 3 count up.
      if (levelIndex >= 4 && levelIndex <= 5) {
        current = delays[levelIndex * 3 + challengeBranch] - bonusCounter;
        limit = delays[levelIndex * 3 + challengeBranch];
      } else if (levelIndex >= 0 && levelIndex <= 3) {
        current = bonusCounter;
        limit = delays[levelIndex * 3 + challengeBranch];
      }

      if (limit > 0) {
        canvasGraphics.setColor(0xff0000);
        String text = labels[5];
        int xl = 0;
        // Digits are laid out leftward from xl according to digit count: limit 50 puts xl at 150,
        // and current 7 puts xr at 130.
        if (limit >= 100) {
          xl = 140;
        } else if (limit >= 10) {
          xl = 140 + 10;
        } else
          xl = 140 + 10 + 10;

        int xr = 0;
        if (current >= 100) {
          xr = xl - 10 * 4;
        } else if (current >= 10) {
          xr = xl - 3 * 10;
        } else {
          xr = xl - 2 * 10;
        }

        drawMappedText(Integer.toString(current < 0 ? 0 : current), text, xr,
            layoutCoords[3], Graphics.TOP | Graphics.LEFT, 0, true);
        drawMappedText(Integer.toString(limit), text, xl, layoutCoords[3],
            Graphics.TOP | Graphics.LEFT, 0, true);

        drawWrappedText(labels[257], xl - 10, layoutCoords[3], 20, 1);
      }
    }

    // Leaves the playfield clip set for the sprite drawing that follows in updateTutorial.
    canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
  }

  // Draws the level timer as a clock.
  static final void drawTimer() {

    // Only levels 0, 1 and 5 have a clock; their limits come from levelTimeLimits at levelIndex *
    // 3 + challengeBranch.
    if (levelIndex == 5 || levelIndex == 0 || levelIndex == 1) {
      canvasGraphics.setColor(0xff0000);

      int limit = levelTimeLimits[levelIndex * 3 + challengeBranch];

      short xtrim = layoutCoords[48], ytrim = layoutCoords[49];

      canvasGraphics.setClip(xtrim, ytrim, layoutCoords[50],
          layoutCoords[51]);

      if (limit > 0) {
        // Ten ticks make one unit, and unitsLeft is split into mm:ss digits. For example, limit
        // 120 and elapsedTicks 250 give unitsLeft 95, drawn as 01:35.
        int unitsLeft = limit - (elapsedTicks / 10);
        int minuteTens = unitsLeft / 60 / 10;
        int minuteUnits = unitsLeft / 60 % 10;
        int secondTens = unitsLeft % 60 / 10;
        int secondUnits = unitsLeft % 60 % 10;
        String text = labels[2];

        // Below 10 units left the clock blinks, showing only on ticks 5 to 9 of each ten.
        if (unitsLeft >= 10 || elapsedTicks % 10 >= 5) {
          drawMappedText(Integer.toString(minuteTens), text, xtrim, ytrim, Graphics.TOP | Graphics.LEFT, 0, true);
          drawMappedText(Integer.toString(minuteUnits), text, xtrim + 10, ytrim,
              Graphics.TOP | Graphics.LEFT, 0, true);
          drawMappedText(Integer.toString(secondTens), text, xtrim + 10 + 10 + 6, ytrim,
              Graphics.TOP | Graphics.LEFT, 0, true);
          drawMappedText(Integer.toString(secondUnits), text, xtrim + 10 + 10 + 10
              + 6, ytrim, Graphics.TOP | Graphics.LEFT, 0, true);
          drawWrappedText(labels[256], xtrim + 10 * 2, ytrim, 20, 0);
        }

      }

      canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);

    }
  }

  /**
   * Fires the loaded ball and prepares the next one.
   *
   * @return false when a ball is already in flight
   */
  static final boolean advanceBall() {
    // flyingBall is non-null while a ball is in flight, and only one may fly at a time.
    if (flyingBall != null) {
      return false;
    }
    // Fire.
    loadedBall.posY = 76032;
    loadedBall.setAction(2, 0);
    if (tutorialStep < 0) {
      cannon.velX = cannon.velX + 20;
    }
    updateBallVelocity();

    // The fired ball becomes flyingBall, the waiting ball moves into the launcher and a new
    // waiting ball is spawned; flag 0x400 marks the waiting one.
    flyingBall = loadedBall;
    nextBall.flags &= ~0x400;
    loadedBall = nextBall;// fills the empty launcher
    loadedBall.setAction(1, 0);
    loadedBall.posX = startX << 8;
    loadedBall.posY = 78336;
    if (loadedBall.parent != null) {
      loadedBall.parent.posX = (startX);
      loadedBall.parent.posY = 306;
    }
    nextBall = Sprite.spawnRandom(-1, -1, true);

    // Effect 0x2000 keeps new balls in colorKey.
    if ((bubbleRadius & 0x2000) != 0) {
      nextBall.variant = colorKey;
    }

    if (levelIndex == 4) {
      // Challenge 4 deals only the two colours picked in handleAction.
      nextBall.variant = Sprite.sizes[choices[Sprite
          .randomBelow(2)]];
    }

    if (gameRule == 2) {
      nextBall.variant = buttons[(~nextBall.variant >>> 1)
          % buttons.length].variant;
    }
    nextBall.posX = startY << 8;
    nextBall.posY = 76800;
    nextBall.flags |= 0x400;

    // Bonus stages: while any ball is shown, both launcher colours are rerolled until each is a
    // colour that is present; with no ball shown, both are random.
    if (bonusStageKind > 0) {
      boolean t = false;
      int i = 0;
      while (i < enemies.length) {
        if (!enemies[i].alive) {
          i++;
          continue;
        }
        while (colorCounts[(loadedBall.variant & 0x7)] <= 0) {
          loadedBall.variant = Sprite.sizes[Sprite.randomBelow(5)];
        }
        while (colorCounts[(nextBall.variant & 0x7)] <= 0) {
          nextBall.variant = Sprite.sizes[Sprite.randomBelow(5)];
        }
        t = true;
        break;
      }
      if (!t) {
        nextBall.variant = Sprite.sizes[Sprite.randomBelow(5)];
        loadedBall.variant = Sprite.sizes[Sprite.randomBelow(5)];
      }
    }
    nextBall.combo = 13;
    return true;
  }

  /**
   * Computes the X and Y speed from the aim.
   */
  static final void updateBallVelocity() {
    // 14336 is 14 × 1024, so a unit aim of 1024 gives 14336 in 8.8, which is 56 pixels a frame; y
    // is negated because screen y grows downward.
    loadedBall.velX = 14336 * aimDx >> 10;
    loadedBall.velY = -(14336 * aimDy >> 10);
  }

  /**
   * Removes a sprite.
   *
   * @param sprite the sprite to remove
   */
  static final void removeSprite(Sprite sprite) {

    Sprite next = sprite.chainNext;

    // This was the last link of a normal-mode chain, so the chain is gone, and cameraY keeps where
    // it was for the win walk.
    if (sprite.chainNext == null && sprite.chainPrev == null
        && (flags & 2) == 0) {
      cameraY = firstSprite.pathPos;
      firstSprite = null;
      holdBubble = null;
    } else {
      // Removing firstSprite moves it to its chainPrev, which buildTrack refills with 20 links
      // when that is the last one, or else to its chainNext.
      if (sprite == firstSprite) {
        if (firstSprite.chainPrev != null) {
          if (firstSprite.chainPrev.chainPrev == null) {
            buildTrack();
          }
          pushSprite(firstSprite.chainPrev);
        } else {
          pushSprite(firstSprite.chainNext);
        }
      }
      if (sprite.chainNext == null) {
        if (sprite.chainPrev == null) {
          System.out.println("this is the bug you find");
          cameraY = firstSprite.pathPos;
          firstSprite = null;
          holdBubble = null;
        } else {
          sprite.chainPrev.chainNext = null;

          holdBubble = sprite.chainPrev;
          if (holdBubble.altNext != null)
            holdBubble.altNext = null;
        }
      } else if (sprite.chainPrev == null) {
        sprite.chainNext.chainPrev = null;
      } else if (tutorialStep >= 0) {
        // Tutorial stages just unlink the middle link.
        sprite.chainNext.chainPrev = sprite.chainPrev;
        sprite.chainPrev.chainNext = sprite.chainNext;
      } else {
        // In normal play (tutorialStep below zero) a removed middle sprite stays linked to its
        // neighbours through altNext and altPrev while it plays ACTION_FALL, and the main chain is
        // rejoined around every falling neighbour. This needs a non-falling sprite on each side,
        // or the walks below reach null.
        if (sprite.altNext != null) {
          sprite.altNext.altPrev = sprite;
          sprite.chainNext = sprite.altNext;
        } else {
          sprite.chainNext.altPrev = sprite;
        }

        if (sprite.altPrev != null) {
          sprite.altPrev.altNext = sprite;
          sprite.chainPrev = sprite.altPrev;
        } else {
          sprite.chainPrev.altNext = sprite;
        }

        sprite.setAction(ACTION_FALL, 0);

        Sprite s1 = sprite.chainPrev, s2 = sprite.chainNext;
        while (s1.action == ACTION_FALL)
          s1 = s1.chainPrev;
        while (s2.action == ACTION_FALL)
          s2 = s2.chainNext;
        s2.chainPrev = s1;
        s1.chainNext = s2;
        // The drop check below then starts from the first non-falling sprite after the gap, not
        // from sprite's old neighbour.
        next = s2;

      }
    }

    // Colour counts and score change only while bonusStageKind is 0; sprites with flag 0x200 add no
    // score or gauge.
    if (bonusStageKind == 0) {
      colorCounts[sprite.variant & 0x7]--;

    }

    // Every removal counts toward the flags-2 mode thresholds in updateGame.
    clearedCount++;

    // A drop set up here carries sprite's combo; it grows by one only when sprite was not itself a
    // pending hit and next is not already in action 8.
    if (next != null) {
      if (Sprite.canDrop(next)) {

        next.pendingHits = 1;
        next.combo = sprite.combo;

        if (sprite.pendingHits == 0 && next.action != 8) {
          next.combo = sprite.combo + 1;
        }
      }
    }

    dirtyFlags |= 2;

    if ((sprite.flags & 0x200) == 0) {
      if (bonusStageKind == 0) {
        scores[0] += 10;
        if (bonusIndexA != -1) {
          if (bonusStageKind == 0) {
            // gaugeMax is the record's value times 4 and each link adds 4, so the record value is
            // the number of links that fills the gauge.
            bonusIndexA += 4;
            dirtyFlags |= 0x10;
          }
        }
      }
    }

    // With gameRule above 0, holdBubble goes into action 8 once it has at most one predecessor
    // left.
    if (gameRule > 0 && holdBubble != null
        && (holdBubble.chainPrev == null || holdBubble.chainPrev.chainPrev == null)) {

      holdBubble.setAction(8, 0);
    }
  }
    static int pressedKeys;

    // Menu to return to after a sub screen.
    static int returnMenu;
    static final int[] stageTypes = {0, 1, 1, 1, 5, 3, 3, 5, 4, 4};
    static final int[] bonusValues = {5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40, 70, 100, 300, 1, 1, 1, 1};
    static int stageNumber;
    static final int[] levelTiers = {0, 1, 3, 1, 2, 2, 2, 2, 3, 2, 4, 4, 1, 3, 4, 5, 5, 5};
    static boolean vibrationEnabled;
    static int hudState;
    static int levelTime;
    static int levelShots;
    static int levelBonus;
    static Sprite firstSprite2;
    /**
     * Image 493 on the title, then 494 once the menus have loaded; paintScreen draws it on menus
     * 1, 11 and 16.
     */
    public static Image helpImage;
    static byte[] audioBuffer;
    static int lastAction;
    static int hitX;
    static int hitY;
    static int accuracyBonus;
    static int aimVelY;
    static boolean hitFound;
    /**
     * The font is created once, when the class is initialized.
     */
    static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Starts the timed effects in mask. Each bit sets its countdown from actionMasks plus its side
     * effects, and all bits are then ORed into bubbleRadius. Bits 0x1, 0x4 and 0x800 clear one
     * another, and 0x4 and 0x800 also switch plain links (actions 3 to 7) to actions 5 and 7.
     */
    static final void applyStateMask(int mask) {
        if ((mask & 0x1) != 0) {
            bubbleRadius = bubbleRadius & -5;
            bubbleRadius = bubbleRadius & -2049;
            actionFlags[0] = actionMasks[0];
        }
        if ((mask & 0x2) != 0) {
            setSpriteAnim(52, true);
            actionFlags[1] = actionMasks[1];
        }
        if ((mask & 0x4) != 0) {
            bubbleRadius = bubbleRadius & -2;
            bubbleRadius = bubbleRadius & -2049;
            actionFlags[2] = actionMasks[2];
            for (Sprite ent = firstSprite; ent != null; ent = ent.chainNext) {
                if (ent.action >= 3 && ent.action <= 7) {
                    ent.setAction(5, 8);
                }
            }
        }
        if ((mask & 0x8) != 0) {
            actionFlags[3] = actionMasks[3];
        }
        if ((mask & 0x10) != 0) {
            setSpriteAnim(1, false);
            actionFlags[4] = actionMasks[4];
        }
        if ((mask & 0x20) != 0) {
            // The sweeper spawns at y 0x136 (310), tinted with colorKey, and runs until it leaves
            // the top; -1 means no countdown.
            activeSprite = Sprite.spawnAt(4, 72, 0, 0, 0x136);
            activeSprite.sheet.imageSheet.selectPalette(colorKey & 0x7);
            actionFlags[5] = -1;
        }
        if ((mask & 0x40) != 0) {
            // The walker starts 17 points before the track end.
            cameraY = mapData.length - 17 << 8;
            initScoreSprite();
            actionFlags[6] = -1;
        }
        if ((mask & 0x80) != 0) {
            setSpriteAnim(65, false);
            actionFlags[7] = actionMasks[7];
        }
        if ((mask & 0x100) != 0) {
            // Colour hiding: plain links take a random action 21 to 24 and variant 504, and keep
            // their colour in savedVariant until lastKey runs out.
            for (Sprite ball = firstSprite; ball != null; ball = ball.chainNext) {
                if (ball.action >= 3 && ball.action <= 7) {
                    ball.setAction(21 + Sprite.randomBelow(4), 0);
                    ball.savedVariant = ball.variant;
                    ball.variant = 504;
                }
            }
            lastKey = 80;
            drawStart = firstSprite;
            actionFlags[8] = actionMasks[8];
        }
        if ((mask & 0x200) != 0) {
            actionFlags[9] = actionMasks[9];
        }
        if ((mask & 0x400) != 0) {
            actionFlags[10] = actionMasks[10];
        }
        if ((mask & 0x800) != 0) {
            bubbleRadius = bubbleRadius & -5;
            bubbleRadius = bubbleRadius & -2;
            actionFlags[11] = actionMasks[11];
            for (Sprite ball = firstSprite; ball != null; ball = ball.chainNext) {
                if (ball.action >= 3 && ball.action <= 7) {
                    ball.setAction(7, 8);
                }
            }
        }
        if ((mask & 0x1000) != 0) {
            actionFlags[12] = actionMasks[12];
            // The base overlay depends on which side the base is on: 60 or 62 right of x 120, 61
            // or 63 left of it.
            int overlayAnim = 61;
            if (baseSprite.posX > 120) {
                overlayAnim = 60;
            }
            baseSprite.parent = Sprite.spawnAt(3, overlayAnim, 0, baseSprite.posX, baseSprite.posY);
        }
        if ((mask & 0x2000) != 0) {
            loadedBall.variant = colorKey;
            nextBall.variant = colorKey;
            actionFlags[13] = actionMasks[13];
            int overlayAnim = 63;
            if (baseSprite.posX > 120) {
                overlayAnim = 62;
            }
            baseSprite.parent = Sprite.spawnAt(3, overlayAnim, 0, baseSprite.posX, baseSprite.posY);
        }
        if ((mask & 0x4000) != 0) {
            // Bit 0x4000 makes cannon.velX negative, which hides the aim line in paintAim, and
            // shows label 0x19a (410).
            baseSprite.setAction(6, 0);
            cannon.velX = -1;
            queueEvent(4, 0, 0, 163, 0x19a);
            actionFlags[14] = actionMasks[14];
        }
        bubbleRadius = bubbleRadius | mask;
    }

    /**
     * Ends the effects in mask and drops the objects tied to bits 64 (walker), 512 (popup) and
     * 4096 or 8192 (base overlay); the status text is cleared too. updateGame calls it when a
     * countdown reaches 0.
     */
    static final void clearState(int mask) {
        statusText = "";
        if (mask == 64) {
            bonusCheckSprite = null;
        }
        if (mask == 512) {
            popupSprite = null;
        }
        if (mask == 4096 || mask == 8192) {
            baseSprite.parent = null;
        }
        bubbleRadius = bubbleRadius & ~mask;
    }

    /* Draws the current screen: title, menus, help pages or the game board. */
    static final void paintScreen() {
        // Outside the menus only the back buffer is drawn, under the 16-pixel top bar.
        if (screenState != 100) {
            canvasGraphics.drawImage(titleImage, 0, 16, Graphics.LEFT|Graphics.TOP);
            return;
        }
        int scrId = currentMenu;
        if (scrId != 18 && scrId != 28 && (scrId < 41 || scrId > 53)) {
            if (scrId == 0) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, SC_WIDTH, SC_HEIGHT);
                canvasGraphics.drawImage(titleImage, 120, 160-titleImage.getHeight(), Graphics.TOP|Graphics.HCENTER);
                return;
            }
            if (scrId == 3) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, SC_WIDTH, SC_HEIGHT);
                if (menuFlag < 0) {
                    gameOverSprite.setAction(1, 0);
                }
                if (gameOverSprite.action == 1 && gameOverSprite.animDone) {
                    gameOverSprite.setAction(0, 0);
                }
                gameOverSprite.render();
                if (stagesWon == 0 && gameOverSprite.action == 0) {
                    popupSprite.render();
                    drawOutlinedText(menuStr[473], 0x0A, 16, Graphics.LEFT|Graphics.TOP, -1);
                }
                if (stagesWon >= 6) {
                    loseSprite.render();
                    if (loseSprite.action >= 14 && loseSprite.action <= 19 && loseSprite.animDone) {
                        loseSprite.setAction(((loseSprite.action + 6) - 1), 0);
                    }
                }
                menuButtonD.render();
                if (groupsCleared > 0) {
                    for (int i = 0; i < 6; i++) {
                        // Draws bonus actions 8 through 8 + groupsCleared, capped at 13.
                        if (i <= groupsCleared) {
                            bonusMenu.setAction(8+i, 0);
                            bonusMenu.render();
                        }
                    }
                    return;
                }
                return;
            }
            if (scrId == 1) {
                paintMenuBackground();
                canvasGraphics.drawImage(helpImage, 120, ((320-helpImage.getHeight()) >> 1), Graphics.TOP|Graphics.HCENTER);
                return;
            }
            if (scrId == 16) {
                paintMenuBackground();
                canvasGraphics.drawImage(helpImage, 120, (((320-helpImage.getHeight()) >> 1) - ((menuFlag - (menuFlag < 4 ? menuFlag : 3)) * 20)), Graphics.TOP|Graphics.HCENTER);
                return;
            }
            if (scrId > 1) {
                if (scrId == 14) {
                    gameOverSprite.render();
                    return;
                }
                // Screen 10 draws the board unless returnMenu is 11, and screen 8 unless returnMenu
                // is 29.
                // Screens 68 to 70 always draw the board, as does any screen when no menu
                // background is loaded. Otherwise the menu background is drawn.
                if ((scrId == 10 && (scrId != 10 || returnMenu != 11)) || ((scrId == 8 && (scrId != 8 || returnMenu != 29)) || (scrId >= 68 && scrId <= 70) || menuBackground == null)) {
                    canvasGraphics.drawImage(titleImage, 0, 16, Graphics.LEFT|Graphics.TOP);
                    paintGrid();
                    dirtyFlags |= 95;
                    drawHud();
                } else {
                    paintMenuBackground();
                }
                if (scrId == 11) {
                    canvasGraphics.drawImage(helpImage, 120, 0x20, Graphics.TOP|Graphics.HCENTER);
                    return;
                }
                return;
            }
            return;
        }
        canvasGraphics.drawImage(titleImage, 0, 16, Graphics.LEFT|Graphics.TOP);
        paintGrid();
        dirtyFlags |= 95;
        drawHud();
    }

    static final void paintMenuBackground() {
        int i = 0;
        if (currentMenu == 17 || currentMenu == 60 || currentMenu == 29 || (currentMenu >= 82 && currentMenu <= 88) || ((currentMenu >= 37 && currentMenu <= 40) || (currentMenu >= 41 && currentMenu <= 53))) {
            i = 2;
        }
        menuBackground.setAction(i, 0);
        menuBackground.render();
    }

    static final void paintGrid() {
        canvasGraphics.setColor(0x666666);
        canvasGraphics.setStrokeStyle(Graphics.DOTTED);
        for (int i = 0x136; i >= 16; i -= 3) {
            canvasGraphics.drawLine(0, i, 240, i);
        }
    }

    static final void paintSprites(int minVariant) {
        Sprite target = lastKey < 0 ? firstSprite : drawStart;
        if ((bubbleRadius & 1) != 0) {
            Sprite markerEnt = Sprite.spawnAt(3, 55, 0, target.posX, target.posY);
            markerEnt.render();
        }
        while (target != null) {
            if ((bubbleRadius & 1) != 0) {
                if (target.chainNext != null) {
                    Sprite nextMarker = Sprite.spawnAt(3, 55, 0, target.chainNext.posX, target.chainNext.posY);
                    nextMarker.render();
                }
            }
            target.render();
            if (levelIndex == 2 || gameRule == 3) {
                Sprite sprite;
                if (firstSprite != holdBubble && (target != holdBubble || target.variant != target.chainPrev.variant)) {
                    sprite = target.chainPrev;
                } else {
                    sprite = target;
                }
                if (sprite != null) {
                    if (levelIndex == 2 && sprite.scale == minVariant && minVariant >= 4) {
                        String variantStr = Integer.toString(sprite.scale);
                        drawMappedText(variantStr, labels[1], sprite.posX - 2, sprite.posY - 16, Graphics.LEFT|Graphics.TOP, 0, true);
                    } else if (gameRule == 3 && sprite.scale >= 3 && (sprite == holdBubble || (sprite != holdBubble && sprite.scale > sprite.chainNext.scale))) {
                        // sparkles along the chain back to its first element
                        while (true) {
                            int x = (sprite.posX + Sprite.randomBelow(17)) - 8;
                            int y = (sprite.posY + Sprite.randomBelow(17)) - 8;
                            canvasGraphics.setColor(0xFFFFFF);
                            canvasGraphics.drawLine(x - 4, y, x + 4, y + 1);
                            canvasGraphics.drawLine(x, y - 4, x + 1, y + 4);
                            canvasGraphics.setColor(0xFFFFFF);
                            canvasGraphics.drawLine(x, y, x, y);
                            if (sprite.scale == 1) {
                                break;
                            }
                            sprite = sprite.chainPrev;
                        }
                    }
                }
            }
            target = target.chainNext;
        }
    }

    static final Sprite spawnEffect(int typeId, int action, int variant, int x, int y) {
        int startIdx;
        int endIdx;
        if (typeId == 4) {
            startIdx = 0;
            endIdx = 25;
        } else if (typeId == 0) {
            startIdx = 25;
            endIdx = 31;
        } else {
            startIdx = 31;
            endIdx = 36;
        }
        for (int i = endIdx; i-- > startIdx; ) {
            if (allSprites[i] == null || !allSprites[i].alive) {
                if (allSprites[i] == null) {
                    allSprites[i] = Sprite.spawnOfType(typeId, action, variant);
                }
                allSprites[i].alive = true;
                allSprites[i].flags = 0;
                allSprites[i].posX = x;
                allSprites[i].posY = y;
                allSprites[i].setAction(action, variant);
                return allSprites[i];
            }
        }
        return null;
    }

    static final void copyPhysics(Sprite dst, Sprite src) {
        if (src.action >= 21 && src.action <= 24) {
            dst.velX = (240 - src.posX >> 2) << 8;
            dst.velY = (16 - src.posY >> 2) << 8;
            dst.timer = 4;
        } else if (src.action == 25) {
            dst.velX = (-(src.posX >> 2)) << 8;
            dst.velY = (310 - src.posY >> 2) << 8;
            dst.timer = 4;
        } else {
            dst.velX = Sprite.randomBelow(2) > 0 ? 0x400 : -1024;
            dst.velY = -3840;
        }
        dst.variant = src.variant;
        dst.radius = src.radius;
        dst.combo = src.combo;
        if ((src.flags & 0x100) != 0) {
            dst.flags |= 0x100;
        }
    }

    public final void showNotify() {
        clearKeys(0);
        dirtyFlags |= 95;
    }

    public final void hideNotify() {
        if (screenState == 11 || screenState == 21 || screenState == 13 || screenState == 14) {
            savedState = screenState;
            loadScene(18);
        }
    }

    static final void resetGame() {
        int i;
        for (i = 36; --i >= 0; ) {
            allSprites[i] = null;
        }
        for (int i2 = 10; --i2 >= 0; ) {
            eventQueue[i2][0] = 0;
        }
        if (bonusStageKind > 0) {
            for (int i3 = enemies.length - 1; i3 >= 0; i3--) {
                if (enemies[i3] != null) {
                    enemies[i3] = null;
                }
            }
        }
        eventCount = 0;
        startTime = 0;
        Sprite sprite = holdBubble;
        holdBubble = null;
        firstSprite = null;
        while (sprite != null) {
            Sprite prev = sprite.chainPrev;
            if (prev != null) {
                prev.chainNext = null;
            }
            sprite = prev;
        }
        flyingBall = null;
        bonusFigure = null;
        cannon = null;
        baseSprite = null;
        bannerSprite = null;
        hintSprite = null;
        activeSprite = null;
        for (int i4 = buttons.length - 1; i4 >= 0; i4--) {
            buttons[i4] = null;
        }
        popupSprite = null;
        lastAction = -1;
        Sprite.head = null;
        if (!isPaused) {
            mapData = null;
            audioBuffer = null;
            pathDistances = null;
            if (bonusStageKind == 0) {
                titleImage = null;
            }
            screenGraphics = null;
            for (i = panels.length - 1; i >= 0; i--) {
                if (panels[i].imageSheet != null) {
                    panels[i].imageSheet.clearFrames();
                    if (!(i == 2 || i == 7 || i == 3)) {
                        panels[i].imageSheet = null;
                    }
                }
            }
            return;
        }
        panels[0].imageSheet.clearFrames();
        panels[3].imageSheet.clearFrames();
    }

    static final void endGame(boolean completed) {
        int score = (int) (scores[0] + scores[1] * 50L);
        // Even without completion, the winning branch is taken when flags is 2, levelIndex is
        // negative, and the score exceeds both 1000 and the mode's best, bestScores[currentRow][3].
        if (!completed
            && (flags != 2
                || levelIndex >= 0
                || score <= 1000
                || score <= bestScores[currentRow][3])) {
            screenState = 13;
            popupSprite = Sprite.spawnOfType(3, 58, 8);
            if (bonusStageKind == 0) {
                hintSprite.setAction(1, 8);
            }
            playSound(13);
        } else {
            screenState = 14;
            if (bonusStageKind == 0) {
                bannerSprite.setAction(4, 8);
                hintSprite.setAction(0, 8);
            }
            popupSprite = Sprite.spawnOfType(3, 57, 8);
            scores[5] = (System.currentTimeMillis() - scores[5] - startTime) / 1000L;
            playSound(15);
        }
        popupSprite.posX = 120;
        popupSprite.posY = 147;
        drawHud();
        canvasGraphics.setColor(Sprite.colors[loadedBall.variant & 7]);
        canvasGraphics.fillArc(bulletX - 3, bulletY - 3, 6, 6, 0, 360);
        cannon.render();
        nextBall.render();
        loadedBall.render();
        baseSprite.render();
        if (baseSprite.parent != null) {
            baseSprite.parent.render();
        }
    }

    static final void paintAim() {
        int adjX;

        if (cannon.velX < 0) {
            return;
        } else if (aiming) {
            canvasGraphics.setColor(0xFF0000);
            hitX = startX + (aimDx * aimScale >> 10);
            hitY = 297 - (aimDy * aimScale >> 10);
            // The board is a 15 × 15 grid of 16-pixel cells, indexed column × 15 + row, matching
            // the 225 bytes of backupSaveData. The column and row checks keep off-board points
            // from indexing it or wrapping into a neighbouring column.
            int cx = hitX >> 4;
            int cy = hitY >> 4;
            int cellIdx = cx * 15 + cy;
            if (cx >= 0 && cy >= 0 && cy < 15 && cellIdx < 225 && backupSaveData[cellIdx] == 1) {
                hitFound = true;
                canvasGraphics.drawArc(hitX - 8, hitY - 8, 17, 17, 0, 360);
                canvasGraphics.drawArc((hitX - 8) + 1, (hitY - 8) + 1, 15, 15, 0, 360);
                canvasGraphics.drawLine(hitX - 8, hitY, hitX + 8, hitY);
                canvasGraphics.drawLine(hitX, hitY - 8, hitX, hitY + 8);
            } else {
                canvasGraphics.fillTriangle(hitX, hitY,
                        hitX - (((aimDx * 10) + (aimDy * 4)) >> 10),
                        hitY + (((aimDy * 10) - (aimDx * 4)) >> 10),
                        hitX - (((aimDx * 10) - (aimDy * 4)) >> 10),
                        hitY + (((aimDy * 10) + (aimDx * 4)) >> 10));
            }
        } else if ((bubbleRadius & 4096) == 0) {
            canvasGraphics.setColor((int) (0xff0000L | frameCount % 5L * 51L << 8));
            hitX = startX + (aimDx * 440 >> 10);
            hitY = 297 - (aimDy * 440 >> 10);
            int oY = 0;
            int startY = 297;
            int originX = startX + (aimDx * 25 >> 10);
            int originY = 297 - (aimDy * 25 >> 10);
            if (aimDy != 0) {
                oY = 0 / aimDy;
            }
            int winCx = 8;
            int winCy = 8;
            Sprite enemy = null;
            int densityScale = 440;
            if (bonusStageKind == 0) {
                // nearest live sprite crossed by the aim line
                Sprite sprite = firstSprite;
                while (sprite != null && sprite.alive) {
                    sprite.syncPosition();
                    if ((lineHitsRect(startX - oY, startY, hitX - oY, hitY, sprite.posX - winCx, sprite.posY - winCy, sprite.posX + winCx, sprite.posY + winCy)
                            || lineHitsRect(startX + oY, startY, hitX + oY, hitY, sprite.posX - winCx, sprite.posY - winCy, sprite.posX + winCx, sprite.posY + winCy))
                            && densityScale > (adjX = Sprite.approxDistance(sprite.posX - startX, sprite.posY - startY))) {
                        densityScale = adjX;
                        enemy = sprite;
                    }
                    sprite = sprite.chainNext;
                }
            }
            if (enemy != null) {
                int aimDotX = aimDx * 10;
                int aimDotY = aimDy * 10;
                accuracyBonus = aimDotX;
                aimVelY = aimDotY;
                hitX = startX + (accuracyBonus >> 10);
                hitY = startY - (aimVelY >> 10);
                while (!(lineHitsRect(startX - oY, startY, hitX - oY, hitY, enemy.posX - (winCx + 1), enemy.posY - (winCy + 1), enemy.posX + winCx + 1, enemy.posY + winCy + 1)
                        || lineHitsRect(startX + oY, startY, hitX + oY, hitY, enemy.posX - (winCx + 1), enemy.posY - (winCy + 1), enemy.posX + winCx + 1, enemy.posY + winCy + 1))
                        && hitX >= 0 && hitX <= 240 && hitY >= 0) {
                    accuracyBonus += aimDotX;
                    aimVelY += aimDotY;
                    hitX = startX + (accuracyBonus >> 10);
                    hitY = startY - (aimVelY >> 10);
                }
            }
            canvasGraphics.drawLine(originX, originY, hitX, hitY);
        }
    }

    /* Outcode of a point against a clip rectangle (Cohen-Sutherland). */
    public static final int computeOutcode(int pointX, int pointY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int code = 0;
        if (pointY > clipBottom) {
            code = 1;
        } else if (pointY < clipTop) {
            code = 2;
        }
        if (pointX > clipRight) {
            return code | 4;
        }
        return pointX < clipLeft ? code | 8 : code;
    }

    /* Returns true if the segment touches the rectangle. */
    public static final boolean lineHitsRect(int ax, int ay, int bx, int by, int clLeft, int clTop, int clRight, int clBottom) {
        int oc1 = computeOutcode(ax, ay, clLeft, clTop, clRight, clBottom);
        int oc2 = computeOutcode(bx, by, clLeft, clTop, clRight, clBottom);
        while ((oc1 & oc2) == 0) {
            if (oc1 == 0 || oc2 == 0) {
                return true;
            }
            if ((oc1 & 1) != 0) {
                int i = ((bx - ax) * (clBottom - ay)) / (by - ay);
                ay = clBottom;
                ax += i;
            } else if ((oc1 & 2) != 0) {
                int i2 = ((bx - ax) * (clTop - ay)) / (by - ay);
                ay = clTop;
                ax += i2;
            } else if ((oc1 & 4) != 0) {
                int i3 = ((by - ay) * (clRight - ax)) / (bx - ax);
                ax = clRight;
                ay += i3;
            } else if ((oc1 & 8) != 0) {
                int i4 = ((by - ay) * (clLeft - ax)) / (bx - ax);
                ax = clLeft;
                ay += i4;
            }
            oc1 = computeOutcode(ax, ay, clLeft, clTop, clRight, clBottom);
        }
        return false;
    }

    static final void pushSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (!sprite.alive) {
            sprite.alive = true;
            if (bonusStageKind == 0) {
                int idx = sprite.variant & 7;
                colorCounts[idx]++;
            }
        }
        sprite.lifeFrames = pathDistances[sprite.trackIndex];
        firstSprite = sprite;
    }

    public static final void setSpriteAnim(int animId, boolean both) {
        // Ball positions are 8.8 fixed point; >> 8 turns them into pixels.
        Sprite loadedMarker = Sprite.spawnAt(3, animId, 0, loadedBall.posX >> 8, loadedBall.posY >> 8);
        loadedBall.parent = loadedMarker;
        if (both) {
            Sprite nextMarker = Sprite.spawnAt(3, animId, 0, nextBall.posX >> 8, nextBall.posY >> 8);
            nextBall.parent = nextMarker;
        }
    }

    /* Draw white text with a red one-pixel outline. */
    static final void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor) {
        canvasGraphics.setFont(systemFont);
        canvasGraphics.setColor(0xFF0000);
        canvasGraphics.drawString(text, x - 1, y, anchor);
        canvasGraphics.drawString(text, x,     y - 1, anchor);
        canvasGraphics.drawString(text, x + 1, y, anchor);
        canvasGraphics.drawString(text, x,     y + 1, anchor);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.drawString(text, x, y, anchor);
    }

    /* Draw white text with a one-pixel outline in the given color. */
    static final void drawColoredText(String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        canvasGraphics.setFont(systemFont);
        canvasGraphics.setColor(outlineColor);
        canvasGraphics.drawString(text, x - 1, y, anchor);
        canvasGraphics.drawString(text, x,     y - 1, anchor);
        canvasGraphics.drawString(text, x + 1, y, anchor);
        canvasGraphics.drawString(text, x,     y + 1, anchor);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.drawString(text, x, y, anchor);
    }
    static byte pendingByte;
    public static int[] dataOffsets;
    static int rotationAngle;
    static int[] cumulativeOffsets = new int[5];
    static int penaltyCount;
    static DataInputStream levelStream;
    static DataInputStream trackStream;

    static final int drawWrappedText(String text, int x, int y, int flags, int spacing) {
        int maxWidth;
        if ((flags & 1) != 0) {
            if ((maxWidth = x - 5 << 1) > 240) {
                maxWidth = 240;
            }
        } else if ((flags & 8) != 0) {
            maxWidth = x;
        } else {
            maxWidth = 240 - x;
        }
        if ((flags & 32) != 0) {
            y -= 12;
        }
        int length = text.length();
        int firstIndex = 0;
        int lastIndex = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        for (int index = 0; index < length && y <= 320; index++) {
            int breakLine = 0;
            char ch = text.charAt(index);
            // word separators: measure the following word to decide on a line break
            if (labels[103].charAt(0) == ch || labels[104].charAt(0) == ch || labels[273].charAt(0) == ch) {
                if (y > 0) {
                    int next = index + 1;
                    font.setFrameSize(ch - 32);
                    wordWidth = GameFlow.frameWidth;
                    while (next < length && labels[103].charAt(0) != text.charAt(next) && labels[104].charAt(0) != text.charAt(next) && labels[273].charAt(0) != text.charAt(next)) {
                        int glyph = text.charAt(next) - 32;
                        font.setFrameSize(glyph);
                        wordWidth += GameFlow.frameWidth + spacing;
                        next++;
                    }
                }
                if (lineWidth + wordWidth >= maxWidth || labels[273].charAt(0) == ch) {
                    breakLine = 1;
                }
            }
            if (breakLine != 0 || index == length - 1) {
                if (index == length - 1) {
                    font.setFrameSize(ch - 32);
                    lineWidth += GameFlow.frameWidth;
                }
                int lineX;
                if ((flags & 1) != 0) {
                    lineX = x - (lineWidth >> 1);
                } else if ((flags & 8) != 0) {
                    lineX = x - lineWidth;
                } else {
                    lineX = x;
                }
                if (y > 0) {
                    for (int m = firstIndex; m <= lastIndex; m++) {
                        lineX += drawGlyph(text.charAt(m), lineX, y, spacing);
                    }
                }
                y += 14;
                if (currentMenu == 82) {
                    y += 4;
                }
                lastIndex = firstIndex = lastIndex + 1;
                lineWidth = 0;
            } else {
                int glyph = text.charAt(index) - 32;
                font.setFrameSize(glyph);
                int w;
                lineWidth = (w = lineWidth + GameFlow.frameWidth) + spacing;
                lastIndex++;
            }
        }
        return y;
    }

    static final int drawMappedText(String text, String map, int x, int y, int flags, int spacing, boolean useUpper) {
        int length = text.length();
        StringBuffer buffer = new StringBuffer(text);
        int i = 0;
        int base = useUpper ? 48 : 32;
        do {
            buffer.setCharAt(i, map.charAt(buffer.charAt(i) - base));
        } while (++i < length);
        return drawWrappedText(buffer.toString(), x, y, flags, spacing);
    }

    static final int drawGlyph(char ch, int x, int y, int gap) {
        int index = ch - 32;
        font.setFrameSize(index);
        if (font.frames[index] == null) {
            font.cacheFrame(index);
        }
        canvasGraphics.drawImage(font.frames[index], x, y, Graphics.TOP | Graphics.LEFT);
        return GameFlow.frameWidth + gap;
    }

    static final void loadSound(int index) {
        try {
            if (index >= 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(midiData[index - 12]);
                audioPlayers[12] = Manager.createPlayer(stream, "audio/midi");
                audioPlayers[12].realize();
            } else {
                seekCommon(4);
                entryCount = dataStream.readUnsignedShort();
                offsetTable = new byte[entryCount * 4];
                dataStream.readFully(offsetTable, 0, entryCount * 4);
                if (audioPlayers == null) {
                    audioPlayers = new Player[13];
                }
                if (midiData == null) {
                    midiData = new byte[entryCount - 12][];
                }
                // the first 12 entries are wav effects, the rest are midi tracks
                for (int i = 0; i < entryCount; i++) {
                    byte[] data = new byte[entrySize(i)];
                    dataStream.readFully(data);
                    if (i >= 12) {
                        midiData[i - 12] = data;
                    } else {
                        try {
                            ByteArrayInputStream stream = new ByteArrayInputStream(data);
                            audioPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
                            audioPlayers[i].realize();
                        } catch (Exception e) {
                            audioPlayers[i] = null;
                            e.printStackTrace();
                        }
                    }
                }
                currentMusic = -1;
                closeReader();
                collectGarbage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call with a new track only records it, and music is loaded at that point; a later
     * call with the same track starts it. lastMenuIndex holds the pending track until the start
     * is tried.
     */
    static final void playSound(int track) {
        if (!soundEnabled) {
            return;
        }
        if (track >= 12) {
            if (track != currentMusic && audioPlayers[12] != null) {
                stopSound(12);
            }
            if (track != currentMusic) {
                loadSound(track);
                currentMusic = track;
                lastMenuIndex = track;
                return;
            } else if (audioPlayers[12].getState() != 400) {
                audioPlayers[12].setLoopCount(track == 12 && currentMenu != 1 ? -1 : 1);
            }
            track = 12;
        } else if (track != currentSfx) {
            stopSound(currentSfx);
            System.out.print(new StringBuffer().append("stop wav ").append(currentSfx).append(" play ").append(track).toString());
            currentSfx = track;
            lastMenuIndex = track;
            return;
        }
        // Cleared before the start, so a player that fails (a null wav slot throws below) is
        // not tried again, with a stack trace, on every frame.
        lastMenuIndex = -1;
        try {
            System.out.print(new StringBuffer().append("starting ").append(track).append(" ").append(audioPlayers[track].getState()).toString());
            if (track < 12 && audioPlayers[track].getState() == 300) {
                audioPlayers[track].deallocate();
            }
            if (audioPlayers != null && audioPlayers.length > track && audioPlayers[track] != null) {
                audioPlayers[track].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void stopSound(int index) {
        if (index < 0) {
            return;
        }
        try {
            if (index >= 12) {
                if (audioPlayers[12] != null) {
                    audioPlayers[12].close();
                }
                currentMusic = 0;
            } else {
                audioPlayers[index].deallocate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void loadProgress() {
        byte[] data = new byte[1482];
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Zuma_flag", true)).getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            try {
                store.getRecord(1, data, 0);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = data[2] > 0;
        gameRule = data[3];
        stagesWon = readInt32(data, 6);
        achievementBits = readInt32(data, 10);
        for (int row = 0; row < 36; row++) {
            for (int col = 0; col < 3; col++) {
                int offset = 38 + (row * 3 << 3) + (col << 3);
                bestScores[row][col] = readInt32(data, offset);
                bestScores[row][col + 3] = readInt32(data, offset + 4);
            }
        }
        for (int i = 0; i < scoreTable.length; i++) {
            scoreTable[i] = readInt32(data, 902 + (i << 2));
        }
        scores[2] = readInt32(data, 1478);
    }

    static final void saveProgress() {
        byte[] data;
        (data = new byte[1482])[2] = (byte)(running ? 1 : 0);
        data[3] = (byte)(gameRule & 255);
        writeInt32(stagesWon, data, 6);
        writeInt32(achievementBits, data, 10);
        for (int row = 0; row < 36; row++) {
            for (int col = 0; col < 3; col++) {
                int offset = 38 + (row * 3 << 3) + (col << 3);
                writeInt32(bestScores[row][col], data, offset);
                writeInt32(bestScores[row][col + 3], data, offset + 4);
            }
        }
        for (int i = 0; i < scoreTable.length; i++) {
            writeInt32(scoreTable[i], data, 902 + (i << 2));
        }
        writeInt32((int)scores[2], data, 1478);
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Zuma_flag", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, 1482);
            } else {
                store.setRecord(1, data, 0, 1482);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void seekCommon(int index) {
        try {
            dataStream = new DataInputStream("/common.bin".getClass().getResourceAsStream("/common.bin"));
            dataStream.readFully(new byte[dataOffsets[index]]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final DataInputStream readCommonChunk(int index) {
        DataInputStream stream = new DataInputStream("/common.bin".getClass().getResourceAsStream("/common.bin"));
        try {
            stream.readFully(new byte[dataOffsets[index]]);
            byte[] bytes = new byte[dataOffsets[index + 1] - dataOffsets[index]];
            stream.readFully(bytes);
            stream.close();
            stream = new DataInputStream(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    static final void seekEntry(int index) throws Exception {
        entryCount = dataStream.readUnsignedShort();
        offsetTable = new byte[entryCount * 4];
        dataStream.readFully(offsetTable, 0, entryCount * 4);
        int offset = 0;
        if (index > 0) {
            offset = readInt32(offsetTable, (index - 1) * 4);
        }
        dataStream.skip(offset);
    }

    static final void closeReader() throws Exception {
        dataStream.close();
        offsetTable = null;
    }

    static final Image loadSpriteImage(int index) {
        Image image = loadResource(index).getFrame(0, 0);
        collectGarbage();
        return image;
    }

    static final void loadTrack() {
        try {
            trackStream.reset();
            dataStream = trackStream;
            seekEntry(currentRow);
            int count;
            mapData = new short[count = dataStream.readUnsignedShort()];
            audioBuffer = new byte[count];
            pathDistances = new int[count];
            int x = dataStream.read() & 255;
            int y = dataStream.read() & 255;
            int flag = dataStream.read();
            int altX = -1;
            int altY = -1;
            if (flag > 0) {
                altX = dataStream.read() & 255;
                altY = dataStream.read() & 255;
                lastAction = dataStream.readShort();
            }
            mapData[0] = (short)((x << 8) + y);
            audioBuffer[0] = 0;
            int index = 1;
            int counter = 0;
            // run-length encoded steps: high nibble is the repeat count, low 3 bits the direction
            do {
                int code;
                int runLength = (code = dataStream.read()) >> 4 & 15;
                for (int rep = 0; rep <= runLength; rep++) {
                    int dir = code & 15;
                    if (flag > 0 && index == lastAction) {
                        x = altX;
                        y = altY;
                        mapData[index] = (short)((x << 8) + y);
                        audioBuffer[index] = 0;
                        index++;
                    } else {
                        audioBuffer[index] = (byte)(dir >> 3);
                        int move;
                        if ((move = dir & 7) == 0) {
                            y--;
                        }
                        if (move == 1) {
                            x++;
                            y--;
                        }
                        if (move == 2) {
                            x++;
                        }
                        if (move == 3) {
                            x++;
                            y++;
                        }
                        if (move == 4) {
                            y++;
                        }
                        if (move == 5) {
                            x--;
                            y++;
                        }
                        if (move == 6) {
                            x--;
                        }
                        if (move == 7) {
                            x--;
                            y--;
                        }
                        mapData[index] = (short)((x << 8) + y);
                        index++;
                    }
                }
            } while (index < count);
            explosionFrames = count - 34;
            computeTrackDistances();
            closeReader();
        } catch (Exception e) {
            System.out.print("load track error");
        }
    }

    static final void computeTrackDistances() {
        int dist = 0;
        pathDistances[0] = 0;
        int length = pathDistances.length;
        for (int i = 1; i < length; i++) {
            // diagonal steps count as sqrt(2) * 256
            if ((mapData[i] & 65280) != (mapData[i - 1] & 65280) && (mapData[i] & 255) != (mapData[i - 1] & 255)) {
                dist += 362;
            } else {
                dist += 256;
            }
            pathDistances[i] = dist;
        }
    }

    static final void loadLayers() {
        try {
            seekCommon(2);
            int count;
            panels = new Panel[count = dataStream.readUnsignedByte()];
            for (int i = 0; i < count; i++) {
                panels[i] = new Panel();
                panels[i].load(dataStream);
                if (i == 3 || i == 6 || i == 4) {
                    panels[i].loaded = true;
                }
            }
            closeReader();
            collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final int entrySize(int index) {
        int start = 0;
        if (index > 0) {
            start = readInt32(offsetTable, (index - 1) * 4);
        }
        return readInt32(offsetTable, index * 4) - start;
    }

    static final int readInt32(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    static final void writeInt32(int value, byte[] data, int offset) {
        data[offset] = (byte)(value >>> 24 & 255);
        data[offset + 1] = (byte)(value >>> 16 & 255);
        data[offset + 2] = (byte)(value >>> 8 & 255);
        data[offset + 3] = (byte)(value & 255);
    }

    public static final void renderScene(int mode) {
        try {
            if (tutorialStep >= 0) {
                bgImageIndex = 496;
            }
            if (mode == 0) {
                long freeBefore = Runtime.getRuntime().freeMemory() / 1024L;
                System.out.println(new StringBuffer().append("before create background1 is ").append(freeBefore).toString());
                titleImage = Image.createImage(240, 294);
                screenGraphics = titleImage.getGraphics();
                long freeAfter = Runtime.getRuntime().freeMemory() / 1024L;
                System.out.println(new StringBuffer().append("before create back buffer is ").append(freeAfter).toString());
            } else if (mode == 1) {
                System.out.print("create bg buffer");
                screenGraphics.setClip(0, 0, 240, 294);
                StringBuffer buffer = new StringBuffer(new StringBuffer().append("/").append(labels[bgImageIndex]).toString());
                screenGraphics.drawImage(Image.createImage(buffer.toString()), 0, 0, Graphics.TOP | Graphics.LEFT);
                dirtyFlags = 4;
            } else {
                dirtyFlags = 95;
                if (bonusStageKind == 0) {
                    Graphics previousGraphics = canvasGraphics;
                    canvasGraphics = screenGraphics;
                    int baseX = 25 + currentRow / 6 * 3;
                    Sprite decor = Sprite.spawnOfType(3, baseX, 0);
                    for (int pointIndex = explosionFrames; pointIndex >= 1; pointIndex -= 8) {
                        decor.setAction(baseX + Sprite.randomBelow(3), 0);
                        decor.posX = (mapData[pointIndex] & 65280) >> 8;
                        decor.posY = (mapData[pointIndex] & 255) - 16;
                        decor.render();
                    }
                    canvasGraphics = previousGraphics;
                }
            }
            collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    private static void loadLevelRecord() {
        try {
            levelStream.reset();
            dataStream = levelStream;
            seekEntry(currentRow);
            gaugeMax = dataStream.readUnsignedShort() << 2;
            lanes = dataStream.readUnsignedByte();
            extraSpeed = dataStream.readUnsignedByte();
            difficultyStep = dataStream.read() & 255;
            delay = (dataStream.read() & 255) * 10;
            int s0 = dataStream.readInt();
            int s1 = dataStream.readInt();
            int s2 = dataStream.readInt();
            int s3 = dataStream.readInt();
            cumulativeTable[0] = (byte)(s0 & 255);
            cumulativeTable[1] = (byte)((s0 >> 8 & 255) + cumulativeTable[0]);
            cumulativeTable[2] = (byte)((s0 >> 16 & 255) + cumulativeTable[1]);
            cumulativeTable[3] = (byte)((s0 >> 24 & 255) + cumulativeTable[2]);
            cumulativeTable[4] = (byte)((s1 & 255) + cumulativeTable[3]);
            cumulativeTable[5] = (byte)((s1 >> 8 & 255) + cumulativeTable[4]);
            cumulativeTable[6] = (byte)((s1 >> 16 & 255) + cumulativeTable[5]);
            cumulativeTable[7] = (byte)((s1 >> 24 & 255) + cumulativeTable[6]);
            cumulativeTable[8] = (byte)((s2 & 255) + cumulativeTable[7]);
            cumulativeTable[9] = (byte)((s2 >> 8 & 255) + cumulativeTable[8]);
            cumulativeTable[10] = cumulativeTable[9];
            cumulativeTable[11] = cumulativeTable[9];
            cumulativeTable[12] = cumulativeTable[11];
            cumulativeTable[13] = (byte)((s2 >> 16 & 255) + cumulativeTable[12]);
            cumulativeTable[14] = (byte)((s2 >> 24 & 255) + cumulativeTable[13]);
            cumulativeTable[15] = (byte)((s3 & 255) + cumulativeTable[14]);
            if (tutorialStep >= 0) {
                bonusThreshold = 0;
                lanes = 1;
            } else if (levelIndex < 0) {
                if ((flags & 2) != 0) {
                    bonusThreshold = 50;
                    clearedCount = 0;
                    lanes = 3;
                }
            } else if (levelIndex >= 0 && levelIndex < 5) {
                lanes = 3 + challengeBranch;
            } else {
                bonusThreshold = 0;
            }
            comboTimer = dataStream.readInt();
            int shift;
            if ((shift = tutorialStep < 0 && levelIndex < 0 ? difficulty : 0) > 0) {
                comboTimer += 1 << 8 + shift - 3;
            }
            rotationAngle = (dataStream.read() & 255) * 10;
            int packed = dataStream.readInt();
            cumulativeOffsets[0] = packed & 255;
            cumulativeOffsets[1] = (packed >> 8 & 255) + cumulativeOffsets[0];
            cumulativeOffsets[2] = (packed >> 16 & 255) + cumulativeOffsets[1];
            cumulativeOffsets[3] = (packed >> 24 & 255) + cumulativeOffsets[2];
            cumulativeOffsets[4] = dataStream.read() + cumulativeOffsets[3];
            dataStream.read();
            penaltyCount = (dataStream.read() & 255) * 10;
            bonusStageKind = dataStream.read() & 255;
            if (levelIndex >= 0 && levelIndex < 5) {
                // This overrides the value read above; with challengeBranch 0 it gives 256 + 32 =
                // 288.
                comboTimer = 256 + (1 << 8 + challengeBranch - 3);
            }
            // gameRule 2 takes precedence over both adjustments, since it comes last.
            if (gameRule == 2) {
                comboTimer = 128;
            }
            savedScroll = comboTimer;
            baseScroll = comboTimer;
            startX = dataStream.read() & 255;
            startY = startX + 37;
            bgImageIndex = dataStream.readShort();
            closeReader();
        } catch (Exception e) {
            System.out.print("load scene error");
        }
    }

    public static final void loadLayoutRects() {
        Panel panel;
        layoutCoords = new short[(panel = panels[1]).frameExtras.length];
        for (int i = panel.frameExtras.length - 1; i >= 0; i--) {
            layoutCoords[i] = panel.frameExtras[i];
        }
        // turn the right/bottom coordinates of each rectangle into width/height
        for (int i = (panel.frameExtras.length >> 2) - 1; i >= 0; i--) {
            layoutCoords[(i << 2) + 3] -= layoutCoords[(i << 2) + 1];
            layoutCoords[(i << 2) + 2] -= layoutCoords[i << 2];
        }
        panel.frameExtras = null;
    }

    public static final void loadFont() {
        try {
            font = new GameFlow();
            font.loadFromResource("/fonts.gli");
            font.prepareFrames(60);
            collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void loadOffsets() {
        try {
            dataOffsets = new int[5];
            dataStream = new DataInputStream("/common.bin".getClass().getResourceAsStream("/common.bin"));
            for (int i = 0; i < 5; i++) {
                dataOffsets[i] = dataStream.readInt();
            }
            closeReader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final short readBigEndianShort(byte[] data, int offset) {
        return (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }
    // J2ME MIDP canvas that runs the whole game.
    //
    // The class holds almost everything as static fields, which is normal for
    // a small midlet where only one screen object exists at a time. The menu
    // is data driven: each menu owns a list of (condition, action) pairs, and
    // if a condition matches, its action jumps to another menu or changes
    // a value.
    static int auxCounter;
    static int savedCursorY;
    static boolean sceneKept;
    static Sprite[] extraSprites = new Sprite[3];

    // Loading step counter, also used for the progress bar.
    static int loadCounter;
    static int[][] routeTable;
    static int idleTicks;
    static Sprite firstRival;
    static Sprite secondRival;
    static int eventIndex;
    static int eventParam;
    static boolean firePressed = false;
    static int extraStage;

    // Screens: item tables, per-item layouts, draw command types and data.
    public static short[][] frameTable;
    public static short[][][] frameLayouts;
    public static byte[][] commandTypes;
    public static byte[][][] commandData;
    public static short[] menuEntries;
    public static byte[][] hotspotTable;
    public static int[] colorTable;
    public static short[] linkTable;
    public static int previousMenu;
    public static int cursorIndex = -1;
    public static int pendingCode;
    public static boolean bonusUnlocked = false;


    // Runs the conditions of the current menu and moves its cursor.
    public final void updateScene() {
        menuFlag++;

        byte[] bytes = hotspotTable[currentMenu];
        int l = bytes.length;
        for (int i = 0; i < l; i += 2) {
            int condition = bytes[i] << 1;
            if (evaluateCondition(hotspotX[condition], hotspotX[condition + 1])) {
                int link = bytes[i + 1] << 1;
                handleAction(linkTable[link], linkTable[link + 1]);
                return;
            }
        }
        short index = menuEntries[(currentMenu << 1) + 1];
        if (index != -1) {

            short[] menuItem = frameTable[index];
            short[][] commnads = frameLayouts[index];
            int sizeOfCommands = commnads.length;

            int oldCursorIndex = cursorIndex;
            int step = 0;
            int oldOffsetY = menuItem[4];

            if (isKeyPressed(4098)) {
                if (cursorIndex + 1 < sizeOfCommands
                        && commnads[cursorIndex + 1][0] == 1) {
                    cursorIndex++;
                    int moved = 0;

                    if (oldOffsetY != menuItem[3] - 1)
                        oldOffsetY++;
                } else {
                    // wrap to the first enabled element
                    cursorIndex = 0;
                    oldOffsetY = 0;
                    while (commnads[cursorIndex][0] == 0) {
                        cursorIndex++;
                    }
                }
            } else if (isKeyPressed(65)) {
                if (cursorIndex - 1 >= 0
                        && commnads[cursorIndex - 1][0] == 1) {
                    cursorIndex--;
                    int moved = 0;

                    if (oldOffsetY > 0) {
                        oldOffsetY--;
                    }
                } else {
                    // wrap to the last enabled element
                    cursorIndex = sizeOfCommands - 1;
                    oldOffsetY = menuItem[3] - 1;
                    for (int i = sizeOfCommands - 1; i >= 0; i--) {
                        if (commnads[cursorIndex][0] == 0) {
                            cursorIndex--;
                            if (oldOffsetY > cursorIndex) {
                                oldOffsetY--;
                            }
                        }
                    }
                }
            }
            if (oldCursorIndex != cursorIndex) {
                menuItem[4] = (short) oldOffsetY;
            }
            if ((isKeyPressed(0x80200) || isKeyPressed(131072))
                    && commnads[cursorIndex][2] >= 0) {
                handleAction(linkTable[commnads[cursorIndex][2] << 1],
                        linkTable[(commnads[cursorIndex][2] << 1) + 1]);
            }

            if (anyKeyPressed()) {
                advanceCombo(2);
            }
        }

    }

    // Switches to a menu and prepares its items.
    public static final void loadScene(int sceneId) {
        // A pause from play (screenState 11, 13, 14, 19 or 21) is told apart from a return to 18
        // from its help, controls, rules or confirm pages (screenState already 100).
        boolean fromPlay = screenState != 100;
        screenState = 100;
        short index = menuEntries[(sceneId << 1) + 1];
        int doneCount;
        if (sceneId >= 62 && sceneId <= 66) {
            doneCount = 0;
            for (int i = 0; i < 3; i++) {
                if ((achievementBits >>> i * 5 >>> sceneId - 62 & 1) == 1) {
                    doneCount++;
                    frameLayouts[index][i][0] = 1;
                } else {
                    frameLayouts[index][i][0] = 0;
                }

            }

            // unlock the next branch
            if (doneCount < 3) {
                doneCount++;
                frameLayouts[index][doneCount - 1][0] = 1;
            }
        }


        if (sceneId == 32 && currentMenu == 18) {
            bonusUnlocked = true;
        }
        if (sceneId == 18 && fromPlay) {
            // Entering 18 from play turns startTime (the paused ms so far) into now - paused;
            // handleAction case 0 turns it back with now - that, so time spent there is counted
            // as paused. For example, 0 paused and entry at 25000 store 25000; leaving at 40000
            // sets startTime to 15000, which endGame deducts from the stage time.
            startTime = (System.currentTimeMillis() - startTime);
        } else if (sceneId == 3) {
            System.out.println("missionState:   " + stagesWon);
            // Every 6 stages won (stagesWon) raise speedScale by one, up to 6. speedScale is
            // the number of options that condition kind 6 cycles through.
            if (stagesWon >= 30) {
                speedScale = 6;

                menuButtonD.setAction(7, 0);

                loseSprite.setAction(23, 0);
                if (stagesWon == 30) {
                    loseSprite.setAction(18, 8);

                    menuEntries[6] = (short) (24 + group);
                }
            } else if (stagesWon >= 24) {
                speedScale = 5;

                menuButtonD.setAction(6, 0);

                loseSprite.setAction(22, 0);
                if (stagesWon == 24) {
                    loseSprite.setAction(17, 8);

                    menuEntries[6] = (short) (24 + group);
                }
            } else if (stagesWon >= 18) {
                speedScale = 4;

                menuButtonD.setAction(5, 0);

                loseSprite.setAction(21, 0);
                if (stagesWon == 18) {
                    loseSprite.setAction(16, 8);

                    menuEntries[6] = (short) (24 + group);
                }
            } else if (stagesWon >= 12) {
                speedScale = 3;

                menuButtonD.setAction(4, 0);

                loseSprite.setAction(20, 0);
                if (stagesWon == 12) {
                    loseSprite.setAction(15, 8);

                    menuEntries[6] = (short) (24 + group);
                }
            } else if (stagesWon >= 6) {
                speedScale = 2;

                menuButtonD.setAction(3, 0);

                loseSprite.setAction(19, 0);
                if (stagesWon == 6) {
                    loseSprite.setAction(14, 8);

                    menuEntries[6] = (short) (24 + group);
                }
            } else {
                speedScale = 1;

                menuButtonD.setAction(2, 0);
                if (stagesWon == 0) {
                    popupSprite = Sprite.spawnAt(6, 26 + group, 0,
                            120, 320);
                }
            }
            groupsCleared = stagesWon / 6;

        } else if (sceneId == 11) {
            flags = 1;
        } else if (sceneId == 5) {
            // With no progress (stagesWon 0), entry 0 is disabled and the cursor starts on
            // entry 1; otherwise entry 0 is enabled and selected.
            int firstEntry = 1;
            if (stagesWon != 0) {
                firstEntry = 0;
            }
            frameLayouts[index][0][0] = (short) ((firstEntry + 1) % 2);
            cursorIndex = firstEntry;
            frameTable[index][0] = (short) firstEntry;
            frameTable[index][4] = (short) firstEntry;

        } else if (sceneId == 7) {
            pendingByte = 0;
            speedScale = 1;
            stagesWon = 0;
        } else if (sceneId == 14) {
            // This is the number of unlocked stages in the selected group, capped at 6. For example,
            // group 1 and stagesWon 8 give 8 - 6 + 1 = 3, so entries 0..2 are enabled and
            // the cursor starts on 2.
            pendingByte = (byte) (stagesWon >= (group + 1) * 6 ? 6
                    : stagesWon - group * 6 + 1);
            for (int i = frameLayouts[index].length - 1; i >= 0; i--) {
                frameLayouts[1][0 + i][1] = (short) (30 + (i + 6 * group) * 2);
                if (i < pendingByte) {
                    frameLayouts[index][i][0] = 1;
                } else {
                    frameLayouts[index][i][0] = 0;
                }
            }
            cursorIndex = pendingByte - 1;
            frameTable[index][0] = (short) cursorIndex;
            frameTable[index][4] = (short) cursorIndex;
        } else if (sceneId >= 54 && sceneId <= 59) {
            group = sceneId - 54;
            for (int i = frameLayouts[index].length - 1; i >= 0; i--) {
                frameLayouts[3][0 + i][1] = (short) (30 + i * 2 + 6 * group * 2);
            }
        } else if (sceneId == 17) {
            if (tutorialStep >= 0) {
                group = 2;
                stageInGroup = 3;
            }
            currentRow = (group * 6 + stageInGroup);

            progressValues[1] = currentRow + 1;
            if (tutorialStep >= 0) {
                progressValues[1] = 0;
            }
            timeLimit = 348 + Sprite.randomBelow(18);

        }


        if (currentMenu == 61) {
            stopSound(12);
        }

        if (sceneId == 18 && sceneId == currentMenu) {
            previousMenu = -1;
        } else {
            previousMenu = currentMenu;
        }
        currentMenu = sceneId;

        if (currentMenu != 2 && currentMenu != 0) {
            playSound(4);
        }

        menuFlag = -1;
    }

    // Entry point for running a specific menu action.
    public static final void handleAction(int kind, int code) {
        switch (kind) {
            case 0:
                screenState = code;
                // Leaving menu 18 resumes play: the saved screenState comes back, savedState returns
                // to 100, and startTime becomes the paused span again.
                if (currentMenu == 18) {
                    previousMenu = -1;
                    if (isKeyPressed(0x80200)) {
                        waitFireRelease = true;
                    }
                    dirtyFlags = 95;
                    screenState = savedState;
                    savedState = 100;
                    startTime = (System.currentTimeMillis() - startTime);
                    return;
                }
                if (code == 19) {
                    if (isKeyPressed(0x80200)) {
                        waitFireRelease = true;
                    }
                    setupLevel();
                    return;
                }
                break;
            case 1:
                if (currentMenu >= 32 && currentMenu <= 36) {
                    if (code == 11 && bonusUnlocked) {
                        bonusUnlocked = false;
                        code = 18;
                    }
                }

                if (code == 10 || code == 8 || code == 32) {

                    // Menus 10, 8 and 53 later read returnMenu as their target, so any code they
                    // send is replaced by it.
                    returnMenu = currentMenu;
                    dirtyFlags |= 0x40 | 0x1f;
                } else if (code == 3) {
                    if (currentMenu == 12) {
                        flags = 2;
                    } else if (currentMenu == 67) {
                        levelIndex = 5;
                        flags = 2;
                        // As a challenge branch does, the timed challenge starts its clock and
                        // counter anew (a challenge left from the pause menu keeps them).
                        bonusCounter = 0;
                        elapsedTicks = 0;
                    }
                } else if (code >= 37 && code <= 40) {
                    if (pendingCode == 71) {
                        return;
                    }
                    gameRule = (cursorIndex);
                } else if (code == 15) {
                    if (currentMenu >= 37 && currentMenu <= 40) {
                        if (cursorIndex == 1) {
                            gameRule = (0);
                        }
                    }

                } else if (code == 17) {
                    if (currentMenu == 7 || currentMenu == 11) {
                        // gameRule 0 maps to 0 and k maps to 4 + k, so 2 gives 6.
                        tutorialStep = (gameRule == 0 ? 0 : 5 + gameRule - 1);
                        group = 0;
                        stageInGroup = 0;
                        gameRule = 0;
                        returnMenu = currentMenu == 11 ? 11 : 3;
                    } else if (currentMenu == 29) {

                        if (stageInGroup == 0 && levelIndex < 0) {
                            code = 3;
                        }

                        if ((groupsCleared & 0x40) == 0x40 && levelIndex < 0) {
                            stepCounter = 0;
                            if (group == 6) {
                                code = 61;

                            } else {
                                code = 3;
                            }
                        }
                    } else if ((currentMenu != 11 || cursorIndex != 0)
                            && currentMenu >= 62 && currentMenu <= 66) {

                        // Opens a challenge and maps the selected branch to its stage.
                        levelIndex = currentMenu - 62;
                        challengeBranch = cursorIndex;
                        group = animFrames[levelIndex * 3 + challengeBranch];
                        stageInGroup = colOffsets[levelIndex * 3 + challengeBranch];
                        if (levelIndex != 3) {
                            flags = 2;
                        } else {
                            flags = 1;
                        }

                        if (levelIndex == 4) {
                            choices[0] = Sprite.randomBelow(5);
                            choices[1] = (choices[0] + 1) % 5;
                        }

                        bonusCounter = 0;

                        elapsedTicks = 0;
                        if (gameRule != 0) {

                            gameRule = (0);
                        }


                    } else if (currentMenu == 68) {
                        // Restart from the pause menu: the old board goes as after a lost stage
                        // (state 13), and a challenge's counters start again.
                        resetGame();
                        bonusCounter = 0;
                        elapsedTicks = 0;
                    }


                    stepCounter = 0;
                    progressValues[0] = 7 + panels.length;
                }
                if (currentMenu == 10 || currentMenu == 8 || currentMenu == 53) {
                    code = returnMenu;
                    if (currentMenu == 53) {
                        resetGame();
                        tutorialStep = -1;
                    }
                } else if (currentMenu == 5) {

                    // A fresh game (stagesWon 0) goes to 7 instead of 6. Menu 3's selection
                    // is reset to option 0.
                    if (code == 6) {

                        if (stagesWon == 0) {
                            code = 7;

                        }
                        menuEntries[6] = 24;

                    }

                } else if (currentMenu == 3) {

                    gameOverSprite.setAction(0, 8);
                    if (code == 5) {
                        if ((flags & 2) != 0) {
                            code = 12;
                            levelIndex = -1;
                            flags &= ~2;
                        }
                    }
                } else if (currentMenu == 67) {
                    challengeBranch = cursorIndex;
                } else if (currentMenu == 30) {
                    if (levelIndex == 5) {
                        levelIndex = -1;
                        code = 67;
                        resetGame();
                    }
                } else if (currentMenu == 11 && code == 5) {
                    flags = 1;
                }

                loadScene(code);

                return;
            case 2:
                stageInGroup = cursorIndex;
                stepCounter = 0;
                progressValues[0] = 7 + panels.length;
                loadScene(code);
                return;
            case 3:
                // Load the stage selected in the stage menu.
                group = currentMenu - 54;
                // group comes from the menu id, so this action is meant for menus 54..59 only.
                stageInGroup = cursorIndex;

                currentRow = (group * 6 + stageInGroup);
                progressValues[1] = currentRow + 1;

                for (int k = 0; k < 3; k++) {
                    progressValues[14 + (k << 1)] = bestScores[currentRow][k];
                    progressValues[13 + (k << 1)] = bestScores[currentRow][k + 3];
                }
                loadScene(code);
                return;
            case 5:
                difficulty = cursorIndex;
                loadScene(code);
                return;
            case 6:

                resetGame();

                if (levelIndex >= 0) {
                    code = 62 + levelIndex;
                }
                levelIndex = -1;
                tutorialStep = -1;

                loadScene(code);
                return;
            case 7:
                renderScene(2);
                buildRoute();

                screenState = code;
                playSound(14);
                return;
            case 8:
                resetGame();
                if (bonusStageKind > 0) {
                    titleImage = null;
                }
                loadScene(code);

                return;
            case 9:
                // Toggle the sound setting.
                if (currentMenu == 2) {

                    soundEnabled = (cursorIndex == 0);
                    int msg = (cursorIndex == 0) ? 210 : 212;

                    frameLayouts[4][1][1] = (short) msg;

                    frameLayouts[2][2][1] = (short) msg;

                    loadScene(code);
                    playSound(12);

                }


                break;
            case 10:
                return;
            default:
                break;
        }
    }

    // Runs the draw commands of one screen.
    public final void drawCommands(int command) {
        int l = commandOpcodes[command].length;
        for (int i = 0; i < l; i++) {
            byte[] b = commandData[command][i];
            switch (commandOpcodes[command][i]) {
                case 1:

                    canvasGraphics.drawLine((readBigEndianShort(b, 0)),
                            (readBigEndianShort(b, 2)),
                            (readBigEndianShort(b, 4)),
                            (readBigEndianShort(b, 6)));
                    break;
                case 3:

                    canvasGraphics.fillRect((readBigEndianShort(b, 0)),
                            (readBigEndianShort(b, 2)),
                            (readBigEndianShort(b, 4)),
                            (readBigEndianShort(b, 6)));
                    break;
                case 9: {
                    // Text line; some label ids are swapped depending on the mode.
                    short clipDo = (short) (readBigEndianShort(b, 0) & 0x7fff);
                    if (currentMenu == 18) {
                        if (clipDo == 157) {
                            if (levelIndex >= 0) {
                                clipDo = (short) (366 + levelIndex);
                            } else if (tutorialStep >= 0) {
                                clipDo = 182;
                            } else {
                                // Labels come in pairs, so the choice selects label 157 + 2 *
                                // gameRule; for example, 2 gives 161.
                                short cc = (short) (clipDo
                                        + (gameRule << 1));
                                drawOutlinedText(
                                        menuStr[266]
                                                + menuStr[104]
                                                + menuStr[cc],
                                        (readBigEndianShort(b, 2)),
                                        (readBigEndianShort(b, 4)),
                                        (readBigEndianShort(b, 6)),
                                        -1);
                                clipDo = -1;
                            }
                        }
                        if (clipDo == 267) {
                            if (levelIndex >= 0) {
                                clipDo = -1;
                                if (levelIndex == 1) {
                                    clipDo = 371;
                                }
                                if (levelIndex == 2) {
                                    clipDo = 372;
                                }
                            } else if (tutorialStep >= 0) {

                                clipDo = -1;
                            } else {
                                short cc = (short) (clipDo
                                        + (difficulty << 1));
                                drawOutlinedText(
                                        menuStr[265]
                                                + menuStr[104]
                                                + menuStr[cc],
                                        (readBigEndianShort(b, 2)),
                                        (readBigEndianShort(b, 4)),
                                        (readBigEndianShort(b, 6)),
                                        -1);
                                clipDo = -1;
                            }
                        }

                    } else if (currentMenu == 17) {
                        if (clipDo == 180) {
                            if (levelIndex >= 0) {

                                drawOutlinedText(
                                        menuStr[181], 120,
                                        (readBigEndianShort(b, 4)), 17,
                                        -1);
                                clipDo = -1;
                            }
                            if (tutorialStep >= 0) {

                                drawOutlinedText(
                                        menuStr[182], 120,
                                        (readBigEndianShort(b, 4)), 17,
                                        -1);
                                clipDo = -1;
                            }

                        } else if (clipDo == 348) {
                            if (levelIndex >= 0) {
                                clipDo = (short) (373 + levelIndex);

                            } else if (tutorialStep >= 0) {
                                clipDo = 338;
                            } else {
                                clipDo = (short) (timeLimit);
                            }

                        } else if (clipDo == 267) {
                            if (levelIndex < 0 && tutorialStep < 0) {
                                short cc = (short) (clipDo + (difficulty << 1));
                                drawOutlinedText(
                                        menuStr[265]
                                                + menuStr[104]
                                                + menuStr[cc], 120,
                                        (readBigEndianShort(b, 4)),
                                        (readBigEndianShort(b, 6)),
                                        -1);
                            }
                            clipDo = -1;

                        } else if (clipDo == 157) {
                            if (tutorialStep >= 0) {
                                clipDo = -1;
                            } else if (levelIndex < 0) {
                                short cc = (short) (clipDo + (gameRule << 1));
                                drawOutlinedText(
                                        menuStr[266]
                                                + menuStr[104]
                                                + menuStr[cc], 120,
                                        (readBigEndianShort(b, 4)),
                                        (readBigEndianShort(b, 6)),
                                        -1);
                                clipDo = -1;
                            } else {
                                clipDo = (short) (levelIndex < 5 ? 366 + levelIndex : 135);
                                int m = (-1);
                                if (levelIndex == 1) {
                                    m = 371;
                                }
                                if (levelIndex == 2) {
                                    m = 372;
                                }
                                if (m > 0) {
                                    drawOutlinedText(
                                            menuStr[m],
                                            (readBigEndianShort(b, 2)),
                                            (readBigEndianShort(b, 4) + 13),
                                            (readBigEndianShort(b, 6)),
                                            -1);
                                }
                            }
                        } else if (clipDo == 265) {
                            if (levelIndex >= 0 || tutorialStep >= 0) {
                                clipDo = -1;
                            }

                        } else if (clipDo == 201) {
                            if (levelIndex >= 0 || tutorialStep >= 0) {

                                clipDo = 116;
                            }

                        } else if (clipDo == 380 && gameRule == 0) {
                            clipDo = -1;
                        }
                    } else if (currentMenu == 14 && levelIndex == 5) {
                        if (clipDo == 443) {
                            clipDo = 442;
                        }
                        if (clipDo == 444) {
                            drawMappedText(
                                    Integer.toString(scoreTable[challengeBranch * 6 * 6
                                            + group * 6 + cursorIndex]),
                                    (labels[2]),
                                    (readBigEndianShort(b, 2)),
                                    (readBigEndianShort(b, 4)),
                                    (readBigEndianShort(b, 6)), -1,
                                    true);
                        }
                    } else if (clipDo == 194) {
                        if (currentMenu == 14) {
                            clipDo = (short) (194 + group);
                        } else {
                            clipDo = (short) (194 + currentMenu - 54);
                        }
                    }

                    if (currentMenu == 61) {
                        // scrolling credits
                        canvasGraphics.setClip(0, 32,
                                240,
                                262);
                        drawOutlinedText(menuStr[clipDo],
                                (readBigEndianShort(b, 2)),
                                (readBigEndianShort(b, 4)) - (menuFlag < 20 ? 0 : menuFlag - 20 << 1),
                                (readBigEndianShort(b, 6)),
                                -1);
                        break;
                    }

                    if (clipDo >= 0) {
                        drawColoredText(menuStr[clipDo],
                                (readBigEndianShort(b, 2)),
                                (readBigEndianShort(b, 4)),
                                (readBigEndianShort(b, 6)),
                                -1,
                                7290949);
                    }

                    break;
                }
                case 14:

                    updateCursor((readBigEndianShort(b, 0)),
                            (readBigEndianShort(b, 2)),
                            (readBigEndianShort(b, 4)),
                            (readBigEndianShort(b, 6)),
                            b[8]);

                    break;
                case 15:

                    drawCommands((readBigEndianShort(b, 0)));

                    break;
                case 16: {
                    // Blinking arrow, nudged by one pixel along its direction.
                    int offX = 0, offY = 0;
                    if (command == 4 || command == 40) {
                        int a = (readBigEndianShort(b, 0));
                        int c = (readBigEndianShort(b, 4));
                        offX = (int) (frameCount >> 1 & 1L) * (a > c ? -1 : 1);
                    } else {
                        int a = (readBigEndianShort(b, 2));
                        int c = (readBigEndianShort(b, 6));
                        offY = (int) (frameCount >> 1 & 1L) * (a > c ? -1 : 1);
                    }

                    canvasGraphics.fillTriangle(
                            (readBigEndianShort(b, 0) + offX),
                            (readBigEndianShort(b, 2) + offY),
                            (readBigEndianShort(b, 4) + offX),
                            (readBigEndianShort(b, 6) + offY),
                            (readBigEndianShort(b, 8) + offX),
                            (readBigEndianShort(b, 10) + offY));

                    break;
                }
                case 17:

                    offsetX = (short) ((readBigEndianShort(b, 0)) & 0x7fff);
                    cursorX = (short) ((readBigEndianShort(b, 2)) & 0x7fff);

                    break;
                case 18: {
                    // Loading progress bar.
                    int a = 0;
                    int ty = (readBigEndianShort(b, 3));
                    int tx = 0;
                    int docks = 0;
                    int length = 0;

                    canvasGraphics.setClip(0, 0, SC_WIDTH, SC_HEIGHT);
                    if (progressValues[0] > 0) {
                        length = stepCounter * 144 / progressValues[0];
                    }
                    canvasGraphics.drawRect(48, ty, 144, 10);
                    canvasGraphics.fillRect(48, ty, length, 10);

                    break;
                }
                case 19:

                    canvasGraphics.setColor(colorTable[b[0]]);

                    break;
                case 24: {
                    // Number taken from progressValues.
                    if ((currentMenu == 17 && tutorialStep >= 0)
                            || (currentMenu == 17 && levelIndex >= 0)) {
                        break;
                    }

                    int a = 0;
                    drawColoredText(
                            Integer.toString(progressValues[b[0]]),
                            (readBigEndianShort(b, 1)),
                            (readBigEndianShort(b, 3)),
                            (readBigEndianShort(b, 5)),
                            -1,
                            7290949);
                    break;
                }
                default:

                    break;
            }

        }
    }

    // Moves the menu cursor sprite to a new place and animation.
    static final void updateCursor(short x, short y, short panelIndex, short action, byte actionMode) {
        if (cursor.mode != panelIndex ||
                cursor.action != action) {
            cursor.mode = panelIndex;
            cursor.sheet = panels[cursor.mode];

            cursor.setAction(action, actionMode);

            if (currentMenu == 28) {
                cursor.setAction(bonusStageKind - 1 + 10, 0);
            }
        }
        if (cursor.posX != x ||
                cursor.posY != y) {
            cursor.posX = x;
            cursor.posY = y;
        }

        if (currentMenu != 3 || (currentMenu == 3 && (loseSprite.action < 14 || loseSprite.action >= 19))) {
            cursor.render();
        }
    }


    // Evaluates one condition of a menu. A condition is a pair
    // (kind, value); when it matches, the linked action runs.
    public static final boolean evaluateCondition(int kind, int arg) {
        switch (kind) {
            case 0:
                if (menuFlag > arg) {
                    return true;
                }
                break;
            case 1:
                if (isKeyPressed(arg)) {
                    return true;
                }
                return false;
            case 2: {
                // One loading step per frame.
                long l = ((Runtime.getRuntime()).freeMemory() >> 10);
                System.out
                        .println(stepCounter + "is :"
                                + l);

                // Each call does the step for the current stepCounter and then advances it. Since
                // conditions run once per frame, loading takes one step per frame.
                if (stepCounter == 5) {
                    System.out.println("load sound");
                    loadSound(-1);
                }
                if (stepCounter == 6) {
                    levelStream = readCommonChunk(1);
                    trackStream = readCommonChunk(3);
                }

                if (stepCounter == 7) {
                    System.out.println("load interface");
                    helpImage = loadSpriteImage(494);
                }

                if (stepCounter == 8) {
                    loadLayoutRects();
                }

                if (stepCounter == 11 || stepCounter == 16
                        || stepCounter == 12) {

                    panels[stepCounter - 9].loadImages();
                    panels[stepCounter - 9].imageSheet
                            .prepareFrames(Panel.OFFSET_TABLE[stepCounter - 9]);
                }

                if (stepCounter == 10) {
                    buttonImage = loadSpriteImage(486);
                }
                if (stepCounter == panels.length + 9) {
                    titleImage = null;
                    System.out.println("loadflag");
                    loadProgress();

                    return true;
                }

                collectGarbage();
                stepCounter++;

                return false;
            }
            case 3:
                if (advanceLoad()) {
                    frameCount = 1L;
                    popupSprite = Sprite.spawnAt(3, 56, 8, 120, 155);
                    if (!isPaused) {
                        renderScene(2);
                    }
                    buildRoute();
                    if (levelIndex == 4) {
                        loadedBall.variant = Sprite.sizes[choices[Sprite.randomBelow(2)]];
                        nextBall.variant = Sprite.sizes[choices[Sprite.randomBelow(2)]];
                    }
                    screenState = 21;
                    playSound(14);
                    return true;
                }
                break;

            case 4:
                if (isKeyPressed(arg) && cursorIndex == (currentMenu == 31 ? 1 : 2)) {
                    soundEnabled = !soundEnabled;
                    int msg = soundEnabled ? 210 : 212;
                    frameLayouts[4][1][1] = (short) msg;

                    frameLayouts[2][2][1] = (short) msg;

                    stopSound(currentMusic);
                }

                break;
            case 6:
                if (loseSprite.action >= 14 && loseSprite.action < 19) {
                    break;
                }
                group = menuEntries[currentMenu << 1] - 24;
                if (isKeyPressed(0x104)) {
                    menuEntries[currentMenu << 1] = (short) ((group + speedScale - 1)
                            % speedScale + 24);
                } else if (isKeyPressed(0x0408)) {
                    menuEntries[currentMenu << 1] = (short) ((group + 1) % speedScale + 24);
                }
                group = menuEntries[currentMenu << 1] - 24;
                break;
            default:
                return false;
        }
        return false;
    }
    public static final int[] chunkSizes =
    {
        0, 8, 8, 8, 12, 12, 12, 12, 8, 8,
        8, 7, 7, 7, 9, 10, 12, 4, 9, 1,
        1, 1, 1, 18, 7, 11, 10, 8
    };
    public static byte[][] commandOpcodes;
    public static int[] hotspotX;

    static int frameCounter = 0;
    private static final int BACK_WIDTH = 240;

    //MENU-----------------------------\//////
    public final void paintMenu()
    {
        drawCommands(menuEntries[currentMenu << 1]);
        short index;
        if ((index = menuEntries[(currentMenu << 1) + 1]) != -1)
        {
            short[] frame = frameTable[index];
            short[][] rows = frameLayouts[index];
            // previous menu cursor position saving
            if (previousMenu != currentMenu)
            {
                if (currentMenu == 18 && (previousMenu != 8 && previousMenu != 10))
                {
                    cursorIndex = 1;
                    frameTable[index][4] = 1;
                }
                else
                {
                    if (currentMenu != 18)
                    {
                        cursorIndex = frameTable[index][0];
                        frameTable[index][4] = (short) ((cursorIndex > frameTable[index][3] - 1) ? frameTable[index][3] - 1 : cursorIndex);
                    }
                }
                previousMenu = currentMenu;
            }
            int position = 0;
            for (int row = cursorIndex - frame[4]; row < (cursorIndex - frame[4]) + frame[3]; ++row)
            {
                if (rows[row][0] != 0)
                {
                    // final draw coordinates for cursor indicators
                    int leftSelectionIndicatorPos, rightSelectionIndicatorPos;
                    if (cursorIndex == row)
                    {
                        final int halfHeight = systemFont.getHeight() / 2;
                        // cursor highlighting
                        canvasGraphics.setColor(0xE0AFF9);
                        canvasGraphics.fillRect(0, frame[2] + position, GameCanvas.BACK_WIDTH, 20);
                        final int rowY = frame[2] + position;
                        final int stringWidth = systemFont.stringWidth(menuStr[rows[row][1]]);
                        if ((currentMenu == 31 && cursorIndex >= 1 && cursorIndex < 2) || (currentMenu == 18 && cursorIndex >= 2 && cursorIndex < 3))
                        {
                            leftSelectionIndicatorPos = frame[1] - 5;
                            // arrow cursors
                            canvasGraphics.setColor(0xFF0000);
                            // left arrow
                            canvasGraphics.fillTriangle(leftSelectionIndicatorPos, rowY, leftSelectionIndicatorPos - 5, rowY + halfHeight, leftSelectionIndicatorPos, rowY + systemFont.getHeight());
                            // right arrow (selection indicators)
                            if (currentMenu == 31)
                            {
                                rightSelectionIndicatorPos = leftSelectionIndicatorPos + stringWidth + 10;
                            }
                            else
                            {
                                rightSelectionIndicatorPos = leftSelectionIndicatorPos + stringWidth + 10;
                            }
                            canvasGraphics.fillTriangle(rightSelectionIndicatorPos, rowY, rightSelectionIndicatorPos + 5, rowY + halfHeight, rightSelectionIndicatorPos, rowY + systemFont.getHeight());
                        }
                    }
                    // strings
                    drawOutlinedText(menuStr[rows[row][1]], frame[1], frame[2] + position, frame[5], -2);
                    position += 20;
                }
            }
        }
        if (currentMenu == 82)
        {
            try
            {
                if (aboutImage == null)
                {
                    aboutImage = Image.createImage("/about.png");
                }
                canvasGraphics.drawImage(aboutImage, 0, 0, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static final void loadStrings()
    {
        try
        {
            seekCommon(0);
            final int count = dataStream.readShort();
            labels = new String[count];
            for (int i = 0; i < count; ++i)
            {
                labels[i] = dataStream.readUTF();
            }
            // put the digits of the MIDlet version from the JAD file into the first string
            String version;
            // Characters 0, 2 and 4 of the version are read as single digits. A version like
            // "1.2.3" picks characters 1, 2 and 3 of labels[7] for positions 0, 2 and 4 of
            // labels[0]. A multi-digit part throws; the stream is still closed below.
            if ((version = cMidlet.instance.getAppProperty("MIDlet-Version")) != null)
            {
                StringBuffer buffer = new StringBuffer(labels[0]);
                buffer.setCharAt(0, labels[7].charAt(Integer.parseInt(version.substring(0, 1))));
                buffer.setCharAt(2, labels[7].charAt(Integer.parseInt(version.substring(2, 3))));
                buffer.setCharAt(4, labels[7].charAt(Integer.parseInt(version.substring(4, 5))));
                labels[0] = buffer.toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            closeReader();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    static Image aboutImage = null;

    public static final void loadMenuData(int resourceIndex)
    {
        DataInputStream dataStream = new DataInputStream("/menu_main.bin".getClass().getResourceAsStream("/menu_main.bin"));
        try
        {
            for (int i = 0; i < resourceIndex; ++i)
            {
                dataStream.readFully(new byte[dataStream.readUnsignedShort()]);
            }

            // first menu data chunk
            int count = dataStream.readShort();
            short[] skippedValues = new short[count];
            for (int i = 0; i < count; ++i)
            {
                skippedValues[i] = dataStream.readShort();
            }
            // second menu data chunk
            colorTable = new int[count = dataStream.readShort()];
            for (int i = 0; i < count; ++i)
            {
                colorTable[i] = dataStream.readInt();
            }
            // third menu data chunk
            hotspotX = new int[(count = dataStream.readShort()) << 1];
            for (int i = 0; i < count; ++i)
            {
                hotspotX[i << 1] = dataStream.readShort();
                hotspotX[(i << 1) + 1] = dataStream.readInt();
            }
            // fourth menu data chunk
            linkTable = new short[(count = dataStream.readShort()) << 1];
            for (int i = 0; i < count; ++i)
            {
                linkTable[i << 1] = dataStream.readShort();
                linkTable[(i << 1) + 1] = dataStream.readShort();
            }
            // fifth menu data chunk
            frameTable = new short[(count = dataStream.readShort())][6];
            frameLayouts = new short[count][][];
            for (int i = 0; i < count; ++i)
            {
                frameTable[i][0] = dataStream.readShort();
                frameTable[i][1] = dataStream.readShort();
                frameTable[i][2] = dataStream.readShort();
                frameTable[i][3] = dataStream.readShort();
                frameTable[i][4] = frameTable[i][0];
                frameTable[i][5] = dataStream.readShort();
                frameLayouts[i] = new short[dataStream.readShort()][4];
                for (int j = 0; j < frameLayouts[i].length; ++j)
                {
                    frameLayouts[i][j][0] = dataStream.readShort();
                    frameLayouts[i][j][1] = (short) (dataStream.readShort() & 0x7FFF);
                    frameLayouts[i][j][2] = dataStream.readShort();
                    frameLayouts[i][j][3] = dataStream.readShort();
                }
            }
            // sixth menu data chunk
            commandOpcodes = new byte[count = dataStream.readShort()][];
            commandData = new byte[count][][];
            for (int i = 0; i < count; ++i)
            {
                final int commandCount = dataStream.readShort();
                commandOpcodes[i] = new byte[commandCount];
                commandData[i] = new byte[commandCount][];
                for (int j = 0; j < commandCount; ++j)
                {
                    final byte opcode = dataStream.readByte();
                    commandOpcodes[i][j] = opcode;
                    commandData[i][j] = new byte[chunkSizes[opcode]];
                    dataStream.readFully(commandData[i][j]);
                }
            }
            // seventh menu data chunk
            menuEntries = new short[(count = dataStream.readShort()) << 1];
            hotspotTable = new byte[count][];
            for (int i = 0; i < count; ++i)
            {
                menuEntries[i << 1] = dataStream.readShort();
                menuEntries[(i << 1) + 1] = dataStream.readShort();
                hotspotTable[i] = new byte[dataStream.readShort() << 1];
                dataStream.readFully(hotspotTable[i]);
            }
            progressValues = new int[24];
           
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            dataStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static Graphics _g;
}
