package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: the text table, settings/progress/best scores in a RecordStore, sound through
 * MMAPI, random numbers and angle maths, text wrapping and the loading-step counter.
 *
 * Angles are 256 units per turn, clockwise, with 0 = up, 64 = right, 128 = down. Positions and
 * speeds are 12-bit fixed point (4096 = 1 px).
 */
final class Util {

    // ------------------------------------------------------------------ texts

    /** Number of text ids; the highest id the game uses is 218. */
    private static final int TEXT_COUNT = 219;

    /**
     * All UI texts of the selected language, by id. Never holds null. '|' is the line break.
     * Slots 14, 80, 83, 173 and 212 are scratch slots the game writes.
     */
    public static String[] texts = blankTexts();

    /**
     * One entry per cell of the language strip (image 4): the base name of the text resource
     * "/<entry>.txt". Only English ships, so the second cell loads the same file.
     */
    public static String[] languageFiles = {"en", "en"};

    /** Selected language, an index into languageFiles. Saved. */
    public static byte languageIndex;

    /** No meaning in the game: only its length is read by an empty debug loop. */
    public static final Object[] entries = new Object[0];

    /** Text ids of the five handbook/lesson names, and of their descriptions. */
    private static final short[] HANDBOOK_NAMES = {24, 142, 103, 47, 129};
    private static final short[] HANDBOOK_INFO = {27, 28, 29, 30, 31};

    /** The language being loaded by beginTextLoad()/loadTextPart(), and the read position. */
    private static String[] loadingTexts;
    /**
     * Next text id to fill; it persists between loadTextPart calls.
     */
    private static int loadingId;
    private static Reader textIn;
    /**
     * readBuf, readLen and readPos carry unread characters between readLine calls. They belong to
     * the file open in textIn, and closeText resets them.
     */
    private static final char[] readBuf = new char[256];
    private static int readLen;
    private static int readPos;

    /** Loading-step counter of the state-1 loaders, 0..100. The loaders drive it. */
    public static int loadProgress;

    // ------------------------------------------------------------------ settings and progress

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /** Missile key option: true fires at once, false first locks a target (texts 174 / 6). */
    public static boolean directMissiles = true;
    /** The language has been chosen once, so the language screen is skipped. */
    public static boolean languageChosen;
    public static boolean tutorialDone;
    /** A story (campaign) is in progress: the mode menus offer "Continue". */
    public static boolean storyInProgress;

