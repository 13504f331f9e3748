package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Screen and game state are held in static fields, so every GameScreen shares one copy. As a
 * PlayerListener it also receives media player events.
 */
public final class GameScreen extends BaseScreen implements PlayerListener {

    private static MainApplication app;
    public static int lastAction = -1;
    public static short classType = 0;
    public static boolean actionTriggered;
    public static byte pendingKey = 0;
    public static boolean levelDone = false;
    public static String levelName;
    public static byte difficulty2;
    public static boolean gameOver = false;
    // Key bits combined with the base input masks
    public static final long FIRE_BIT = 262144 | fireMask;
    /**
     * Each key constant ORs one single high bit, from bit 17 (131072) up to bit 24 (16777216),
     * into one of the base masks inherited from BaseScreen.
     */
    public static final long BACK_BIT = 2097152 | jumpMask;
    /**
     * Shares backMask with DOWN_BIT. Only bit 17 versus bit 20 tells the two apart, so testing
     * backMask alone matches both.
     */
    public static final long KEY_LEFT_MASK = 131072 | backMask;
    public static final long FLAG_JUMP = 524288 | boostMask;
    /**
     * Bit 20 (1048576) over backMask. Keep this high bit distinct from KEY_LEFT_MASK's, or the two
     * keys become indistinguishable.
     */
    public static final long DOWN_BIT = 1048576 | backMask;
    public static final long FLAG_BOOST = 4194304 | boostMask;
    /**
     * Same value as FIRE_BIT (262144 | fireMask), so a test against either constant matches
     * exactly the same bits.
     */
    public static final long FIRE_ALT_BIT = 262144 | fireMask;
    /**
     * Unlike FIRE_ALT_BIT, this alternate uses its own bit 24 (16777216), so it differs from
     * BACK_BIT even though both carry jumpMask.
     */
    public static final long BACK_ALT_BIT = 16777216 | jumpMask;
    /**
     * 0x2a0000 is 131072 + 524288 + 2097152, the high bits of KEY_LEFT_MASK, FLAG_JUMP and
     * BACK_BIT. Changing any of those bits means updating this sum too.
     */
    public static final long ANY_DIRECTION_MASK = 0x2a0000L | backMask | boostMask | jumpMask;
    public static GameScreen instance;
    public static boolean active2 = false;
    public static boolean active3;
    public static boolean paused;
    public static boolean digging;
    public static boolean isSoundOn;
    public static boolean controlsEnabled;
    public static boolean autoFireTimer;
    public static long frameTime;
    public static int score = 0;
    public static int lives = 0;
    public static long frameTime2;
    public static boolean isTimerActive = false;
    public static int messageTimer;
    public static short flags;
    public static boolean isBossBattle;
    public static int cooldown = 0;
    public static boolean hasShield;
    public static boolean cameraLock;
    public static byte stage;
    public static int phase;
    public static long lastTick;
    public static long currentTime;
    public static int cameraX3;
    public static int cameraY5;
    public static int currentValue;
    public static int mapHeight;
    public static int displayedScore;
    public static int gravity;
    public static int[] effectTypes = new int[5];
    /**
     * Fixed 2 x 9 x 3 shape, 54 ints in total. Index with the first value in 0..1, the second in
     * 0..8 and the third in 0..2.
     */
    public static int[][][] bestScores = new int[2][9][3];
    public static short comboCount;
    public static short playerY;
    /**
     * Five entries, the same length as effectTypes. Indexes must stay in 0..4.
     */
    public static byte[] inputBuffer = new byte[5];
    public static byte difficulty3;
    public static short ammo2;
    public static short bombs;
    public static short hitTimer;
    public static short gearLevel;
    public static boolean hasTarget;
    public static int spawnCount;
    public static boolean isFacingLeft = false;
    public static boolean boostActive = false;
    public static short enemyCount2;
    public static byte mode;
    public static Image titleImage;
    public static Image background;
    public static int bgOffset;
    public static int inMenu;
    /**
     * Ten key flags, all starting false. Any index used here must be in 0..9.
     */
    public static boolean[] keyStates = {false, false, false, false, false, false, false, false, false, false};
    public static int currentScroll;
    public static int itemCount;
    public static int hitCount;
    public static boolean dead;
    public static byte endingType = 0;
    /**
     * Starts equal to cursorIndex, both 1, so before any move the two compare equal.
     */
    public static byte cursorIndex = 1;
    public static byte lastCursorIndex = 1;
    public static short ammo3;
    public static short bulletY2;
    public static short bonus;
    public static short capacity;
    public static short capacityBonus;
    public static int fps;
    public static int counter;
    public static int attackStep;
    public static int pauseTicks;
    public static int elapsedTicks;
    public static byte facingDir = 1;
    /**
     * Starts as an empty string, not null. Text calls work on it before any message is set, unlike
     * errorText.
     */
    public static String message = "";
    /**
     * Null until an error is set, so check for null before reading it.
     */
    public static String errorText = null;
    private static Image logo;
    private static Image backgroundImage;
    public static boolean bonusUnlocked;
    public static byte heroType;
    public static short bonusPoints;
    public static byte savedSelection;
    public static String messageText = "";
    /**
     * Nine rows; the first eight hold one byte each and the last is empty. A reader must handle a
     * row of length 0.
     */
    public static final byte[][] dialogLines = {{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, new byte[0]};
    public static int level = 0;
    public static boolean bonusUnlocked2;
    public static short dwellLimit = 50;
    public static short eventNone = -10;
    public static short gravity2 = 128;
    public static short menuY = 110;
    public static short menuTimer = 0;
    public static short menuState = 0;
    public static boolean hit = false;
    public static boolean exitPending = false;
    public static boolean blocked = false;
    /**
     * Starts at 0x62000 (401408), while cameraY starts at 0x5F000 (389120).
     */
    public static int cameraX = 0x62000;
    public static int cameraY = 0x5F000;
    public static int cacheSize = 0x2500;
    public static int bufferSize = 0x2000;
    public static boolean alarm = false;
    public static short curtainPos;
    public static short currentPosition;
    public static boolean curtainActive;
    /**
     * Fixed 18 byte table. Index it in 0..17 and keep its order, since position selects the entry.
     */
    public static final byte[] levelData = {0x1C, 0x34, 0x18, 0x28, 0x1F, 0x23, 0x34, 0x2D, 0x3E, 0x24, 0x08, 0x25, 0x2E, 0x29, 0x4C, 0x23, 0x5C, 0x2E};
    public static boolean blink = false;
    public static boolean introDone = false;
    public static byte eventCode;
    public static byte musicId = 0;
    public static byte roadRise = 1;
    public static byte defaultVolume = 3;
    public static byte eventNone2 = -1;
    public static int bufferLimit = 0x96000;
    public static int bulletCount;
    public static int enemyCount;
    public static int cameraX2;
    public static int cameraY2;
    public static int camX;
    /**
     * historyX and historyY are both 32 long so that one historyIndex addresses a matching pair.
     * Resize them together.
     */
    public static int[] historyX = new int[32];
    public static int[] historyY = new int[32];
    public static int historyIndex;
    public static int cameraOffset = 0;
    public static int cameraTarget = 100;
    public static int bossHealth;
    public static int carLiftTarget;
    public static int carLiftMax = 16;
    public static int mapOffsetX;
    public static int cursorY;
    public static int hitStreak = 0;
    public static int bossPhase;
    public static int hitOffsetY;
    public static int bounceFrames = 0;
    public static int holdTimer = 0;
    public static int flushCounter = 0;
    public static int highlightIndex;
    /**
     * Rows vary in length, from empty (index 7) up to fourteen entries. Check a row's length
     * before reading past its first entries. The row count also sizes rowData.
     */
    public static final short[][] spriteDefs = {{-1, 3, 113, -1, 132, 52, 121, 81, 34}, {-1, 3, 113, 8, 110, 189},
            {81, 1, -1, 8, 80}, {179, 2, -1, 8}, {216, 2, -1, 8}, {4, 1, -1, 8, 0}, {132, 0, 113, -1}, new short[0],
            {23, 0, 113, -1}, {-1, 3, 113, -1, 23, 121, 182, 100}, {132, 0, 113, -1}, {-1, 1, -1, -1, 212},
            {15, 3, 113, 8, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157}, {148, 1, 15, 8, 160},
            {149, 1, 15, 8, 161}, {150, 1, 15, 8, 162}, {151, 1, 15, 8, 163}, {152, 1, 15, 8, 164},
            {153, 1, 15, 8, 165}, {154, 1, 15, 8, 166}, {155, 1, 15, 8, 167}, {156, 1, 15, 8, 167},
            {157, 1, 15, 8, 168}, {159, 1, 15, 8, 170}, {159, 1, 15, 8, 171}, {15, 1, 113, 8, 15},
            {130, 1, 113, 8, 130}, {41, 0, 218, 118}, {130, 0, 218, 118}, {147, 0, 218, 118}, {172, 0, 113, -1},
            {35, 0, 218, 118}, {189, 3, 113, 8, 24, 142, 103, 47, 129}, {130, 0, 218, 118},
            {121, 3, 113, 8, 216, 141, 82, 25, 4, 86}, {141, 2, -1, 8}, {121, 3, 113, 8, 216, 141, 82, 25, 4},
            {82, 1, -1, 8, 83}, {25, 1, -1, 8, 26}, {-1, 3, 113, -1, 132, 52, 108, 121, 81, 34},
            {-1, 3, 113, -1, 132, 110, 108, 121, 81, 34}, {-1, 3, 113, -1, 110, 108, 121, 81, 132, 34},
            {-1, 3, 113, 8, 106, 146}, {-1, 3, 113, 8, 22, 110, 189}, {-1, 3, 113, 8, 110, 111, 115, 189},
            {131, 0, 218, 118}, {-1, 3, 113, -1, 23, 121}, {187, 0, 218, 118}, {10, 0, 218, 118},
            {-1, 3, 113, -1, 23, 121, 100}, {130, 0, 218, 118}, {-1, 3, 113, 8, 22, 110, 111, 115, 189},
            {87, 0, 218, 118}, {116, 0, 113, -1}, {-1, 3, 113, 8, 106}, {-1, 1, 113, -1, 74}, {-1, 1, 113, -1, 75},
            {-1, 1, 113, -1, 77}, {-1, 1, 113, -1, 76}};
    /**
     * Sized from spriteDefs.length when the class initialises, giving one two-byte row per sprite
     * definition. This must stay declared after spriteDefs, because Java rejects a forward
     * reference in a static initializer. Adding or removing a spriteDefs row changes this count.
     */
    public static byte[][] rowData = new byte[spriteDefs.length][2];
    public static short actionCode = 0;
    public static short currentPage = 0;
    public static short lastEnemyX = 0;
    public static boolean isEditMode = false;
    public static byte mode2 = 0;
    public static byte lineCount = 0;
    public static byte rowsAdded = 0;
    public static boolean isRunning = true;
    public static boolean actionReady = true;
    public static boolean exitRequested = false;
    public static boolean blinkOneOn = false;
    public static boolean blinkTwoOn = false;
    public static int blinkFrameCount;
    public static int blinkFrame;
    public static int coinDisplay;
    public static int ammo;
    public static byte[] dataBuffer;
    public static int frameDelay;
    public static int mapSeed;
    public static int enemyDamage;
    public static int offsetX;
    public static int dropRate;
    public static int itemX;
    public static int itemTargetX;
    public static int actionTimer;
    public static int actionTimerNow;
    public static int attackTimer;
    public static int actionTimerSet;
    public static int blockTimer;
    public static int midX;
    public static int comboTimer;
    public static int scrollY;
    public static byte difficultyLevel;
    /**
     * This and the other static final fields declared without a value must each be assigned
     * exactly once in static initialisation before use. Java will not compile them otherwise.
     */
    public static final int colorPrimary;
    public static final int colorSecondary;
    public static final int colorAccent;
    public static final int colorShadow;
    public static final int boxWidth;
    public static final int boardWidth;
    public static final int boardX;
    public static final int boardY;
    public static final int boardHeight;
    public static final int barLeft;
    public static final int barTop;
    public static int bottomLabel;
    public static int activeItem;
    public static int bottomLabelTarget;
    public static int cameraY3;
    public static int drawOffset;
    public static boolean pendingFlag;
    public static boolean debugMode;
    public static boolean lockFlag;
    /**
     * Final only fixes the array reference; the elements can still be written.
     */
    public static final long[] expTable;
    public static final long[] flagTableTwo;
    public static short aLeft;
    public static short baseAttack;
    public static short bLeft;
    public static short baseSpeed;
    public static short baseMagic;
    public static short aRight;
    public static short baseCharm;
    public static short bRight;
    public static byte hasLevelData;
    public static int maxHealth;
    public static int maxMana;
    public static short exitX;
    public static short exitY;
    public static short fallPenalty;
    public static short difficulty;
    public static short checkpointX;
    public static short ammoStep;
    public static short cameraMinX;
    public static short bombCost;
    public static byte savedMode;
    public static final int[] colorPalette;
    public static int[] itemValues;
    public static int[] costTable;
    public static int[] levelCosts;
    /**
     * Holds no Entity until assigned, so access to it must wait until setup has filled it.
     */
    public static Entity player;
    public static Entity backdrop;
    /**
     * Null until allocated. Reading length or any element before allocation throws.
     */
    public static Entity[] enemies;
    public static Entity activeItem2;
    public static Entity enemy;
    public static short cursorX;
    public static short cursorY2;
    public static byte comboCount2;
    public static byte lifeB;
    public static byte brightness;
    public static byte contrast;
    public static int budget;
    public static int nextAnim;
    public static boolean godMode;
    public static byte inputMode;
    public static byte keyRepeat;
    public static byte buttonLayout;
    public static byte deathCounter;
    public static byte controlScheme;
    public static byte cheatLevel;
    public static boolean doorOpen;
    public static boolean bossReady;
    public static boolean blockActions;
    public static byte bonusTier;
    public static int coinsCollected;
    public static long[] achievements;
    public static boolean inMenuFlag;
    public static boolean aimed;
    public static int cameraSpeed;
    public static final int[] scoreWeights;
    public static final short[] levelIds;
    public static boolean[] forcedActions;
    /**
     * The bullet arrays are parallel, with one index naming a single bullet across X, Y, velocity,
     * type, life and delay. Allocate them at the same length.
     */
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletVelX;
    public static int[] bulletVelY;
    public static byte[] bulletType;
    public static short[] bulletLife;
    public static byte[] bulletDelay;
    public static int[] animDelays;
    public static int frameDuration;
    /**
     * The effect arrays are parallel in the same way. One index ties together position, velocity,
     * kind, step, timer, delay and owner.
     */
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectVelX;
    public static int[] effectVelY;
    public static byte[] effectKind;
    public static byte[] effectStep;
    public static byte[] effectTimer;
    public static byte[] effectDelay;
    public static byte[] effectOwner;
    public static final short[][] effectScript;
    public static boolean exploding;
    public static long lastSaveTime;
    public static int[] mapRowOffsets;
    public static int[] mapColOffsets;
    /**
     * The spawn arrays share one index per spawn slot and must be allocated to equal length.
     */
    public static byte[] spawnReload;
    public static byte[] spawnTimer;
    public static byte[] spawnKind;
    public static byte[] spawnRemaining;
    public static byte[] spawnState;
    public static byte[] spawnParam;
    public static short[] spawnFlags;
    public static int baseX;
    public static int cameraY4;
    public static int baseDistance;
    public static byte[] tileIds;
    /**
     * eventPositions, eventOffsets and eventSprites are read together through eventIndex, so they
     * must hold the same number of entries.
     */
    public static int[] eventPositions;
    public static byte[] eventOffsets;
    public static byte[] eventSprites;
    public static int eventIndex;
    public static int mapWidth;
    public static int itemCountMax;
    public static int coinCountMax;
    public static Image tileSheet;
    public static int frameLimit;
    private static boolean isClipped;
    public static Image mapImage;
    public static Graphics canvasGraphics;
    public static int bgIndex;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static byte bgColorIndex;
    public static boolean isTransparent;
    public static int textX;
    public static int colStart;
    public static int rowStart;
    public static int subOffsetX;
    public static int anchorX;
    public static int anchorY;
    public static int regionH;
    public static int scaleFactor;
    private static int debugX;
    private static int debugY;
    private static int debugWidth;
    private static int debugHeight;
    private static int debugColor;
    private static int debugAlpha;
    private static int debugFrame;
    /**
     * Final fixes only the outer reference. The inner byte arrays stay writable and may differ in
     * length.
     */
    public static final byte[][][] animTable;
    public static final int bottomMargin;
    private static boolean drawPending;
    private static boolean layoutDirty;
    public static boolean[] collisionFlags;
    public static byte gameSpeed;
    public static byte menuStep;
    public static byte cursorAction;
    public static byte cameraMode;
    public static int animTicks;
    private static int[][] gridCells;
    private static byte animPhase;
    public static byte animStep;
}
