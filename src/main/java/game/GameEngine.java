package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Engine implements PlayerListener {

    private static MainApplication app;
    public static int lastAction;
    public static byte difficulty2;
    /**
     * Each of these masks joins a bit of its own with a flag constant from Engine, so hasFlag
     * matches either bit.
     */
    public static final long FIRE_BIT = 0x40000L | flagC;
    public static final long BACK_BIT = 0x200000L | flagB;
    public static final long DOWN_BIT = 0x100000L | flagD;
    public static GameEngine instance;
    public static boolean active2;
    public static boolean active3;
    public static boolean paused;
    public static boolean isTimerActive;
    public static int messageTimer;
    public static int phase;
    public static long lastTick;
    public static long currentTime;
    public static int[][][] bestScores;
    public static byte difficulty3;
    public static byte cursorIndex;
    public static String message;
    public static String errorText;
    private static Image logo;
    private static Image backgroundImage;
    public static boolean bonusUnlocked;
    public static String messageText;
    public static int level;
    public static boolean bonusUnlocked2;
    public static short menuState;
    public static boolean curtainActive;
    public static int flushCounter;
    public static int blinkFrame;
    public static int coinDisplay;
    public static int ammo;
    public static int frameDelay;
    public static byte[] active;
    public static int mapSeed;
    public static int enemyDamage;
    public static int scrollY;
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
    public static int bottomLabelTarget;
    public static int cameraY3;
    public static int drawOffset;
    public static boolean flagJ;
    public static boolean debugMode;
    public static boolean flagL;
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
    public static byte unlockStep;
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
    public static final int[] powers;
    public static int[] itemValues;
    public static int[] costTable;
    public static int[] levelCosts;
    public static Actor[] enemies;
    public static byte comboCount2;
    public static byte lifeB;
    public static byte inputMode;
    public static byte keyRepeat;
    public static byte buttonLayout;
    public static byte deathCounter;
    public static byte controlScheme;
    public static boolean doorOpen;
    public static boolean blockActions;
    public static byte bonusTier;
    public static int coinsCollected;
    public static long[] achievements;
    public static boolean aimed;
    public static final int[] scoreWeights;
    public static final short[] levelIds;
    public static boolean[] forcedActions;
    public static int[] animDelays;
    public static final short[][] effectScript;
    public static boolean exploding;
    public static byte bgColorIndex;
    public static boolean isTransparent;
    public static final byte[][][] animTable;
    public static final int bottomMargin;
    private static boolean wasShown;
    private static boolean deferredHide;
    public static boolean[] collisionFlags;
    public static byte cursorAction;
    public static byte cameraMode;
    public static int animTicks;
    
    static {
        // This local and the parent tables and waveOffsets below are built only inside this block
        // and are not stored in any field.
        int[] bonusCosts = {10000, 50000, 10000, 50000, 5000, 30000, 10000, 30000, 10000, 30000, 150000, 30000};
        lastAction = -1;
        active2 = false;
        isTimerActive = false;
        // Indexed as [difficulty3][cursorIndex][slot]; buildStatusText reads slots 0 and 1 as
        // numbers and slot 2 as an index into Util.strings. Both difficulty3 and cursorIndex must
        // stay inside 2 and 9.
        bestScores = new int[2][9][3];
        cursorIndex = 1;
        message = "";
        errorText = null;
        messageText = "";
        level = 0;
        menuState = 0;
        flushCounter = 0;
        blinkFrame = 0;
        coinDisplay = 0;
        ammo = 0;
        frameDelay = 0;
        active = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 1, 0};
        mapSeed = 4;
        enemyDamage = 6;
        // Derived from enemyDamage as assigned above: 176 - (6 << 1) = 164; boardWidth uses the
        // same formula, so both are 164 unless these lines change.
        colorPrimary = 176 - (enemyDamage << 1);
        // With colorPrimary 164 and mapSeed 4 this is -(164 + 4 + 24) = -192; colorShadow repeats
        // the same expression.
        colorSecondary = -(colorPrimary + mapSeed + 24);
        // Shift binds looser than subtraction, so this is (176 - colorPrimary) >> 1; with
        // colorPrimary 164 it gives 6.
        colorAccent = 176 - colorPrimary >> 1;
        colorShadow = -(colorPrimary + mapSeed + 24);
        // 176 + 4 * 2 + 24 = 208 with mapSeed 4; boardHeight uses the same expression and value.
        boxWidth = 176 + mapSeed * 2 + 24;
        boardWidth = 176 - (enemyDamage << 1);
        // Centres the board horizontally on a 176-wide area: (176 - 164) >> 1 = 6.
        boardX = 176 - boardWidth >> 1;
        // 180 - (83 + (4 << 2)) = 81 with mapSeed 4.
        boardY = 180 - (83 + (mapSeed << 2));
        boardHeight = 176 + mapSeed * 2 + 24;
        // -(176 + 4 + 24) = -204 with mapSeed 4.
        barLeft = -(176 + mapSeed + 24);
        // 84 + 4 * 4 + 23 = 123 with mapSeed 4.
        barTop = 84 + mapSeed * 4 + 23;
        drawOffset = 0;
        flagJ = false;
        debugMode = false;
        flagL = false;
        expTable = new long[]{1024L, 131072L, 8388608L, 65536L};
        flagTableTwo = new long[]{1024L, 65536L, 524288L, 33554432L};
        aLeft = 5;
        baseAttack = 5;
        bLeft = 5;
        baseSpeed = 100;
        baseMagic = 100;
        aRight = 5;
        baseCharm = 5;
        bRight = 5;
        unlockStep = 1;
        maxHealth = 100;
        maxMana = 100;
        exitX = 10000;
        exitY = 200;
        fallPenalty = 5;
        difficulty = 1;
        checkpointX = 1;
        ammoStep = 1;
        cameraMinX = 10;
        bombCost = 15;
        savedMode = 3;
        // Lookup of 2 to the power of the index, covering 0 to 15.
        powers = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
        itemValues = new int[]{1, 8, 8, 5, 8, 8, 10, 300, 4500, 245760, 100, 100, 10, 300, 200, 1000, 200, 200, 100, 100, 100, 100, 100, 100, 200, 100, 100, 0, 2000, 0, 3333, 8000, 48000, 128000, 272000, 1152000, 5120000};
        costTable = new int[]{40, 40, 40, 100, 100, 100, 100, 100, 500, 500, 100, 100, 100, 100, 100, 100, 200, 200, 100, 100, 100, 100, 100, 100, 200, 100, 100, 100, 100, 200, 100, 1000, 2000, 5000, 6000, 10000, 20000};
        levelCosts = new int[]{10000, 50000, 10000, 50000, 5000, 30000, 10000, 30000, 10000, 30000, 40000, 150000, 80000};
        enemies = new Actor[2];
        comboCount2 = 0;
        lifeB = 0;
        inputMode = 1;
        keyRepeat = 1;
        buttonLayout = 0;
        deathCounter = 3;
        controlScheme = 3;
        doorOpen = false;
        blockActions = false;
        bonusTier = 0;
        coinsCollected = 16384;
        achievements = new long[2];
        aimed = false;
        scoreWeights = new int[]{0, 1000, 0, 2000, 5000, 6000, 0, 10000, 20000, 0, 0};
        levelIds = new short[]{192, 128, 64, 0, 0, -64, -128, -192, -256, -192, -128, -64, 0, 64, 128, 192, 256};
        forcedActions = new boolean[20];
        animDelays = new int[]{3, 8, 13, 15, 19, 13, 21, 17, 20, 23, 23, 21, 21, 21, 21, 21};
        // Each row is a frame sequence that ends in a negative value; the rows end with -1 or -2,
        // and some rows also carry -3 or -4 entries.
        effectScript = new short[][]{{33, 34, 35, -1}, {36, 37, 38, 39, 40, 41, -1}, {53, 54, 55, 56, -2}, {45, 46, 47, -2}, {177, 178, 179, 180, -1}, {-3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -1}, {57, 58, 59, 60, 61, 62, 63, 64, -1}, {65, 66, 67, 68, 69, -1}, {70, 71, 72, 73, 74, -1}, {75, 76, 77, 78, 79, 80, -1}, {83, 84, 85, -2}, {86, 87, 88, 89, 90, -2}, {112, 113, 114, 115, -1}, {32, 31, 30, -1}, {42, 43, -2}, {-4, 112, 113, 114, 115, -1}, {-4, -4, 112, 113, 114, 115, -1}, {95, 96, 97, 98, -2}, {145, 145, 145, 145, -1}, {146, 146, 146, 146, -1}, {147, 147, 147, 147, -1}, {148, 148, 148, 148, -1}, {149, 149, 149, 149, -1}, {150, 150, 150, 150, -1}, {191, 192, 193, 194, -1}, {195, 196, 197, 198, 199, 200, -1}};
        exploding = false;
        bgColorIndex = 0;
        short spriteParents[] = new short[]{4,0, 5,1, 6,2, 7,3, 8,0, 9,1, 10,2, 11,3, 12,0, 13,1, 14,0, 15,3,
                                16,0, 17,1, 18,2, 19,3, 20,0, 21,1, 22,2, 23,3, 24,0, 25,1, 26,2, 27,3,
                                28,0, 29,1, 30,2, 31,3, 32,0, 33,1, 34,2, 35,3, 36,0, 37,1, 38,2, 39,3,
                                42,41, 43,40, 44,42, 46,41, 47,45, 48,45, 49,42, 50,42, 51,40, 53,45,
                                54,0, 55,0, 59,58, 60,58, 62,58, 63,58, 65,64, 66,64, 67,64, 70,69, 71,69,
                                87,0, 92,0, 93,0, 94,0, 95,0, 109,56, 110,0, 116,0, 122,64, 124,56, 128,56 };
        short tileParents[] = new short[]{27,18, 28,19, 29,20, 30,21, 31,22, 32,23, 33,24, 34,25, 35,26, 36,9,
                                37,10, 38,11, 39,12, 40,13, 41,14, 42,15, 43,16, 44,17, 63,54, 64,55, 65,56,
                                66,57, 67,58, 68,59, 69,60, 70,61, 71,62, 72,9, 73,10, 74,11, 75,12, 76,13,
                                77,14, 78,15, 79,16, 80,17, 107,105, 108,106, 109,105, 110,106, 111,0, 113,0,
                                114,0, 115,0, 116,164, 117,164, 118,106, 119,0, 120,0, 121,112, 122,106,
                                123,165, 124,106, 125,112, 126,106, 127,106, 128,105, 129,106, 130,0, 131,0,
                                132,164, 133,0, 134,164, 135,164, 136,165, 137,165, 138,165, 139,112, 140,164,
                                141,105, 142,106, 143,106, 144,0, 145,0, 146,0, 148,147, 151,150, 152,0,
                                153,0, 154,0, 155,0, 156,0, 157,0, 158,0, 159,0, 160,0, 161,0, 162,0,
                                166,150, 168,0, 169,150, 172,0, 173,105, 174,0, 175,0, 176,0, 177,0,
                                178,0, 179,0, 180,0, 181,0, 182,0, 183,0, 184,0, 185,0, 186,0, 187,0,
                                188,0, 189,0, 190,0, 191,0, 192,147, 193,149, 195,0, 197,0, 202,0, 205,204,
                                207,147, 208,147, 209,150, 210,0, 211,150, 212,150, 213,147, 214,147, 215,0,
                                216,0, 217,194, 220,0, 221,0, 222,0, 223,0, 225,0, 226,0, 227,0, 228,0,
                                229,0, 230,0, 231,0, 232,0, 235,0, 236,234, 237,194, 238,0 };
        short itemParents[] = new short[]{9,0, 13,0, 14,1, 15,0, 16,0, 33,0, 37,0, 44,38, 45,39, 46,40, 47,41,
                                48,42, 49,43, 50,0, 51,1, 52,2, 53,0, 54,0, 55,0, 56,1, 57,0, 58,2,
                                59,0, 60,1, 61,0, 62,0, 63,0, 64,0, 65,2, 66,0, 67,1, 68,0, 69,96,
                                70,97, 71,98, 72,0, 73,99, 74,100, 75,101, 76,102, 77,103, 78,38, 79,39,
                                80,40, 81,41, 82,42, 83,43, 84,0, 85,1, 86,0, 87,1, 88,0, 89,0,
                                90,0, 91,0, 92,2, 93,0, 94,0, 95,1, 104,0, 105,1, 108,0, 109,0,
                                110,0, 111,0, 124,0, 125,0, 130,0, 132,0, 134,0, 137,0, 139,0, 140,0,
                                141,0, 142,0, 143,0, 144,0, 145,0, 146,0, 147,0, 148,0, 154,0, 158,0,
                                159,0, 160,0, 161,0, 179,171, 180,169 };
        short actorParents[] = new short[]{2,0, 3,1, 4,0, 5,1, 11,10, 12,10, 14,13, 15,13, 16,13, 17,0, 18,0, 19,1,
                                20,0, 21,0, 22,0, 23,1, 24,0, 25,53, 26,54, 29,55, 30,56, 33,57, 34,58,
                                37,59, 38,60, 41,59, 42,62, 45,59, 46,64, 49,59, 50,66, 61,59, 63,59,
                                65,59, 88,0, 89,0, 90,0, 91,0, 92,0, 94,0, 95,0, 96,0, 97,0, 98,0,
                                99,0, 100,0, 101,0, 102,59, 103,0, 104,59, 105,59, 106,0, 107,0, 110,59, 111,59,
                                112,0, 113,0, 114,0, 115,0, 116,0, 117,0, 118,0, 119,59, 120,59, 121,59,
                                124,122, 125,123, 126,0, 127,0, 128,0, 129,0, 130,0, 131,1, 132,1, 138,0,
                                140,0, 141,0, 143,142, 145,144, 147,0, 149,148, 150,0, 156,155, 157,0, 158,0,
                                169,0, 170,0, 174,0, 175,0, 185,0, 186,0 };
        isTransparent = false;
        byte[] waveOffsets = {0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3, 0};
        // Grouped in four sets; each entry holds three bytes, and in every entry shown the third
        // byte is between 1 and 3.
        animTable = new byte[][][]{{{25, 0, 2}, {26, 1, 2}, {27, 2, 2}, {28, 3, 2}, {29, 5, 2}, {30, 6, 2}, {31, 7, 2},
                {32, 8, 2}, {33, 10, 2}, {34, 11, 2}, {35, 12, 2}, {36, 18, 2}},
                {{42, 38, 2}, {43, 39, 2}, {44, 35, 2}, {45, 32, 2}, {46, 3, 1}, {47, 16, 1}, {48, 10, 1}, {49, 15, 1},
                {50, 29, 1}, {51, 27, 2}, {52, 28, 2}, {53, 33, 2}, {54, 34, 2}, {55, 27, 1}, {56, 28, 1}, {57, 33, 1},
                {58, 34, 1}, {59, 27, 3}, {60, 28, 3}, {61, 33, 3}, {62, 34, 3}, {63, 23, 1}, {64, 15, 3}, {65, 15, 2}},
                {{42, 23, 2}, {43, 30, 2}, {44, 24, 2}, {45, 18, 2}, {46, 12, 2}, {47, 13, 2}, {48, 37, 3}, {49, 15, 1},
                {50, 22, 1}, {51, 36, 2}, {52, 19, 1}, {53, 26, 1}, {54, 14, 1}, {55, 31, 2}},
                {{42, 41, 2}, {43, 41, 1}, {44, 25, 2}, {45, 25, 3}, {46, 14, 1}, {47, 40, 2}, {48, 32, 3}, {49, 31, 1},
                {50, 32, 2}, {51, 24, 2}, {52, 24, 1}, {53, 25, 1}, {54, 24, 3}, {55, 25, 3}, {56, 20, 2}, {57, 0, 2},
                {58, 40, 1}}};
        // scrollY has no assignment in this block, so it is read at its default of 0 unless set
        // earlier, giving 60 - 0 = 60; the value is fixed once the class is initialised.
        bottomMargin = 60 - (scrollY >> 8);
        wasShown = false;
        deferredHide = false;
        collisionFlags = new boolean[100];
        cursorAction = -1;
        cameraMode = 0;
        animTicks = 24;
    }
    
    /**
     * Registers this object as the shared instance; the static helpers such as startLevel go
     * through instance, so a GameEngine must exist before they are called.
     */
    public GameEngine(MainApplication application) {
        super(application, 0);
        app = application;
        instance = this;
        Background.prepare(56);
    }
    
    public static MIDlet getMidlet() {
        return app;
    }
    
    /**
     * True when any bit of mask is set in flags.
     */
    private boolean hasFlag(long mask) {
        if ((flags & mask) != 0L) return true; else return false;
    }
    
    /**
     * True when any flag at all is set.
     */
    private boolean hasAnyFlag() {
        if (flags != 0L) return true; else return false;
    }
    
    /**
     * Same test as hasFlag, applied to gameFlags.
     */
    private boolean hasGameFlag(long mask) {
        if ((gameFlags & mask) != 0L) return true; else return false;
    }
    
    // Reads the WAP-LINK application property; "NO" disables the link.
    private static String getWapLink() {
        String link = null;
        try {
            // bonusUnlocked records whether the property exists, even when its value is "NO".
            String wapLink = getMidlet().getAppProperty("WAP-LINK");
            if (wapLink == null) {
                bonusUnlocked = false;
                return wapLink;
            } else {
                bonusUnlocked = true;
            }
            // The trimmed value is only kept when the property is "NO", and then it is discarded;
            // the link itself is built from the untrimmed value.
            link = wapLink.trim();
            // The comparison is case-insensitive and uses the untrimmed value, so " no" does not
            // disable the link.
            if (wapLink.toUpperCase().compareTo("NO") == 0) {
                link = null;
            } else {
                link = "http://" + wapLink;
            }
        } catch (Exception e) {
            link = null;
            bonusUnlocked = false;
        }
        return link;
    }
    
    /**
     * The message being non-null selects the logo; cameraY3 becomes -1 when the background is
     * shown instead. A missing image is skipped rather than drawn.
     */
    private static void drawLogo(Graphics g) {
        try {
            if (message != null) {
                if (logo != null) g.drawImage(logo, 0, 0, 0);
                cameraY3 = 113;
                bottomLabelTarget = 8;
            } else {
                if (backgroundImage != null) g.drawImage(backgroundImage, 0, 0, 0);
                cameraY3 = -1;
                bottomLabelTarget = 8;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * enterLevel runs before the fields are reset, so it sees the previous demo state and phase.
     */
    public static void startLevel(int mode, boolean demo, int cursorStart) {
        instance.enterLevel(mode);
        active3 = demo;
        phase = 0;
        lastTick = 0L;
        difficulty2 = (byte) cursorStart;
    }
    
    private static void buildStatusText() {
        Util.strings[14] = "";
        // A zero in slot 2 is replaced with 138 before it is used as a string index, so the text
        // it looks up is never Util.strings[0].
        if (bestScores[difficulty3][cursorIndex][2] == 0) bestScores[difficulty3][cursorIndex][2] = 138;
        // Takes one character from the name string chosen by cursorIndex, starting at offset 53.
        String str = Background.cut(Util.strings[53 + cursorIndex], 0, 1);
        // Builds a '|'-separated record of labels and values, finished with "||"; slot 1 is shown
        // with a percent sign.
        Util.strings[14] = new StringBuffer().append(Util.strings[14]).append(str).append("|").append(Util.strings[38]).append("|").append(bestScores[difficulty3][cursorIndex][0]).append("|").append(Util.strings[37]).append("|").append(bestScores[difficulty3][cursorIndex][1]).append("%").append("|").append(Util.strings[133]).append("|").append(Util.strings[bestScores[difficulty3][cursorIndex][2]]).append("||").toString();
    }
    
    /**
     * The type argument is not stored; only the text goes out, and the display timer restarts from
     * 0.
     */
    private static void setMessage(byte type, String text) {
        messageText = text;
        isTimerActive = true;
        messageTimer = 0;
    }
    
    /**
     * Announces each new multiplier exactly on its threshold value, and the returned multiplier
     * changes on the next count. For example, 3 shows "X2" but still returns 1, and 4 returns 2.
     * On level 0 with bonusUnlocked2 set, no multiplier applies and 0 is returned.
     */
    public static int getMultiplier(int screenShakeTimer) {
        int multiplier = 1;
        if (level == 0 && bonusUnlocked2) return 0;
        switch (screenShakeTimer) {
            case 3:
                setMessage((byte) 1, "X2");
                break;
            case 10:
                setMessage((byte) 2, "X4");
                break;
            case 20:
                setMessage((byte) 3, "X8");
                break;
            case 30:
                setMessage((byte) 4, "X16");
                break;
            case 50:
                setMessage((byte) 5, "X32");
                break;
        }
        if (screenShakeTimer >= 51) {
            multiplier = 32;
        } else if (screenShakeTimer >= 31) {
            multiplier = 16;
        } else if (screenShakeTimer >= 21) {
            multiplier = 8;
        } else if (screenShakeTimer >= 11) {
            multiplier = 4;
        } else if (screenShakeTimer >= 4) {
            multiplier = 2;
        } else {
            multiplier = 1;
        }
        return multiplier;
    }
    
    public final void initGame() {
        canvas.setFullScreenMode(true);
        enableInput(true);
        enableSound(true);
        new Background();
        Util.setup();
        frameStart = 0L;
    }
    
    public final void handleError(Throwable e) {
        e.printStackTrace();
    }
    
    /**
     * platformRequest is attempted only when errorText holds a link; state is restored and the
     * session cleared in every case.
     */
    public final void openPlatformLink() {
        restoreState();
        Util.clearSession();
        if (errorText != null) try {
            getMidlet().platformRequest(errorText);
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }
    }
    
    /**
     * Remembers the tick so onShow can restore it, and keeps pendingCode only for codes 0 and 6 so
     * it can be resumed later.
     */
    public final void onHide() {
        active2 = true;
        currentTime = lastTick;
        if (Util.pendingCode != -1 && (Util.pendingCode == 0 || Util.pendingCode == 6)) lastAction = Util.pendingCode;
        // While a round is running on screens 9 or 10, hiding ends it or changes screen, except in
        // mode 4, which pauses instead.
        if ((((Engine) instance).screenId == 9 || ((Engine) instance).screenId == 10) && !curtainActive && menuState != 0 && menuState != 2) {
            if (difficulty3 == 4) {
                if (paused) {
                    // Hiding again while already paused sets deferredHide, so the next onShow
                    // leaves the game paused.
                    deferredHide = true;
                    return;
                }
                paused = true;
                return;
            }
            if (difficulty3 == 0 || difficulty3 == 1) {
                init((byte) 49);
            } else {
                init(bonusUnlocked2 ? (byte) 46 : (byte) 9);
            }
        } else if (paused) {
            deferredHide = true;
        } else {
            paused = true;
        }
    }
    
    /**
     * Mirrors onHide. Pausing is lifted only if the game was not already paused before the hide,
     * and the resumable codes are replayed once before lastAction is cleared.
     */
    public final void onShow() {
        active2 = true;
        if ((((Engine) instance).screenId == 9 || ((Engine) instance).screenId == 10) && !curtainActive && menuState != 0 && menuState != 2) {
            if (difficulty3 == 4) {
                if (!deferredHide) paused = false;
            } else if (difficulty3 == 0 || difficulty3 == 1) {
                init((byte) 49);
            } else {
                init(bonusUnlocked2 ? (byte) 46 : (byte) 9);
            }
        } else {
            if (!deferredHide) paused = false;
            if (lastAction == 0 || lastAction == 6 || lastAction == 7) Util.resume(lastAction);
            lastAction = -1;
        }
        // Restores the tick saved in onHide, so the time spent hidden is not counted.
        lastTick = currentTime;
        deferredHide = false;
        wasShown = true;
        // Returning to screen 10 always drops the curtain.
        if (((Engine) instance).screenId == 10) curtainActive = false;
    }
    
    public final void renderFrame(Graphics g, int state) {
        try {
            // On screens 9 and 10 the scene is drawn only while bit 0 of Background.drawFlags is
            // clear; on other screens it is always drawn.
            if (state != 9 && state != 10 || (Background.drawFlags & 1) == 0) {
                paintScene(g, state);
            }
            if (errorText != null) drawTextOverlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void onStateChanged(int oldState) {
        try {
            Background.reset();
            updateState(oldState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * When a sound ends or fails, pending code 0 is resumed, the same as on onShow.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (event.equals("endOfMedia") || event.equals("error"))
                if (Util.pendingCode == 0) Util.resume(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