    /** Story map: 0 locked, 1 open, 2 cleared; index = level 0..8. */
    public static byte[] levelStates = {0, 1, 0, 0, 0, 0, 0, 0, 0};
    /** 1 = the level was cleared in some story; these are selectable in mode 0. */
    public static byte[] levelFlags = new byte[9];
    /** Cleared levels in clear order, from index 1, ended by -1. */
    public static byte[] levelOrder = {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    /** True once the progress record has been read into memory. */
    public static boolean loaded;

    /**
     * One store holding three records: 1 settings, 2 progress, 3 best scores.
     */
    private static final String STORE = "sav";
    private static final int REC_SETTINGS = 1;
    private static final int REC_PROGRESS = 2;
    private static final int REC_SCORES = 3;
    /**
     * Every record starts with this byte, and a record with another value is ignored as a whole. A
     * layout change therefore needs a new value here.
     */
    private static final int VERSION = 1;

    /**
     * Start values of GameScreen.upgradeStates, one byte per upgrade. The length also sets how
     * many upgrade bytes the progress record holds.
     */
    private static final byte[] UPGRADES_START = {1, 0, 1, 0, 1, 0, 1, 0, 1, 0};

    // ------------------------------------------------------------------ sound

    /** Id of the sound last started and not stopped since, -1 for none. */
    public static int currentSound = -1;

    /**
     * Sound ids run 0..8.
     */
    private static final int SOUND_COUNT = 9;
    /** Cached sound files of the current set (menu: 0; in game: 1..8). */
    private static final byte[][] soundData = new byte[SOUND_COUNT][];
    /**
     * At most one Player exists; playSound closes the old one before making a new one.
     */
    private static Player player;

    // ------------------------------------------------------------------ maths

    private static Random rnd;

    /** sin(i * 2pi / 256) * 4096 for i = 0..64. */
    private static final short[] SIN = {0, 101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092,
            1189, 1285, 1380, 1474, 1567, 1660, 1751, 1842, 1931, 2019, 2106, 2191, 2276, 2359, 2440,
            2520, 2598, 2675, 2751, 2824, 2896, 2967, 3035, 3102, 3166, 3229, 3290, 3349, 3406,
            3461, 3513, 3564, 3612, 3659, 3703, 3745, 3784, 3822, 3857, 3889, 3920, 3948, 3973,
            3996, 4017, 4036, 4052, 4065, 4076, 4085, 4091, 4095, 4096};

    /** atan(r / 32) in angle units (32 = 45 degrees) for r = 0..32. */
    private static final byte[] ATAN = {0, 1, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 25, 26, 27, 28, 29, 29, 30, 31, 31, 32};

    private Util() {
    }

    // ================================================================== lifecycle

    /** Called once at start: creates the Random and loads settings, progress and scores. */
    public static void setup() {
        // random() needs rnd, so setup() must run before any call to it.
        rnd = new Random();
        // An existing array is kept; loadAll may then replace it with the saved one.
        if (GameScreen.upgradeStates == null) {
            GameScreen.upgradeStates = new byte[UPGRADES_START.length];
            System.arraycopy(UPGRADES_START, 0, GameScreen.upgradeStates, 0, UPGRADES_START.length);
        }
        loadAll();
    }

    /** Back to the start-up state: no texts, no sound; loads the saved data if not yet loaded. */
    public static void resetState() {
        // Closing the text reader also drops any half-finished beginTextLoad.
        closeText();
        stopMusic();
        freeSounds(0, SOUND_COUNT - 1);
        // Texts become "" rather than null, so lookups give "" until loadTextPart(4) installs a
        // table.
        texts = blankTexts();
        if (!loaded) {
            loadAll();
        }
    }

    /** On exit or before opening a link: stops all sound and saves everything. */
    public static void stopAndSave() {
        stopMusic();
        freeSounds(0, SOUND_COUNT - 1);
        saveAll();
    }

    /** Releases the in-game sound set (ids 1..8). Called when a level is left. */
    public static void freeGameSounds() {
        freeSounds(1, SOUND_COUNT - 1);
    }

    // ================================================================== texts

    private static String[] blankTexts() {
        String[] t = new String[TEXT_COUNT];
        for (int i = 0; i < TEXT_COUNT; i++) {
            t[i] = "";
        }
        return t;
    }

    /**
     * Starts loading the texts of language languageIndex. The resource is UTF-8 text, one entry
     * per line, line n = text id n. loadTextPart(0..4) then read it in five parts.
     */
    public static void beginTextLoad() {
        closeText();
        loadingTexts = blankTexts();
        loadingId = 0;
        int lang = languageIndex;
        // An out-of-range index reads the first language.
        if (lang < 0 || lang >= languageFiles.length) {
            lang = 0;
        }
        try {
            InputStream in = Util.class.getResourceAsStream("/" + languageFiles[lang] + ".txt");
            // Without the resource, textIn stays null and every text stays "".
            if (in != null) {
                textIn = new InputStreamReader(in, "UTF-8");
            }
        } catch (Throwable t) {
            textIn = null;
        }
    }

    /**
     * Reads part i (0..4) of the text resource opened by beginTextLoad(). After part 4 the new texts
     * replace the old table; lines missing from the file stay "".
     */
    public static void loadTextPart(int i) {
        if (loadingTexts == null) {
            return;
        }
        // Parts end at ids 43, 87, 131, 175 and 219, that is (i + 1) * 219 / 5, with part 4 taking
        // the rest.
        int end = i >= 4 ? TEXT_COUNT : (i + 1) * TEXT_COUNT / 5;
        // Lines past id 218 are never read.
        while (textIn != null && loadingId < end) {
            String line = readLine();
            if (line == null) {
                // A short file closes early. Later parts then fill nothing, and part 4 still swaps
                // in the table.
                closeText();
                break;
            }
            // A UTF-8 byte order mark is dropped from the first line only.
            if (loadingId == 0 && line.length() > 0 && line.charAt(0) == '\uFEFF') {
                line = line.substring(1);
            }
            loadingTexts[loadingId++] = line;
        }
        // texts is replaced only after part 4, so the old table stays in use while loading. Parts
        // must run in order, ending with 4.
        if (i >= 4) {
            closeText();
            texts = loadingTexts;
            loadingTexts = null;
        }
    }

    /** One line of textIn without its '\n' (and '\r'); null at the end of the file. */
    private static String readLine() {
        StringBuffer sb = new StringBuffer();
        boolean any = false;
        try {
            while (true) {
                // readLen and readPos keep the unread rest of the buffer for the next line.
                if (readPos >= readLen) {
                    readLen = textIn.read(readBuf, 0, readBuf.length);
                    readPos = 0;
                    // read returns -1 at the end; a last line without '\n' is still returned.
                    if (readLen <= 0) {
                        readLen = 0;
                        break;
                    }
                }
                char c = readBuf[readPos++];
                any = true;
                if (c == '\n') {
                    break;
                }
                if (c != '\r') {
                    sb.append(c);
                }
            }
        } catch (IOException e) {
            // the rest of the file is lost; what was read stays
        }
        // A file ending in '\n' gives no extra empty line: the next call reads nothing and returns
        // null.
        return any ? sb.toString() : null;
    }

    private static void closeText() {
        if (textIn != null) {
            try {
                textIn.close();
            } catch (IOException e) {
            }
            textIn = null;
        }
        readLen = 0;
        readPos = 0;
    }

    /** Field 0: the name of handbook entry topic (0..4); field 1: its description. */
    public static String handbookText(byte topic, byte field) {
        // Any nonzero field selects the description.
        if (topic < 0 || topic >= HANDBOOK_NAMES.length) {
            return "";
        }
        return texts[field == 0 ? HANDBOOK_NAMES[topic] : HANDBOOK_INFO[topic]];
    }

    /**
     * Inserts '|' so that no line is wider than width pixels (Background.textWidth). Existing
     * '|' and '\n' are kept as breaks; a line that already fits is left alone, so wrapping a
     * wrapped text changes nothing. Breaks at the last space (which is dropped), or inside a
     * word that is wider than the line.
     */
    public static String wrapText(String s, int width) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(s.length() + 16);
        int len = s.length();
        int start = 0;
        // Each '|' or '\n' is copied unchanged after its wrapped line.
        for (int i = 0; i <= len; i++) {
            if (i == len || s.charAt(i) == '|' || s.charAt(i) == '\n') {
                wrapLine(out, s.substring(start, i), width);
                if (i < len) {
                    out.append(s.charAt(i));
                }
                start = i + 1;
            }
        }
        return out.toString();
    }

    private static void wrapLine(StringBuffer out, String line, int width) {
        int start = 0;
        int len = line.length();
        // Loops until the rest of the line fits.
        while (Background.textWidth(line.substring(start)) > width) {
            // longest prefix that fits, at least one character
            int end = start + 1;
            // end is the exclusive end of the longest fitting prefix; each step measures one more
            // character.
            while (end < len && Background.textWidth(line.substring(start, end + 1)) <= width) {
                end++;
            }
            if (end >= len) {
                break; // one character wider than the line: keep it
            }
            int space = -1;
            // The search starts at end, the first character that does not fit, so a space there
            // breaks right at the limit.
            for (int j = end; j > start; j--) {
                if (line.charAt(j) == ' ') {
                    space = j;
                    break;
                }
            }
            // A space at start would leave an empty line, so that case falls to the hard break.
            if (space > start) {
                out.append(line.substring(start, space)).append('|');
                start = space + 1;
            } else {
                // Hard break inside a word: nothing is dropped, and the next line starts at end.
                out.append(line.substring(start, end)).append('|');
                start = end;
            }
        }
        out.append(line.substring(start));
    }

    // ================================================================== record store

    private static void loadAll() {
        // Missing or unreadable records leave the in-memory defaults.
        byte[][] recs = readRecords();
        readSettings(recs[REC_SETTINGS]);
        readProgress(recs[REC_PROGRESS]);
        readScores(recs[REC_SCORES]);
        loaded = true;
    }

    /** Writes the settings record (language, vibration, missile option, sound, tutorial). */
    public static void saveSettings() {
        writeRecords(false);
    }

    /** Writes everything: settings, story progress and best scores. */
    public static void saveAll() {
        writeRecords(true);
    }

    /**
     * Starts the story afresh in memory: map, route, upgrades, money, score and carried
     * equipment. Settings, levelFlags, mode marks and best scores are kept.
     */
    public static void resetProgress() {
        resetStory();
        GameScreen.resetDefaults();
    }

    /** Sets every field of the progress record to its default (before reload()). */
    public static void clear() {
        resetStory();
        storyInProgress = false;
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] = 0;
        }
        // modeUnlocks is used at indexes 0 and 1 only, here and in the progress record.
        GameScreen.modeUnlocks[0] = 0;
        GameScreen.modeUnlocks[1] = 0;
    }

    /** Reads the progress record again unless it is loaded; a missing record leaves memory as is. */
    public static void reload() {
        // Nothing is read while loaded is true; it must be cleared first for the record to be read
        // again.
        if (!loaded) {
            byte[][] recs = readRecords();
            readProgress(recs[REC_PROGRESS]);
            loaded = true;
        }
    }

    private static void resetStory() {
        // Level 1 is the only open level at the start; level 0 stays locked.
        levelStates[0] = 0;
        levelStates[1] = 1;
        for (int i = 2; i < levelStates.length; i++) {
            levelStates[i] = 0;
        }
        for (int i = 0; i < levelOrder.length; i++) {
            levelOrder[i] = -1;
        }
        if (GameScreen.upgradeStates == null) {
            GameScreen.upgradeStates = new byte[UPGRADES_START.length];
        }
        System.arraycopy(UPGRADES_START, 0, GameScreen.upgradeStates, 0, UPGRADES_START.length);
        GameScreen.cash = GameScreen.savedCash = 0;
        GameScreen.playerScore = GameScreen.savedScore = 0;
        GameScreen.weaponLevel = GameScreen.savedWeaponLevel = 0;
        GameScreen.savedLives = 3;
        GameScreen.savedMissiles = 5;
        GameScreen.savedBombs = 5;
        GameScreen.savedEscorts = 5;
        GameScreen.keyRepeat = 1;
    }

    /** Records 1..3 of the store, null where missing or unreadable. */
    private static byte[][] readRecords() {
        // Indexed by record id; slot 0 is unused.
        byte[][] recs = new byte[REC_SCORES + 1][];
        RecordStore rs = null;
        try {
            // The store is not created on read, so loading never makes an empty store.
            rs = RecordStore.openRecordStore(STORE, false);
            for (int id = REC_SETTINGS; id <= REC_SCORES; id++) {
                try {
                    recs[id] = rs.getRecord(id);
                } catch (Throwable t) {
                    recs[id] = null;
                }
            }
        } catch (Throwable t) {
            // no store yet: defaults
        } finally {
            closeStore(rs);
        }
        return recs;
    }

    private static void writeRecords(boolean all) {
        RecordStore rs = null;
        try {
            // The store is created on the first save.
            rs = RecordStore.openRecordStore(STORE, true);
            putRecord(rs, REC_SETTINGS, settingsBytes());
            if (all) {
                putRecord(rs, REC_PROGRESS, progressBytes());
                putRecord(rs, REC_SCORES, scoresBytes());
            }
        } catch (Throwable t) {
            // a full or broken store loses this save; the game goes on
        } finally {
            closeStore(rs);
        }
    }

    private static void putRecord(RecordStore rs, int id, byte[] data) throws Exception {
        // Record ids are given out in order from 1, so placeholders are added until id exists and
        // setRecord can write it. On a new store, saving record 3 first adds records 1, 2 and 3.
        while (rs.getNextRecordID() <= id) {
            rs.addRecord(new byte[0], 0, 0);
        }
        rs.setRecord(id, data, 0, data.length);
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
        }
    }

    private static byte[] settingsBytes() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        // Layout, 7 bytes: version, languageChosen, languageIndex, vibration, missile option,
        // sound, tutorial. readSettings must read the same order.
        out.writeByte(VERSION);
        out.writeBoolean(languageChosen);
        out.writeByte(languageIndex);
        out.writeBoolean(vibrationEnabled);
        out.writeBoolean(directMissiles);
        out.writeBoolean(soundEnabled);
        out.writeBoolean(tutorialDone);
        out.close();
        return bo.toByteArray();
    }

    private static void readSettings(byte[] rec) {
        if (rec == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
            if (in.readByte() != VERSION) {
                return;
            }
            // Every field is read into a local first, so a short record throws before anything
            // changes.
            boolean chosen = in.readBoolean();
            byte lang = in.readByte();
            boolean vib = in.readBoolean();
            boolean directFire = in.readBoolean();
            boolean sound = in.readBoolean();
            boolean tutorial = in.readBoolean();
            languageChosen = chosen;
            // A saved index outside languageFiles falls back to 0.
            languageIndex = lang >= 0 && lang < languageFiles.length ? lang : 0;
            vibrationEnabled = vib;
            directMissiles = directFire;
            soundEnabled = sound;
            tutorialDone = tutorial;
        } catch (Throwable t) {
            // unreadable: keep the defaults
        }
    }

    private static byte[] progressBytes() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeByte(VERSION);
        out.writeBoolean(storyInProgress);
        // 58 bytes in all: version, story flag, the three 9-byte level arrays, two mode bytes,
        // cash and score as ints, weapon and lives as bytes, three shorts, keyRepeat, then the 10
        // upgrade bytes.
        out.write(levelStates, 0, 9);
        out.write(levelFlags, 0, 9);
        out.write(levelOrder, 0, 9);
        // writeByte and writeShort keep only the low 8 or 16 bits, so larger values come back
        // wrapped.
        out.writeByte(GameScreen.modeUnlocks[0]);
        out.writeByte(GameScreen.modeUnlocks[1]);
        out.writeInt(GameScreen.cash);
        out.writeInt(GameScreen.playerScore);
        out.writeByte(GameScreen.weaponLevel);
        out.writeByte(GameScreen.savedLives);
        out.writeShort(GameScreen.savedMissiles);
        out.writeShort(GameScreen.savedBombs);
        out.writeShort(GameScreen.savedEscorts);
        out.writeByte(GameScreen.keyRepeat);
        for (int i = 0; i < UPGRADES_START.length; i++) {
            // A null upgradeStates is saved as the start values.
            out.writeByte(GameScreen.upgradeStates != null ? GameScreen.upgradeStates[i] : UPGRADES_START[i]);
        }
        out.close();
        return bo.toByteArray();
    }

    private static void readProgress(byte[] rec) {
        if (rec == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
            if (in.readByte() != VERSION) {
                return;
            }
            // As in readSettings, all fields are read before any is stored.
            boolean story = in.readBoolean();
            byte[] states = new byte[9];
            byte[] flags = new byte[9];
            byte[] order = new byte[9];
            in.readFully(states);
            in.readFully(flags);
            in.readFully(order);
            byte mark0 = in.readByte();
            byte mark1 = in.readByte();
            int money = in.readInt();
            int score = in.readInt();
            byte weapon = in.readByte();
            byte lives = in.readByte();
            short missiles = in.readShort();
            short bombs = in.readShort();
            short gear = in.readShort();
            byte special = in.readByte();
            byte[] upgrades = new byte[UPGRADES_START.length];
            in.readFully(upgrades);

            storyInProgress = story;
            // Copied into the existing arrays, so any reference to levelStates, levelFlags or
            // levelOrder sees the loaded values.
            System.arraycopy(states, 0, levelStates, 0, 9);
            System.arraycopy(flags, 0, levelFlags, 0, 9);
            System.arraycopy(order, 0, levelOrder, 0, 9);
            GameScreen.modeUnlocks[0] = mark0;
            GameScreen.modeUnlocks[1] = mark1;
            GameScreen.cash = GameScreen.savedCash = money;
            GameScreen.playerScore = GameScreen.savedScore = score;
            GameScreen.weaponLevel = GameScreen.savedWeaponLevel = weapon;
            GameScreen.savedLives = lives;
            GameScreen.savedMissiles = missiles;
            GameScreen.savedBombs = bombs;
            GameScreen.savedEscorts = gear;
            GameScreen.keyRepeat = special;
            // Unlike the level arrays, upgradeStates becomes a new array object.
            GameScreen.upgradeStates = upgrades;
        } catch (Throwable t) {
            // unreadable: keep what is in memory
        }
    }

    private static byte[] scoresBytes() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeByte(VERSION);
        // 237 bytes: version, then best scores by mode (2), level (9) and slot (3), then 5 top
        // scores, each an int.
        for (int m = 0; m < 2; m++) {
            for (int l = 0; l < 9; l++) {
                for (int k = 0; k < 3; k++) {
                    out.writeInt(GameScreen.bestScores[m][l][k]);
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            out.writeInt(GameScreen.topScores[i]);
        }
        out.close();
        return bo.toByteArray();
    }

    private static void readScores(byte[] rec) {
        if (rec == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
            if (in.readByte() != VERSION) {
                return;
            }
            // Everything is read first, so a short record leaves the scores untouched.
            int[] v = new int[2 * 9 * 3 + 5];
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readInt();
            }
            int n = 0;
            for (int m = 0; m < 2; m++) {
                for (int l = 0; l < 9; l++) {
                    for (int k = 0; k < 3; k++) {
                        GameScreen.bestScores[m][l][k] = v[n++];
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                GameScreen.topScores[i] = v[n++];
            }
        } catch (Throwable t) {
            // unreadable: keep the defaults
        }
    }

    // ================================================================== sound

    /**
     * Plays sound id (0 menu music, 1 explosion, 2 pickup, 3 blast, 4 missile, 5 warning,
     * 6 level complete, 7 game over, 8 power-up) once, replacing the sound playing now. Does
     * nothing while sound is off. GameScreen.instance gets the player events (it loops 0).
     */
    public static synchronized void playSound(int id) {
        // With sound off or an id outside 0..8, the sound playing now keeps playing.
        if (!soundEnabled || id < 0 || id >= SOUND_COUNT) {
            return;
        }
        // Only one Player exists at a time; the old one is closed before the new one is made.
        closePlayer();
        currentSound = id;
        try {
            byte[] data = soundData[id];
            if (data == null) {
                // An uncached sound is read from the JAR on each play and not kept.
                data = readBytes(soundName(id));
            }
            if (data == null) {
                return;
            }
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            if (p == null) {
                return;
            }
            player = p;
            p.realize();
            p.prefetch();
            // The listener is added before start, so it cannot miss the end of a short sound.
            if (GameScreen.instance != null) {
                p.addPlayerListener(GameScreen.instance);
            }
            p.start();
        } catch (Throwable t) {
            // no audio device or no codec: the game goes on silently
            closePlayer();
        }
    }

    /** Starts sound id again: on show, and when the looping music 0 has ended. */
    public static void resume(int id) {
        playSound(id);
    }

    /** Stops and closes the sound playing now. */
    public static synchronized void stopMusic() {
        currentSound = -1;
        closePlayer();
    }

    /** True while a sound is still playing. */
    public static boolean isSoundPlaying() {
        // The field is read once into a local, because another thread may clear it during the
        // check.
        Player p = player;
        try {
            return p != null && p.getState() == Player.STARTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Switches the cached sound set: release drops the cached data first; inGame caches ids
     * 1..8, otherwise the menu music 0. Sounds not cached are read when played.
     */
    public static void cacheSoundSet(boolean release, boolean inGame) {
        if (release) {
            // Release drops all nine cached sounds, including the set about to be cached, which is
            // then read again.
            freeSounds(0, SOUND_COUNT - 1);
        }
        // Without release, the other set stays cached as well.
        if (inGame) {
            cacheSounds(1, SOUND_COUNT - 1);
        } else {
            cacheSounds(0, 0);
        }
    }

    private static void closePlayer() {
        Player p = player;
        // player is cleared first, so isSoundPlaying sees no player while it is being stopped.
        player = null;
        if (p == null) {
            return;
        }
        // unhook first, so a stopped sound does not report "endOfMedia" and restart music 0
        try {
            if (GameScreen.instance != null) {
                p.removePlayerListener(GameScreen.instance);
            }
        } catch (Throwable t) {
        }
        // Each step has its own try, so a failing stop still reaches close.
        try {
            p.stop();
        } catch (Throwable t) {
        }
        try {
            p.close();
        } catch (Throwable t) {
        }
    }

    /**
     * readBytes adds the leading '/'.
     */
    private static String soundName(int id) {
        return "snd" + id + ".wav";
    }

    private static void cacheSounds(int from, int to) {
        for (int i = from; i <= to; i++) {
            if (soundData[i] == null) {
                soundData[i] = readBytes(soundName(i));
            }
        }
    }

    private static void freeSounds(int from, int to) {
        for (int i = from; i <= to; i++) {
            soundData[i] = null;
        }
    }

    // ================================================================== resources

    /** The whole JAR resource "/" + name, or null if it is missing or unreadable. */
    public static byte[] readBytes(String name) {
        InputStream in = null;
        try {
            in = Util.class.getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // ================================================================== maths

    /** Uniform in lo..hi, both included; the bounds are swapped if lo > hi. */
    public static int random(int lo, int hi) {
        // Example: random(5, 2) gives 2..5. rnd must exist (setup()), and hi - lo + 1 must fit in
        // an int.
        if (lo > hi) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return lo + rnd.nextInt(hi - lo + 1);
    }

    private static int sin(int a) {
        // Quarter-wave table: 65 entries cover 0..64 and symmetry gives the other quarters. For
        // example, sin(100) = SIN[28] = 2598 and sin(200) = -SIN[56] = -4017.
        a &= 255;
        if (a <= 64) {
            return SIN[a];
        }
        if (a <= 128) {
            return SIN[128 - a];
        }
        if (a <= 192) {
            return -SIN[a - 128];
        }
        return -SIN[256 - a];
    }

    /** X velocity of speed along angle: speed * sin(angle). */
    public static int velocityX(int angle, int speed) {
        // A speed of 8192 (2 px) at angle 64 gives 8192. The shift rounds toward minus infinity,
        // and a speed beyond about 524287 either way overflows the product.
        return speed * sin(angle) >> 12;
    }

    /** Y velocity of speed along angle: -speed * cos(angle), so angle 0 moves up. */
    public static int velocityY(int angle, int speed) {
        // sin(angle + 64) is cos(angle): angle 0 gives -speed (up the screen), and angle 128 gives
        // +speed.
        return -(speed * sin(angle + 64) >> 12);
    }

    /** Angle 0..255 from (x0,y0) towards (x1,y1), 12-bit coordinates; 0 for the same point. */
    public static int headingTo(int x0, int y0, int x1, int y1) {
        // Differences are scaled to 1/16 px with >> 8, which rounds toward minus infinity: a gap
        // of 1..255 units gives 0, one of -1..-256 gives -1.
        int dx = (x1 - x0) >> 8;
        int up = (y0 - y1) >> 8;
        if (dx == 0 && up == 0) {
            return 0;
        }
        int ax = dx < 0 ? -dx : dx;
        int au = up < 0 ? -up : up;
        // angle from the up/down axis within the quadrant, 0..64
        int a;
        // The smaller over the larger, times 32, stays in 0..32, the ATAN index range. dx = up
        // gives index 32 and heading 32 (up-right).
        if (au >= ax) {
            a = ATAN[(ax << 5) / au];
        } else {
            a = 64 - ATAN[(au << 5) / ax];
        }
        // The quadrant places a: right and up gives a, right and down 128 - a, left and up 256 - a
        // (0 when straight up), left and down 128 + a.
        if (dx >= 0) {
            return up >= 0 ? a : 128 - a;
        }
        return up >= 0 ? (256 - a) & 255 : 128 + a;
    }

    /**
     * Draw flags for a heading, for the plane families (sets 0, 2, 4): bit 0
     * mirrors x when heading into the left half, bit 1 mirrors y when heading downward. Sets 1
     * and 3 (guns, turrets, missiles) turn to the nearest quarter, as poseForAngle.
     */
    public static int poseFor(int angle, byte set) {
        angle &= 255;
        if (set == 1 || set == 3) {
            return poseForAngle(angle);
        }
        int pose = 0;
        // Straight down (128) only flips, straight left (192) only mirrors, and straight right
        // (64) does neither.
        if (angle > 128) {
            pose |= 1;
        }
        if (angle > 64 && angle < 192) {
            pose |= 2;
        }
        return pose;
    }

    /** Draw flags turning an up-facing frame to the nearest quarter: 0 up, 4 right, 3 down, 7 left. */
    public static int poseForAngle(int angle) {
        // Adding 32 rounds to the nearest quarter: 100 gives 132 >> 6 = 2, down. Angles from 224
        // up wrap to up through & 3.
        switch (((angle + 32) >> 6) & 3) {
            case 0:
                return 0;
            case 1:
                return 4;
            case 2:
                return 3;
            // Flags 7 flip the frame both ways and then turn it a quarter clockwise, which faces
            // left (Sprites.frameRect order).
            default:
                return 7;
        }
    }

    // ================================================================== drawing

    /** Draws frame id of the actor atlas (sprite 5) at screen pixel (x, y). */
    public static void drawSprite(Graphics g, int id, int x, int y) {
        // The frame index wraps at the atlas frame count (Sprites.frameRect).
        Sprites.draw(g, Sprites.sprites[5], x, y, id, 0, null, 0);
    }

    /** Draws frame id of the actor atlas with draw flags pose; true if it lands on screen. */
    public static boolean drawActorFrame(Graphics g, int id, int pose, int x, int y, short[] params) {
        return Sprites.draw(g, Sprites.sprites[5], x, y, id, pose, params, 0);
    }

    /**
     * Empty hook: the in-game caller passes (134, 164, 210) outside the tutorial; nothing is
     * drawn there.
     */
    public static void drawBanner(Graphics g, int a, int b, int c) {
    }
}
