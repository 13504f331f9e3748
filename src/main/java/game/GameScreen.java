/*
 * Runs the game as one tick-driven state machine whose state lives in static fields. onTick calls
 * updateState, which branches on the current screen state: start images, loader, language picker,
 * sound prompt, title, menus, level select and stats, shop, play and level end, pre-level menu,
 * ending and story intro. renderFrame calls paintScene, which draws the same state. Each state
 * steps through values of phase; switchScreen moves to another state and resets phase and
 * lastTick, and state 1 runs one loader step per tick from Util.loadProgress 0 to 100 before
 * switching to nextScreen. Menu pages are pageDefs rows opened through goToPage, beginPageSwitch
 * and setPage. World positions use 12 fractional bits and text scroll offsets use 8.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen implements PlayerListener {

    /**
     * Set once by the constructor. getMidlet returns it, and it is used to read application
     * properties, for platformRequest, and for destroyApp and notifyDestroyed when the link page
     * is accepted.
     */
    private static MainApplication app;
    /**
     * Sound code to replay when play resumes, or -1 for none. onHide and openPausePage store the
     * current sound only when it is 0 or 6. onShow replays 0, 6 or 7 outside play and then clears
     * it. Phase 3 of the play state replays 6 when it leaves the pause menu.
     */
    public static int resumeSound = -1;
    /**
     * Lesson number, copied from menuStep when page 32 is accepted in handleInput. loadLevel turns
     * it into the map name l9 followed by lessonIndex + 2 and uses the desert sheet for lessons 1
     * and 2. lessonCheckFailed and lessonTextId branch on it.
     */
    public static short lessonIndex = 0;
    public static boolean quitConfirmed;
    /**
     * Picks the step routine that state 1 runs each tick: 0 stepLoad, 1 stepLevelLoad after
     * building tips, 2 runPlainSteps, 3 runMenuSteps, 4 stepEndingLoad, 5 stepReportLoad, 6
     * loadLinkImages, 7 releaseLinkImages. drawLoadScreen also reads it to choose what the loading
     * screen shows. Callers set it and reset Util.loadProgress to 0 before switching to state 1.
     */
    public static byte loaderKind = 0;
    /**
     * Cleared when stepLevelLoad leaves for the level, so the tip text is built again on the next
     * level load instead of reusing the last one.
     */
    public static boolean tipsBuilt = false;
    public static String loadingText;
    /**
     * Screen state the loaders switch to when progress reaches 100. switchScreen stores its third
     * argument here as a byte, so callers pass -1 when no loader follows.
     */
    public static byte nextScreen;
    /**
     * When set, step 0 of stepLevelLoad runs unloadAssets before anything else and then clears it.
     */
    public static boolean gameOver = false;
    // Key bits combined with the base input masks
    public static final long KEY_UP_MASK = 262144 | UP_ACTION_MASK;
    public static final long KEY_DOWN_MASK = 2097152 | DOWN_ACTION_MASK;
    /**
     * Shares LEFT_ACTION_MASK with MENU_LEFT_MASK. Only bit 17 versus bit 20 tells the two apart, so testing
     * LEFT_ACTION_MASK alone matches both.
     */
    public static final long KEY_LEFT_MASK = 131072 | LEFT_ACTION_MASK;
    public static final long KEY_RIGHT_MASK = 524288 | RIGHT_ACTION_MASK;
    /**
     * Bit 20 (1048576) over LEFT_ACTION_MASK. Keep this high bit distinct from KEY_LEFT_MASK's, or the two
     * keys become indistinguishable.
     */
    public static final long MENU_LEFT_MASK = 1048576 | LEFT_ACTION_MASK;
    public static final long MENU_RIGHT_MASK = 4194304 | RIGHT_ACTION_MASK;
    /**
     * Same bits as KEY_UP_MASK, so scrolling a menu up and climbing in play react to the same
     * keys.
     */
    public static final long MENU_UP_MASK = KEY_UP_MASK;
    /**
     * Unlike MENU_UP_MASK, this alternate uses its own bit 24 (16777216), so it differs from
     * KEY_DOWN_MASK even though both carry DOWN_ACTION_MASK.
     */
    public static final long MENU_DOWN_MASK = 16777216 | DOWN_ACTION_MASK;
    /**
     * Union of the left, right and down masks. updateScene opens its 16-frame tap window when any
     * of these bits is pressed. The up mask is not part of it, so climbing alone does not arm a
     * dash or loop.
     */
    public static final long DOUBLE_TAP_MASK = KEY_LEFT_MASK | KEY_RIGHT_MASK | KEY_DOWN_MASK;
    public static GameScreen instance;
    public static boolean active2 = false;
    /**
     * paintScene returns at once while this is false. switchScreen sets it from its paintAtOnce
     * argument, and most states set it true in their first phase.
     */
    public static boolean paintEnabled;
    /**
     * Freezes play. updateScene, paintBanner, the tow plane's movement and the curtain's motion
     * skip their work while it is set. openPausePage, showTextPage and onHide set it, and the
     * phases that close a pause or text page clear it.
     */
    public static boolean paused;
    public static boolean bombArmed;
    public static boolean bombOnTarget;
    /**
     * Gates missiles, escorts, bombs and the automatic gun in updateScene. paintBanner clears it
     * while banner 0 is drawn, and a type 9 map event with argument 9 clears it; resetLevel sets
     * it again.
     */
    public static boolean controlsEnabled;
    /**
     * Set when the state 7 animation ends and held for 5000 ms from ceasefireStart. Taking a hit,
     * colliding or using a weapon clears it early, and while it is set the gun does not fire and
     * escorts cannot be launched.
     */
    public static boolean ceasefire;
    public static long ceasefireStart;
    public static int bossBarCells = 0;
    public static int bossPatrolStep = 0;
    public static long shotDownTime;
    public static boolean isTimerActive = false;
    /**
     * Frames since setMessage. drawHud shows messageText at screen centre while this is below 20,
     * and at the top right for as long as isTimerActive stays set.
     */
    public static int messageTimer;
    /**
     * Bit field shared by gameplay and map events. launchTowPlane sets value 1 while the tow plane
     * is out, a dash sets 2 and a loop sets 4. Value 1 blocks dashes, the blast, missiles, escorts
     * and bombs; map events 5 and 6 jump the scroll on these bits; lessonCheckFailed consumes 2
     * and 4; resetLevel clears all three.
     */
    public static short flags;
    public static boolean isBossBattle;
    public static int respawnGrace = 0;
    public static boolean gunEnabled;
    public static boolean enemiesHoldFire;
    public static byte holdFireTicks;
    /**
     * Sub-step of the current screen state. switchScreen resets it to 0. The stats screen uses -1
     * to -4 for its reveal and confirm steps. In play, 1 is running, 2 the pause pages, 3 leaving
     * them, 4 and 5 a text page, and 6 and 7 the continue page.
     */
    public static int phase;
    /**
     * Milliseconds spent in the current step. updateState adds each frame's Background.frameNow -
     * Background.frameStart, and steps reset it to 0 to time their waits, such as the 2000 ms each
     * start image stays.
     */
    public static long lastTick;
    /**
     * lastTick as it was when onHide ran. onShow puts it back, and so does the resume action of
     * the pause menu.
     */
    public static long savedTick;
    /**
     * Money balance. savedCash is the snapshot that initForMode, purchases and the report page
     * write. restoreState, backupState, leaveMode and resetForMode copy it back when a run is
     * abandoned or restarted.
     */
    public static int cash;
    public static int savedCash;
    public static int playerScore;
    public static int savedScore;
    /**
     * Amount the shop displays. State 8 moves it down toward cash by one digit place per tick, so
     * a purchase counts down visibly.
     */
    public static int shownCash;
    public static int scoreMultiplier;
    /**
     * Five best results stored as magnitudes in descending order. recordScore fills it and page 37
     * lists it.
     */
    public static int[] topScores = new int[5];
    public static int[][][] bestScores = new int[2][9][3];
    public static short comboCount;
    public static short killStreak;
    /**
     * Five entries, the same length as topScores. Indexes must stay in 0..4.
     */
    public static byte[] modeUnlocks = new byte[5];
    /**
     * Play mode, with code branching on 0 to 4. Mode 2 keeps story progress, upgrades, levelStates
     * and the route; mode 0 limits level choice to Util.levelFlags; mode 1 uses the full loadout;
     * mode 3 is set when the lesson list is entered; mode 4 is set when level 0 is started from
     * the title or the main menu.
     */
    public static byte gameMode;
    public static short missileCount;
    public static short bombs;
    public static short blastCharges;
    public static short escortCount;
    public static boolean hasTarget;
    public static int lowestTargetSlot;
    public static boolean isFacingLeft = false;
    public static boolean boostActive = false;
    /**
     * Frames left in which a dash or loop can start. updateScene sets 16 on a press matching
     * DOUBLE_TAP_MASK and counts it down. tapDirection records 1 for left, 2 for right and 3 for
     * any other press in the mask.
     */
    public static short tapWindow;
    public static byte tapDirection;
    public static Image titleImage;
    public static Image languageStrip;
    /**
     * Width of one language cell: the strip's width divided by Util.languageFiles.length, so the
     * cell for language n starts n * languageCellWidth pixels into the strip.
     */
    public static int languageCellWidth;
    public static int languageCellHeight;
    /**
     * Move flags for lesson checks. updateScene sets 0 on a climb, 1 on a dive, 2 on left, 3 on
     * right, 4 on a locked missile and 9 on a direct missile. lessonCheckFailed reads and clears
     * them, and resetLevel clears all ten in lesson mode.
     */
    public static boolean[] lessonMoves = {false, false, false, false, false, false, false, false, false, false};
    /**
     * Vertical scroll speed in 12-bit fixed point, added to mapScrollY on each play tick.
     * resetLevel sets -8192, which moves the view 2 pixels up per tick. It eases toward
     * targetScroll by 128 per tick, and endLevel sets both to 0.
     */
    public static int currentScroll;
    public static int targetScroll;
    /**
     * One scroll step, 8192. updateDemoScript measures its bands in these steps, and at the
     * default speed each tick covers exactly one.
     */
    public static int scrollUnit;
    public static boolean levelCleared;
    /**
     * How the level ended or will restart. endLevel stores 1 or 2, accepting the continue page
     * sets 2, 4 or 5, declining sets 3 and running out of lives sets 6. Values 2, 4 and 5 restart
     * the level in place, and resetForMode keeps the current run values for 2.
     */
    public static byte endingType = 0;
    /**
     * Level under the cursor on level select, 1 to 8. It indexes bestScores, Util.levelStates and
     * the level texts 53 + cursorIndex. lastCursorIndex remembers the last level started so the
     * cursor can come back to it.
     */
    public static byte cursorIndex = 1;
    public static byte lastCursorIndex = 1;
    public static short bulletHits;
    public static short groundKills;
    public static short airKills;
    /**
     * groundTotal plus airTotal is the divisor of the kill percentage in setStatsPage and
     * pickRating, so their sum must not be 0 when those run.
     */
    public static short groundTotal;
    public static short airTotal;
    /**
     * Text id last shown by showTextPage. Accepting texts 74 and 75 in play phase 4 ends the level
     * through endLevel.
     */
    public static int pageTextId;
    public static int driftX;
    /**
     * Blast sequence counter. 0 is idle and the blast key sets 1. From 2 on it counts up each
     * tick: at 3 the player starts a loop, and every 16th step damages actors in a square around
     * blastX, blastY. The sequence ends once the ring passes 5.
     */
    public static int attackStep;
    public static int blastX;
    public static int blastY;
    /**
     * Multiplier applied to escort, missile and bomb pickups; resetDefaults sets it to 1.
     */
    public static byte pickupSign = 1;
    /**
     * Starts as an empty string, not null. Text calls work on it before any message is set, unlike
     * exitUrl.
     */
    public static String moreGamesUrl = "";
    /**
     * Link opened on exit. While it is non-null renderFrame calls requestQuit every frame, and
     * onExit passes it to platformRequest.
     */
    public static String exitUrl = null;
    private static Image linkImage;
    private static Image noLinkImage;
    /**
     * Whether the WAP-LINK property exists. While it is set, setPage and beginPageSwitch replace
     * page 0 with page 39.
     */
    public static boolean wapLinkPresent;
    public static byte handbookEntry;
    /**
     * Divisor of the braking at the end of the entry fall in updateScene. resetLevel and the exit
     * run set 50, and a respawn sets 10 for a shorter stop.
     */
    public static short entryBrakeFrames;
    public static byte savedSelection;
    public static String messageText = "";
    /**
     * Clearing level n in mode 2 changes each level listed in row n from state 0 to 1, so each
     * clear opens the following level. The last row is empty.
     */
    public static final byte[][] levelUnlocks = {{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, new byte[0]};
    public static int level = 0;
    public static boolean lessonMode;
    /**
     * Frames a banner stays after its slide. showBanner sets 0 or 50, and paintBanner sets 20 for
     * banner 5 and 70 for banner 8 on every frame.
     */
    public static short dwellLimit = 50;
    /**
     * Banner slide positions. The left sprite starts at -10 and stops at 20; the right one starts
     * at 128 and stops at 98. Every place that clears a banner puts both back to these starting
     * values.
     */
    public static short slideLeftX = -10;
    public static short slideRightX = 128;
    public static short bannerY = 110;
    public static short bannerTimer = 0;
    public static short bannerId = 0;
    public static boolean bannerShowing = false;
    /**
     * Set when the level fails with no tow plane out, or when the exit is bought on page 48. While
     * set, map events stop and updateEvents steers the player to the tow hook. When the lift ends,
     * drawTowPlane clears it and calls endLevel(2).
     */
    public static boolean exitPending = false;
    /**
     * Set when the exit run starts. It blocks player actions, hides effects and the boss bar, and
     * stops map events; resetLevel clears it.
     */
    public static boolean blocked = false;
    /**
     * Starts at 0x62000 (401408), while flyToY starts at 0x5F000 (389120).
     */
    public static int flyToX = 0x62000;
    public static int flyToY = 0x5F000;
    /**
     * Per-tick step on each axis toward flyToX and flyToY, in 12-bit fixed point. A step of 0
     * keeps that axis still.
     */
    public static int flyStepX = 0x2500;
    public static int flyStepY = 0x2000;
    /**
     * Set when paintExitFlight has retargeted the fly-off, or when a lift-off starts, so the
     * retarget happens once. resetLevel clears it.
     */
    public static boolean flyRetargeted = false;
    /**
     * Curtain wipe progress in pixels, 0 to 22 inside each 22-pixel column. paintCurtain moves it
     * by 3 per painted frame toward curtainTarget while curtainActive is set.
     */
    public static short curtainPos;
    public static short curtainTarget;
    public static boolean curtainActive;
    /**
     * Nine (x, y) pairs, one per level index 0 to 8, as read by paintRoute.
     */
    public static final byte[] routeNodes = {0x1C, 0x34, 0x18, 0x28, 0x1F, 0x23, 0x34, 0x2D, 0x3E, 0x24, 0x08, 0x25, 0x2E, 0x29, 0x4C, 0x23, 0x5C, 0x2E};
    public static boolean lessonPlanesLeave = false;
    /**
     * Set by a failed lesson check 2 so that the next check 1 of lesson 1 passes at once;
     * resetLevel clears it.
     */
    public static boolean passNextCheck = false;
    /**
     * Tow plane state. towOff (-1) hides it, towArriving moves it down until it is 10 pixels in,
     * towInPlace lets it wander and offer the hook, and towLeaving climbs it away. The four values
     * are held in fields and compared by value.
     */
    public static byte towState;
    public static byte towArriving = 0;
    public static byte towInPlace = 1;
    public static byte towLeaving = 3;
    public static byte towOff = -1;
    /**
     * Tow plane position in 12-bit fixed point: 0x96000 is 150 pixels, and launchTowPlane resets x
     * to 144 pixels.
     */
    public static int towX = 0x96000;
    public static int towTargetVelX;
    public static int towVelX;
    public static int towY;
    public static int towTargetVelY;
    public static int towVelY;
    /**
     * Ring of the tow plane's last 32 positions. updateTowPlane writes at historyIndex and
     * advances it, so historyIndex points at the oldest entry and the rope tip trails the plane by
     * 32 ticks.
     */
    public static int[] historyX = new int[32];
    public static int[] historyY = new int[32];
    public static int historyIndex;
    /**
     * Rope length in pixels below the trailing position, easing toward lineLengthTarget.
     * hookLength likewise grows toward hookTarget, at most hookMax.
     */
    public static int lineLength = 0;
    public static int lineLengthTarget = 100;
    public static int hookLength;
    public static int hookTarget;
    public static int hookMax = 16;
    /**
     * Player's grab point in 12-bit fixed point: x is relative to the camera (posX - baseX + 4096)
     * and y is posY - 106496.
     */
    public static int grabX;
    public static int grabY;
    /**
     * Consecutive frames in which the rope tip sits inside the catch cone. At 15 the catch latches
     * and the value is held at 16 while the player hangs on.
     */
    public static int catchFrames = 0;
    public static int catchOffsetX;
    public static int catchOffsetY;
    /**
     * Height in pixels, 0 to 30, of the black bars drawn at the top and bottom of the screen
     * during the level 6 boss fight.
     */
    public static int edgeBarHeight = 0;
    /**
     * Last rope tip in screen pixels. drawTowPlane keeps it up to date, steerToTowHook steers
     * toward it, and while snappedToHook is set the tip stays frozen here.
     */
    public static int lastTipX = 0;
    public static int lastTipY = 0;
    /**
     * Shared scratch value. Different methods use it as a shop item, a price gap, a route node, a
     * HUD row y, the rope's ring slot, a rope growth step, a catch distance, an unlock index, an
     * event id and a drift target. Its value only holds right after the line that sets it.
     */
    public static int highlightIndex;
    /**
     * Rows vary in length, from empty (index 7) up to fourteen entries. Check a row's length
     * before reading past its first entries. The row count also sizes pageCursors.
     */
    public static final short[][] pageDefs = {{-1, 3, 113, -1, 132, 52, 121, 81, 34}, {-1, 3, 113, 8, 110, 189},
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
     * Sized from pageDefs.length when the class initialises, giving one two-byte row per sprite
     * definition. This must stay declared after pageDefs, because Java rejects a forward
     * reference in a static initializer. Adding or removing a pageDefs row changes this count.
     */
    public static byte[][] pageCursors = new byte[pageDefs.length][2];
    /**
     * pendingPage is the page handleInput opens once the caption has slid out, currentPage the
     * page being shown, and previousPage the one left by the last switch. Back navigation goes to
     * previousPage.
     */
    public static short pendingPage = 0;
    public static short currentPage = 0;
    public static short previousPage = 0;
    /**
     * When set, the next setPage restores menuStep and menuTopRow from pageCursors for that page
     * instead of starting at the top, and clears the flag.
     */
    public static boolean restoreCursor = false;
    /**
     * Text paging on layout 1 pages: firstTextLine is the first line shown, lineCount the number
     * of separators counted, and visibleLines how many lines fit on the board.
     */
    public static byte firstTextLine = 0;
    public static byte lineCount = 0;
    public static byte visibleLines = 0;
    /**
     * Clearing this makes paintScene skip exactly one frame, after which it is set again.
     */
    public static boolean paintNextFrame = true;
    /**
     * True from beginPageSwitch or resetPanels until handleInput sees the caption at its shown
     * position. While it is set, handleInput ignores menu keys.
     */
    public static boolean pageSwitching = true;
    /**
     * Set when the language screen is opened from options. It adds a cancel softkey there and
     * makes the language change return to the options page instead of continuing the start-up
     * flow.
     */
    public static boolean languageFromOptions = false;
    /**
     * One-shot flags that make the up and down arrow sprites animate after a move; each turns off
     * on the next odd frame it is drawn.
     */
    public static boolean blinkOneOn = false;
    public static boolean blinkTwoOn = false;
    public static int blinkFrameCount;
    public static int blinkFrame;
    public static int coinDisplay;
    /**
     * Left edge of the shop description ticker in 8.8 fixed point.
     */
    public static int itemTickerX;
    public static byte[] dataBuffer;
    public static int captionTickerX;
    /**
     * Shop state per upgrade slot: 1 means it can be bought now, 0 means it is bought or not yet
     * offered. Even slots start open, and buying one opens the odd slot after it, so initForMode
     * can read a 0 as owned.
     */
    public static byte[] upgradeStates;
    /**
     * Inputs to the panel geometry computed in the static block. frameMargin also enlarges every
     * framed box and moves the softkey labels outward.
     */
    public static int layoutGap;
    public static int frameMargin;
    /**
     * Current and target x of the sliding panels: route map, info box, caption and board.
     * drawPanels sets each current value straight to its target.
     */
    public static int routeX;
    public static int routeTargetX;
    public static int infoX;
    public static int infoTargetX;
    public static int captionX;
    public static int captionTargetX;
    public static int boardCurrentX;
    public static int boardTargetX;
    public static int boardContentHeight;
    public static int midX;
    public static int comboTimer;
    /**
     * Text scroll offset in 8.8 fixed point. Drawing subtracts scrollY >> 8 from the text's y, so
     * a larger value moves the text up.
     */
    public static int scrollY;
    public static int maxScroll;
    /**
     * Direction of the slow drift while no key is held: 0 increases scrollY and 1 decreases it.
     */
    public static byte scrollDirection;
    public static final int captionWidth;
    public static final int captionHiddenX;
    public static final int captionShownX;
    public static final int colorShadow;
    public static final int boardHiddenX;
    public static final int boardWidth;
    public static final int boardShownX;
    public static final int boardY;
    public static final int routeHiddenX;
    public static final int infoHiddenX;
    public static final int infoY;
    /**
     * Softkey text ids. The plain values come from the page definition, and the shown copies are
     * what drawLabels draws. -1 hides a key and -2 shows OK on the left.
     */
    public static int shownRightSoftkey;
    public static int shownLeftSoftkey;
    public static int rightSoftkey;
    public static int leftSoftkey;
    /**
     * Progress through the four-key sequences. Both sequences checked by checkCheatCode share it.
     */
    public static int cheatKeyStep;
    /**
     * When set, the next map event reached is handled as type 10, which ends the level as cleared,
     * and the flag clears.
     */
    public static boolean forceLevelClear;
    public static boolean debugMode;
    public static boolean lockFlag;
    /**
     * Four-key sequences for checkCheatCode. Completing the first toggles forceLevelClear; the
     * second, whose last key is 33554432, toggles debugMode.
     */
    public static final long[] clearCheatKeys;
    public static final long[] debugCheatKeys;
    public static short savedMissiles;
    public static short savedBombs;
    public static short savedEscorts;
    /**
     * Limits that initForMode, resetDefaults and the loadout helpers set. In mode 2 the saved
     * counts are what carries between levels.
     */
    public static short maxPlayerHealth;
    public static short maxEnergy;
    public static short maxMissiles;
    public static short maxBombs;
    public static short maxEscorts;
    public static byte hasLevelData;
    public static int shotDamage;
    public static int baseShotDamage;
    public static short blastDamage;
    public static short missileDamage;
    public static short enemyShotDamage;
    /**
     * Amount added per pickup of bombs, escorts and missiles, multiplied by pickupSign and capped
     * at the matching maximum.
     */
    public static short bombPickupStep;
    public static short escortPickupStep;
    public static short ammoStep;
    /**
     * Energy cost of a loop and a roll in whole units. updateScene subtracts the cost shifted left
     * by 12 when the move finishes, unless godMode is set.
     */
    public static short loopEnergyCost;
    public static short rollEnergyCost;
    public static byte savedMode;
    public static final int[] powersOfTwo;
    public static int[] kindHealth;
    public static int[] kindScores;
    public static int[] shopPrices;
    /**
     * Holds no Actor until assigned, so access to it must wait until setup has filled it.
     */
    public static Actor player;
    /**
     * Craft the player can land on. In state 6 the player's depth is measured from it and the
     * player rides it. drawHud shows its health on levels 2, 5 and 7.
     */
    public static Actor friendlyCraft;
    public static Actor[] escortPair;
    public static Actor lockedTarget;
    public static Actor finisherTarget;
    /**
     * Frames until the next automatic shot. It reloads from gunInterval, which resetLevel sets to
     * 13.
     */
    public static short gunCooldown;
    public static short gunInterval;
    /**
     * Weapon tier 0 to 9. It picks the sprite frame of the player's shot and its hit width from
     * shotWidths.
     */
    public static byte weaponLevel;
    public static byte savedWeaponLevel;
    /**
     * Invulnerability frames, counted down on even frames only. A hit sets 16 and a respawn sets
     * 64.
     */
    public static byte invulnTimer;
    public static byte livesLost;
    /**
     * Energy in 12-bit fixed point, full at maxEnergy << 12. updateScene drains 64 per tick
     * outside the level-end screen; rolls and loops cost more, and at 0 the player loses health.
     */
    public static int playerEnergy;
    /**
     * Frame at which the current roll, refused move or death animation counts as finished.
     */
    public static int animEndFrame;
    public static boolean godMode;
    public static byte inputMode;
    public static byte keyRepeat;
    public static byte buttonLayout;
    /**
     * Lives left. A finished death takes one; a result below -1 ends the game and exactly -1
     * offers the continue page.
     */
    public static byte livesLeft;
    public static byte savedLives;
    public static byte bossFlashTimer;
    public static boolean doorOpen;
    /**
     * Set while the boss fight is on. It shows the boss bar, stops the scroll on level 6 and
     * blocks actions there.
     */
    public static boolean bossReady;
    public static boolean blockActions;
    /**
     * Step of the boss script. checkFinisherWindow sets 4 on level 6, and many resets put it back
     * to 0.
     */
    public static byte bossScriptStep;
    public static int steerSpeed;
    /**
     * Times in milliseconds of the last finished roll ([0]) and loop ([1]). A new roll waits 5000
     * ms and a new loop 10000 ms.
     */
    public static long[] manoeuvreTimes;
    public static boolean snappedToHook;
    public static boolean capturedByCraft;
    public static int capturedVelY;
    public static final int[] bossScores;
    public static final short[] levelIds;
    /**
     * Scripted presses that updateScene treats like keys: 0 left, 1 right, 2 climb, 3 dive, 4 and
     * 5 the left and right dashes, 6 loop, 7 missile, 8 locked missile, 9 bomb, 10 escorts.
     */
    public static boolean[] forcedActions;
    /**
     * Bullet pool of 16 slots in parallel arrays; a slot is free while its bulletLife is 0.
     * allocBullets creates the arrays and freeBullets drops them.
     */
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletVelX;
    public static int[] bulletVelY;
    public static byte[] bulletType;
    public static short[] bulletLife;
    public static byte[] bulletDelay;
    /**
     * Hit width in pixels of the player's shot for each weaponLevel, used by findBulletAt.
     */
    public static int[] shotWidths;
    public static int bulletFrame;
    /**
     * Effect pool arrays of 11 entries, of which slots 0 to 9 are used. effectStep -1 marks a free
     * slot. Index 10 is what addEffectFull returns when nothing is free, so writes at that index
     * stay inside the arrays.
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
    /**
     * Per-kind animation scripts of sprite ids, ended by -1 (stop) or -2 (loop). A -3 step draws a
     * streak line and a -4 step draws nothing.
     */
    public static final short[][] effectScript;
    /**
     * True from openFinisherWindow until checkFinisherWindow closes it; the banner for text 125
     * stays up while it is set.
     */
    public static boolean finisherWindow;
    public static long finisherStartTime;
    /**
     * Four timed spawners created by map event type 1, in parallel arrays; spawnState -1 marks a
     * free slot.
     */
    public static int[] spawnX;
    public static int[] spawnY;
    public static byte[] spawnReload;
    public static byte[] spawnTimer;
    public static byte[] spawnKind;
    public static byte[] spawnRemaining;
    public static byte[] spawnState;
    public static byte[] spawnParam;
    public static short[] spawnRewardKind;
    /**
     * Camera in 12-bit fixed point: baseX is the horizontal offset into the world, and mapScrollY
     * is the map y at the top of the screen, falling as the level scrolls.
     */
    public static int baseX;
    public static int mapScrollY;
    /**
     * mapScrollY when the level started. The demo script and the level 0 scroll stop measure
     * distances from it.
     */
    public static int levelStartY;
    /**
     * Map tiles row by row, mapWidth per row and mapRows rows, as read by loadLevel.
     */
    public static byte[] tileIds;
    /**
     * eventPositions, eventColumns and eventIds are read together through eventIndex, so they
     * must hold the same number of entries.
     */
    public static int[] eventPositions;
    public static byte[] eventColumns;
    public static byte[] eventIds;
    /**
     * Next map event to run. updateEvents advances it and moves it back after scroll jumps.
     */
    public static int eventIndex;
    public static int mapWidth;
    public static int mapRows;
    /**
     * World width in 12-bit fixed point, mapWidth * 24 pixels.
     */
    public static int worldWidth;
    public static Image tileSheet;
    /**
     * Tiles per row of the tile sheet; each tile is 24 pixels square.
     */
    public static int sheetColumns;
    /**
     * Set after a map event jumps the scroll. drawMap then moves the ring buffer's top up by one
     * row.
     */
    private static boolean scrollJumped;
    /**
     * Off-screen 216 x 264 image holding 9 x 11 tiles as a vertical ring. ringTopY is the buffer
     * row drawn at the top of the screen, and bufferRow is the map row stored there.
     */
    public static Image mapImage;
    public static Graphics mapGraphics;
    public static int bufferRow;
    public static int bufferSrcX;
    public static int ringTopY;
    /**
     * Which tileAliases table applies, chosen by loadLevel with the sheet: 0 for sky.png, 1
     * city.png, 2 desert.png, 3 water.png.
     */
    public static byte tileSetIndex;
    /**
     * Set by banner event 2, except on level 2 at event index 37. When banner 4 finishes with it
     * set, sound 5 plays.
     */
    public static boolean isTransparent;
    public static int tileIndex;
    public static int colStart;
    public static int rowStart;
    public static int subOffsetX;
    public static int subOffsetY;
    public static int regionW;
    public static int regionH;
    /**
     * Multiplies the row offset drawn by drawMap, 10 rows per unit. drawMap resets it to 0 when
     * the view moves up a row.
     */
    public static int scaleFactor;
    /**
     * Scratch fields shared by several methods. debugX holds a tile id or a bullet test origin,
     * debugY and tileSrcY hold tile sheet source coordinates, and debugHeight and debugColor hold
     * a box origin, a route point or loop bounds.
     */
    private static int debugX;
    private static int debugY;
    private static int tileSrcY;
    private static int debugHeight;
    private static int debugColor;
    private static int lineEndX;
    private static int lineEndY;
    /**
     * One table per tile set, rows of {alias tile id, source tile id, transform}. Row k holds
     * alias id first + k, so applyTileTransform finds the row from the id minus the first id.
     */
    public static final byte[][][] tileAliases;
    /**
     * Computed once when the class initialises. scrollY is still 0 at that point, so the value is
     * 60.
     */
    public static final int loadTextY;
    private static boolean justShown;
    private static boolean pausedBeforeHide;
    /**
     * One flag per collision id, 100 in all. State 0 turns all of them on, and setFlagsForLevel
     * sets them per level.
     */
    public static boolean[] collisionFlags;
    /**
     * Shop selection, or -1 when nothing can be bought. It indexes upgradeStates, shopPrices and
     * the shop texts.
     */
    public static byte selectedUpgrade;
    /**
     * menuStep is the selected row of the current menu page, and menuTopRow the first row shown;
     * drawMenuBox shows four rows from menuTopRow.
     */
    public static byte menuStep;
    /**
     * resetPanels sets 5 for the shop, 3 for the lesson list and state 9, and -1 for the main
     * menu.
     */
    public static byte cursorAction;
    public static byte menuTopRow;
    public static int menuRowHeight;
    /**
     * Result rows built by setStatsPage as {text id, value, format}. Scoring in state 7 sets it to
     * null, and drawStatsTable draws nothing while it is null.
     */
    private static int[][] statRows;
    /**
     * Drawing step of the ending, 0 to 5, set by state 18 and read by drawEnding; -1 draws
     * nothing.
     */
    private static byte animPhase;
    public static byte animStep;
    
    static {
        int[] bonusCosts = {10000, 50000, 10000, 50000, 5000, 30000, 10000, 30000, 10000, 30000, 150000, 30000};
        resumeSound = -1;
        active2 = false;
        isTimerActive = false;
        // Indexed as [gameMode][cursorIndex][slot]; buildStatusText reads slots 0 and 1 as
        // numbers and slot 2 as an index into Util.texts. Both gameMode and cursorIndex must
        // stay inside 2 and 9.
        bestScores = new int[2][9][3];
        cursorIndex = 1;
        moreGamesUrl = "";
        exitUrl = null;
        messageText = "";
        level = 0;
        bannerId = 0;
        lastTipY = 0;
        blinkFrame = 0;
        coinDisplay = 0;
        itemTickerX = 0;
        captionTickerX = 0;
        // Slots 0, 2, 4, 6 and 8 start buyable. applyUpgrade opens each odd slot once the even
        // slot before it is bought.
        upgradeStates = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 1, 0};
        layoutGap = 4;
        frameMargin = 6;
        // Derived from frameMargin as assigned above: 176 - (6 << 1) = 164; boardWidth uses the
        // same formula, so both are 164 unless these lines change.
        captionWidth = 176 - (frameMargin << 1);
        // With captionWidth 164 and layoutGap 4 this is -(164 + 4 + 24) = -192; colorShadow repeats
        // the same expression.
        captionHiddenX = -(captionWidth + layoutGap + 24);
        // Shift binds looser than subtraction, so this is (176 - captionWidth) >> 1; with
        // captionWidth 164 it gives 6.
        captionShownX = 176 - captionWidth >> 1;
        colorShadow = -(captionWidth + layoutGap + 24);
        // 176 + 4 * 2 + 24 = 208 with layoutGap 4; routeHiddenX uses the same expression and value.
        boardHiddenX = 176 + layoutGap * 2 + 24;
        boardWidth = 176 - (frameMargin << 1);
        boardShownX = 176 - boardWidth >> 1;
        // 180 - (83 + (4 << 2)) = 81 with layoutGap 4.
        boardY = 180 - (83 + (layoutGap << 2));
        routeHiddenX = 176 + layoutGap * 2 + 24;
        // -(176 + 4 + 24) = -204 with layoutGap 4.
        infoHiddenX = -(176 + layoutGap + 24);
        // 84 + 4 * 4 + 23 = 123 with layoutGap 4.
        infoY = 84 + layoutGap * 4 + 23;
        cheatKeyStep = 0;
        forceLevelClear = false;
        debugMode = false;
        lockFlag = false;
        clearCheatKeys = new long[]{1024L, 131072L, 8388608L, 65536L};
        debugCheatKeys = new long[]{1024L, 65536L, 524288L, 33554432L};
        savedMissiles = 5;
        savedBombs = 5;
        savedEscorts = 5;
        maxPlayerHealth = 100;
        maxEnergy = 100;
        maxMissiles = 5;
        maxBombs = 5;
        maxEscorts = 5;
        hasLevelData = 1;
        shotDamage = 100;
        baseShotDamage = 100;
        blastDamage = 10000;
        missileDamage = 200;
        enemyShotDamage = 5;
        bombPickupStep = 1;
        escortPickupStep = 1;
        ammoStep = 1;
        loopEnergyCost = 10;
        rollEnergyCost = 15;
        savedMode = 3;
        powersOfTwo = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
        // Starting health per actor kind, indexed like kindScores. checkFinisherWindow heals a
        // kind 35 target on level 7 by a tenth of its entry.
        kindHealth = new int[]{1, 8, 8, 5, 8, 8, 10, 300, 4500, 245760, 100, 100, 10, 300, 200, 1000, 200, 200, 100, 100, 100, 100, 100, 100, 200, 100, 100, 0, 2000, 0, 3333, 8000, 48000, 128000, 272000, 1152000, 5120000};
        kindScores = new int[]{40, 40, 40, 100, 100, 100, 100, 100, 500, 500, 100, 100, 100, 100, 100, 100, 200, 200, 100, 100, 100, 100, 100, 100, 200, 100, 100, 100, 100, 200, 100, 1000, 2000, 5000, 6000, 10000, 20000};
        shopPrices = new int[]{10000, 50000, 10000, 50000, 5000, 30000, 10000, 30000, 10000, 30000, 40000, 150000, 80000};
        escortPair = new Actor[2];
        weaponLevel = 0;
        savedWeaponLevel = 0;
        inputMode = 1;
        keyRepeat = 1;
        buttonLayout = 0;
        livesLeft = 3;
        savedLives = 3;
        doorOpen = false;
        blockActions = false;
        bossScriptStep = 0;
        // 16384 in 12-bit fixed point is 4 pixels per tick, the speed and acceleration used for
        // steering.
        steerSpeed = 16384;
        manoeuvreTimes = new long[2];
        capturedByCraft = false;
        bossScores = new int[]{0, 1000, 0, 2000, 5000, 6000, 0, 10000, 20000, 0, 0};
        levelIds = new short[]{192, 128, 64, 0, 0, -64, -128, -192, -256, -192, -128, -64, 0, 64, 128, 192, 256};
        // Twenty scripted-press slots, of which updateScene reads indexes 0 to 10.
        forcedActions = new boolean[20];
        shotWidths = new int[]{3, 8, 13, 15, 19, 13, 21, 17, 20, 23, 23, 21, 21, 21, 21, 21};
        // Row index is the effect kind passed to addEffect. For example kind 13 plays sprites 32,
        // 31 and 30 and stops, and kind 2 loops over 53 to 56.
        effectScript = new short[][]{{33, 34, 35, -1}, {36, 37, 38, 39, 40, 41, -1}, {53, 54, 55, 56, -2}, {45, 46, 47, -2}, {177, 178, 179, 180, -1}, {-3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -1}, {57, 58, 59, 60, 61, 62, 63, 64, -1}, {65, 66, 67, 68, 69, -1}, {70, 71, 72, 73, 74, -1}, {75, 76, 77, 78, 79, 80, -1}, {83, 84, 85, -2}, {86, 87, 88, 89, 90, -2}, {112, 113, 114, 115, -1}, {32, 31, 30, -1}, {42, 43, -2}, {-4, 112, 113, 114, 115, -1}, {-4, -4, 112, 113, 114, 115, -1}, {95, 96, 97, 98, -2}, {145, 145, 145, 145, -1}, {146, 146, 146, 146, -1}, {147, 147, 147, 147, -1}, {148, 148, 148, 148, -1}, {149, 149, 149, 149, -1}, {150, 150, 150, 150, -1}, {191, 192, 193, 194, -1}, {195, 196, 197, 198, 199, 200, -1}};
        finisherWindow = false;
        tileSetIndex = 0;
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
        // Ids in table 0 run from 25 to 36, so tile 27 in the sky set draws source tile 2 with
        // transform 2.
        tileAliases = new byte[][][]{{{25, 0, 2}, {26, 1, 2}, {27, 2, 2}, {28, 3, 2}, {29, 5, 2}, {30, 6, 2}, {31, 7, 2},
                {32, 8, 2}, {33, 10, 2}, {34, 11, 2}, {35, 12, 2}, {36, 18, 2}},
                {{42, 38, 2}, {43, 39, 2}, {44, 35, 2}, {45, 32, 2}, {46, 3, 1}, {47, 16, 1}, {48, 10, 1}, {49, 15, 1},
                {50, 29, 1}, {51, 27, 2}, {52, 28, 2}, {53, 33, 2}, {54, 34, 2}, {55, 27, 1}, {56, 28, 1}, {57, 33, 1},
                {58, 34, 1}, {59, 27, 3}, {60, 28, 3}, {61, 33, 3}, {62, 34, 3}, {63, 23, 1}, {64, 15, 3}, {65, 15, 2}},
                {{42, 23, 2}, {43, 30, 2}, {44, 24, 2}, {45, 18, 2}, {46, 12, 2}, {47, 13, 2}, {48, 37, 3}, {49, 15, 1},
                {50, 22, 1}, {51, 36, 2}, {52, 19, 1}, {53, 26, 1}, {54, 14, 1}, {55, 31, 2}},
                {{42, 41, 2}, {43, 41, 1}, {44, 25, 2}, {45, 25, 3}, {46, 14, 1}, {47, 40, 2}, {48, 32, 3}, {49, 31, 1},
                {50, 32, 2}, {51, 24, 2}, {52, 24, 1}, {53, 25, 1}, {54, 24, 3}, {55, 25, 3}, {56, 20, 2}, {57, 0, 2},
                {58, 40, 1}}};
        loadTextY = 60 - (scrollY >> 8);
        justShown = false;
        pausedBeforeHide = false;
        collisionFlags = new boolean[100];
        cursorAction = -1;
        menuTopRow = 0;
        menuRowHeight = 24;
    }
    
    /**
     * Registers this object as the shared instance; the static helpers such as switchScreen go
     * through instance, so a GameScreen must exist before they are called.
     */
    public GameScreen(MainApplication application) {
        super(application, 0);
        app = application;
        instance = this;
        // Resting text style. Code that draws in style 55 switches back to 56 right after.
        Background.setTextStyle(56);
    }
    
    public static MIDlet getMidlet() {
        return app;
    }
    
    /**
     * True when any bit of mask is set in pressedKeys.
     */
    private boolean hasFlag(long mask) {
        return (pressedKeys & mask) != 0L;
    }
    
    /**
     * True when any key bit at all is set in pressedKeys.
     */
    private boolean hasAnyFlag() {
        return pressedKeys != 0L;
    }
    
    /**
     * Same test as hasFlag, applied to heldKeys.
     */
    private boolean hasGameFlag(long mask) {
        return (heldKeys & mask) != 0L;
    }
    
    // Reads the WAP-LINK application property; "NO" disables the link.
    private static String getWapLink() {
        String link = null;
        try {
            // wapLinkPresent records whether the property exists, even when its value is "NO".
            String wapLink = getMidlet().getAppProperty("WAP-LINK");
            if (wapLink == null) {
                wapLinkPresent = false;
                return wapLink;
            } else {
                wapLinkPresent = true;
            }
            link = wapLink.trim();
            if (wapLink.toUpperCase().compareTo("NO") == 0) {
                link = null;
            } else {
                link = "http://" + wapLink;
            }
        } catch (Exception e) {
            // A failing property lookup counts the same as a missing property.
            link = null;
            wapLinkPresent = false;
        }
        return link;
    }
    
    /**
     * The moreGamesUrl being non-null selects the linkImage; leftSoftkey becomes -1 when the background is
     * shown instead. A missing image is skipped rather than drawn.
     */
    private static void drawLogo(Graphics g) {
        try {
            if (moreGamesUrl != null) {
                if (linkImage != null) g.drawImage(linkImage, 0, 0, 0);
                // 113 and 8 are the text ids drawLabels uses for the two softkey labels.
                leftSoftkey = 113;
                rightSoftkey = 8;
            } else {
                if (noLinkImage != null) g.drawImage(noLinkImage, 0, 0, 0);
                leftSoftkey = -1;
                rightSoftkey = 8;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * setScreenId runs before the fields are reset, so it sees the previous paintAtOnce state and phase.
     */
    public static void switchScreen(int targetScreen, boolean paintAtOnce, int screenAfterLoad) {
        instance.setScreenId(targetScreen);
        paintEnabled = paintAtOnce;
        phase = 0;
        lastTick = 0L;
        nextScreen = (byte) screenAfterLoad;
    }
    
    /**
     * Builds Util.texts[14], the info text for the level under cursorIndex, as lines separated by
     * '|': the cut of the level's title text, text 38 with the best score, text 37 with the best
     * percentage, and text 133 with the best rating's text. The trailing '||' adds an empty line,
     * since countLines counts every '|'.
     */
    private static void buildStatusText() {
        Util.texts[14] = "";
        // A zero in slot 2 is replaced with 138 before it is used as a string index, so the text
        // it looks up is never Util.texts[0].
        if (bestScores[gameMode][cursorIndex][2] == 0) bestScores[gameMode][cursorIndex][2] = 138;
        String str = Background.cut(Util.texts[53 + cursorIndex], 0, 1);
        Util.texts[14] = new StringBuffer().append(Util.texts[14]).append(str).append("|").append(Util.texts[38]).append("|").append(bestScores[gameMode][cursorIndex][0]).append("|").append(Util.texts[37]).append("|").append(bestScores[gameMode][cursorIndex][1]).append("%").append("|").append(Util.texts[133]).append("|").append(Util.texts[bestScores[gameMode][cursorIndex][2]]).append("||").toString();
    }
    
    /**
     * Only messageText and the timer change; the type argument is not kept. drawHud does the
     * display.
     */
    private static void setMessage(byte type, String text) {
        messageText = text;
        isTimerActive = true;
        messageTimer = 0;
    }
    
    /**
     * Announces each new multiplier exactly on its threshold value, and the returned multiplier
     * changes on the next count. For example, 3 shows "X2" but still returns 1, and 4 returns 2.
     * On level 0 with lessonMode set, no multiplier applies and 0 is returned.
     */
    public static int getMultiplier(int streak) {
        int multiplier = 1;
        if (level == 0 && lessonMode) return 0;
        switch (streak) {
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
        // Each threshold is one above its announcement: 4, 11, 21, 31 and 51 give x2 to x32, so a
        // streak of exactly 10 still returns 2.
        if (streak >= 51) {
            multiplier = 32;
        } else if (streak >= 31) {
            multiplier = 16;
        } else if (streak >= 21) {
            multiplier = 8;
        } else if (streak >= 11) {
            multiplier = 4;
        } else if (streak >= 4) {
            multiplier = 2;
        } else {
            multiplier = 1;
        }
        return multiplier;
    }
    
    /**
     * Runs before the first tick: full-screen canvas, input and sound on, the Background helper
     * created, Util set up, and the frame timer reset.
     */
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
     * platformRequest is attempted only when exitUrl holds a link; state is restored and the
     * session cleared in every case.
     */
    public final void onExit() {
        restoreState();
        Util.stopAndSave();
        if (exitUrl != null) try {
            getMidlet().platformRequest(exitUrl);
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }
    }
    
    /**
     * Remembers the tick so onShow can restore it, and keeps currentSound only for codes 0 and 6 so
     * it can be resumed later.
     */
    public final void onHide() {
        active2 = true;
        savedTick = lastTick;
        if (Util.currentSound != -1 && (Util.currentSound == 0 || Util.currentSound == 6)) resumeSound = Util.currentSound;
        // During play, unless the curtain runs or banner 0 or 2 is current, hiding pauses through
        // the mode's pause page. Mode 4 only sets paused, and pausedBeforeHide remembers whether
        // the game was already paused.
        if ((instance.screenId == 9 || instance.screenId == 10) && !curtainActive && bannerId != 0 && bannerId != 2) {
            if (gameMode == 4) {
                if (paused) {
                    pausedBeforeHide = true;
                    return;
                }
                paused = true;
                return;
            }
            if (gameMode == 0 || gameMode == 1) {
                openPausePage((byte) 49);
            } else {
                openPausePage(lessonMode ? (byte) 46 : (byte) 9);
            }
        } else if (paused) {
            pausedBeforeHide = true;
        } else {
            paused = true;
        }
    }
    
    /**
     * Mirrors onHide. Pausing is lifted only if the game was not already paused before the hide,
     * and the resumable codes are replayed once before resumeSound is cleared.
     */
    public final void onShow() {
        active2 = true;
        if ((instance.screenId == 9 || instance.screenId == 10) && !curtainActive && bannerId != 0 && bannerId != 2) {
            if (gameMode == 4) {
                if (!pausedBeforeHide) paused = false;
            } else if (gameMode == 0 || gameMode == 1) {
                openPausePage((byte) 49);
            } else {
                openPausePage(lessonMode ? (byte) 46 : (byte) 9);
            }
        } else {
            if (!pausedBeforeHide) paused = false;
            if (resumeSound == 0 || resumeSound == 6 || resumeSound == 7) Util.resume(resumeSound);
            resumeSound = -1;
        }
        lastTick = savedTick;
        pausedBeforeHide = false;
        justShown = true;
        // On the level-end screen a curtain left running while hidden is dropped, so the screen
        // does not come back half covered.
        if (instance.screenId == 10) curtainActive = false;
    }
    
    public final void renderFrame(Graphics g, int state) {
        try {
            // In states 9 and 10 the scene is painted only while bit value 1 of
            // Background.drawFlags is clear; other states paint every frame.
            if (state != 9 && state != 10 || (Background.drawFlags & 1) == 0) {
                paintScene(g, state);
            }
            if (exitUrl != null) requestQuit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void onTick(int oldState) {
        try {
            // The frame counter advances before the state update, so updateState and the following
            // paint see the same Background.frameCount.
            Background.nextFrame();
            updateState(oldState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // Restarts sound 0 when its player reaches the end or fails, which keeps that track
            // looping.
            if (event.equals("endOfMedia") || event.equals("error"))
                if (Util.currentSound == 0) Util.resume(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a pageDefs row. Each row is {caption text id or -1, layout, left softkey, right
     * softkey, then labels or a body text id}. Layout 3 is a menu list whose labels start at entry
     * 4, layout 1 a scrolling text body in entry 4, layout 2 a one-line option, and 0 a caption
     * only. A page of -1 does nothing, which goToPage uses to leave the panels closed.
     */
    private static void setPage(short page) {
        if (page == -1) {
            return;
        }

        // Page 0 is redirected to page 39 while a WAP link is present, so everything below runs on
        // the redirected index.
        if (page == 0 && wapLinkPresent) {
            page = 39;
        }

        currentPage = page;

        if (restoreCursor) {
            menuStep = pageCursors[page][0];
            menuTopRow = pageCursors[page][1];
            restoreCursor = false;
        } else {
            menuStep = 0;
            menuTopRow = 0;
        }

        captionTargetX = captionShownX;

        // Only layouts 1 and 2 bring the board in; layouts 0 and 3 leave it where beginPageSwitch
        // put it and keep the previous boardContentHeight.
        if (pageDefs[currentPage][1] != 0 && pageDefs[currentPage][1] != 3) {
            boardTargetX = boardShownX;
        }

        if (pageDefs[currentPage][1] == 1) {
            int contentHeight;
            // Page 37 lists the five top scores at 17 pixels a row, 85 pixels, which the cap below
            // cuts to 83.
            if (currentPage == 37) {
                lineCount = (byte) topScores.length;
                contentHeight = lineCount * 17;
            } else if (currentPage == 2) {
                Util.texts[80] = Util.handbookText(handbookEntry, (byte) 1);
                initScrollText(80);
                contentHeight = 83;
            } else if (currentPage == 5) {
                initScrollText(pageDefs[page][4]);
                contentHeight = maxScroll;
            } else if (currentPage == 38) {
                initScrollText(pageDefs[page][4]);
                contentHeight = 83;
            } else {
                // Other layout 1 pages page by lines: for example 9 separators give (9 - 1) * 10 =
                // 80 pixels.
                lineCount = countLines(Util.texts[pageDefs[page][4]]);
                contentHeight = (lineCount - 1) * 10;
            }
            boardContentHeight = contentHeight > 83 ? 83 : contentHeight;
        } else if (pageDefs[currentPage][1] == 2) {
            boardContentHeight = 13;
        }

        // With a font 10 pixels high and an 83-pixel board this gives 83 / 10 - 1 = 7 lines.
        visibleLines = (byte) (boardContentHeight / Background.fontHeight() - 1 & 0xff);
        shownLeftSoftkey = leftSoftkey = pageDefs[page][2];
        shownRightSoftkey = rightSoftkey = pageDefs[page][3];

        // Pages 13 to 23 map onto level slots 0 to 10; highlightIndex must stay inside shopPrices.
        if (currentPage >= 13 && currentPage <= 23) {
            // Pages 13 to 23 copy the text after their caption into slot 173 for the board to
            // show.
            Util.texts[173] = new String(Util.texts[pageDefs[currentPage][0] + 1]);
            highlightIndex = currentPage - 13;
            // The left softkey is hidden (leftSoftkey = -1) when the player cannot afford the level
            // or debugHeight is -1 or 1.
            if (debugHeight == -1 || debugHeight == 1 || cash < shopPrices[highlightIndex]) {
                leftSoftkey = -1;
            }
        }

        firstTextLine = 0;
    }

    /**
     * Counts '|' and '\n' separators, so a text with n separators returns n. The byte result wraps
     * past 127.
     */
    private static byte countLines(String s) {
        byte count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '|' || s.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the main menu: a flat fill, the title sprite, three tiled bars, pulsing side arrows,
     * two counters, and a list of three rows that rotates with menuStep. The page has no sliding
     * panels, so the switch ends here at once.
     */
    private static void drawMainMenu(Graphics g) {
        Background.setClip(g, 0, 0, 176, 220);
        g.setColor(11390434);
        g.fillRect(0, 0, 176, 220);
        Sprites.draw(g, Sprites.sprites[43], 88, 110, 0, -1, null, 20);
        drawTiledRow(g, 44, 42, 71, 94, 9);
        drawTiledRow(g, 45, 36, 92, 106, 9);
        drawTiledRow(g, 46, 42, 117, 94, 9);
        // Arrow spacing cycles 54, 55, 56 pixels from the centre, giving a three-frame pulse.
        int offset = Background.frameCount % 3 + 1 + 53;
        Sprites.draw(g, Sprites.sprites[48], 88 - offset, 98, 0, 0, null, 20);
        Sprites.draw(g, Sprites.sprites[48], 88 + offset, 98, 0, 1, null, 20);
        Sprites.draw(g, Sprites.sprites[47], 88, 192, Background.frameCount, -1, null, 20);
        drawUpArrow(g, 86, 62, 0);
        drawDownArrow(g, 86, 136, 0);
        // Any value modulo 1 is 0, so this runs every frame: blinkFrame cycles 0 to 9 and
        // coinDisplay steps 100 to 900 and starts again.
        if (Background.frameCount % 1 == 0) {
            blinkFrame++;
            if (blinkFrame >= 10) {
                blinkFrame = 0;
            }
            coinDisplay += 100;
            if (coinDisplay > 900) {
                coinDisplay = 100;
            }
        }
        Background.drawText(g, "" + coinDisplay, 106, 137, 0);
        Background.drawText(g, "" + coinDisplay, 58, 137, 0);
        Background.setClip(g, 0, 0, 176, 220);
        drawMenuList(g, 71, 3, 23);
        pageSwitching = false;
    }

    /**
     * Draws a bar width pixels wide from one sprite: left cap frame 0, middle frame 2 repeated, a
     * last middle piece overlapping to fill any remainder, and right cap frame 1. For width 94 and
     * tiles of 9, there are (94 - 18) / 9 = 8 middles, a remainder of 4 placed at x0 + 76, and the
     * right cap at x0 + 85.
     */
    private static void drawTiledRow(Graphics g, int tile, int x0, int y, int width, int tileW) {
        Sprites.draw(g, Sprites.sprites[tile], x0, y, 0, 0, null, 0);
        int middleTiles = (width - 2 * tileW) / tileW;
        for (int i = 0; i < middleTiles; i++) {
            Sprites.draw(g, Sprites.sprites[tile], x0 + tileW + i * tileW, y, 2, 0, null, 0);
        }
        int remainder;
        if ((remainder = (width - 2 * tileW) % tileW) != 0) {
            Sprites.draw(g, Sprites.sprites[tile], x0 + (middleTiles + 1) * tileW - (tileW - remainder), y, 2, 0, null, 0);
        }
        Sprites.draw(g, Sprites.sprites[tile], x0 + width - tileW, y, 1, 0, null, 0);
    }

    /**
     * Draws the shop item view for selectedUpgrade: title, balance, amount and icon, price, a
     * blinking name and a scrolling description from text 160 + selectedUpgrade.
     */
    private static void drawItemDetail(Graphics g) {
        String labels[];
        maxTextWidth(labels = getMenuLabels());
        int iconFrame = 0;
        int iconShift = 0;
        String amountLabel = "";
        int y = 108;
        Sprites.drawPanel(g, Sprites.sprites[53], 10, 10, 156, 30, 8099487, 1, 10, 10, false, 3, 5);
        Background.setClip(g, 13, 15, 150, 20);
        g.setColor(8099487);
        g.fillRect(13, 15, 150, 20);
        Background.setClip(g, 0, 0, 176, 220);
        Background.drawText(g, Util.texts[146], 88, 20, 2);
        Background.setClip(g, 0, 0, 176, 220);
        Sprites.drawPanel(g, Sprites.sprites[53], 40, 100, 96, 50, 67895, 1, 10, 10, true, 5, 7);
        Background.drawText(g, Util.texts[16] + " " + cash + " $", 88, 108, 2);
        y += 12;
        // selectedUpgrade -1 means no item is selected; every shopPrices and text lookup below is
        // guarded by this check.
        if (selectedUpgrade != -1) {
            if (selectedUpgrade <= 1) {
                iconFrame = selectedUpgrade / 2;
            }
            // Even slots are the first tier (x8 or 20%) and odd slots the second (x10 or 40%).
            // Icon frames 7, 6, 9, 13 and 12 match missiles, escorts, bombs, health and energy,
            // the same order applyUpgrade uses.
            switch (selectedUpgrade) {
                case 0:
                    iconFrame = 7;
                    amountLabel = "x8";
                    break;

                case 1:
                    iconFrame = 7;
                    amountLabel = "x10";
                    break;

                case 2:
                    iconFrame = 6;
                    amountLabel = "x8";
                    break;

                case 3:
                    iconFrame = 6;
                    amountLabel = "x10";
                    break;

                case 4:
                    iconFrame = 9;
                    amountLabel = "x8";
                    break;

                case 5:
                    iconFrame = 9;
                    amountLabel = "x10";
                    break;
                case 6:
                    amountLabel = "20%";
                    iconFrame = 13;
                    break;
                case 7:
                    amountLabel = "40%";
                    iconFrame = 13;
                    break;
                case 8:
                    amountLabel = "20%";
                    iconFrame = 12;
                    break;
                case 9:
                    amountLabel = "40%";
                    iconFrame = 12;
                    break;
                case 10:
                    amountLabel = "X2";
                    iconFrame = 11;
                    break;
                case 11:
                    iconFrame = 14;
                    break;
            }
            // A label moves the icon 8 pixels left to make room beside the text.
            if (!amountLabel.equals("")) {
                iconShift = 8;
                Background.drawText(g, amountLabel, 88, 120, 0);
            }
            if (iconFrame > 0) {
                Sprites.draw(g, Sprites.sprites[25], 88 - iconShift, 124, iconFrame, -1, null, 0);
            }
            y += 12;
        }
        if (selectedUpgrade != -1) {
            Background.drawText(g, Util.texts[128] + " " + shopPrices[selectedUpgrade] + " $", 88, y, 2);
        }
        drawTiledRow(g, 51, 10, 150, 156, 6);
        int arrowOffset = Background.frameCount % 3 + 1 + 70;
        Sprites.draw(g, Sprites.sprites[48], 88 - arrowOffset, 155, 0, 0, null, 0);
        Sprites.draw(g, Sprites.sprites[48], 88 + arrowOffset, 155, 0, 1, null, 0);
        // An affordable item's name blinks, hidden on 3 of every 16 frames; one the player cannot
        // pay for stays lit.
        if (selectedUpgrade != -1 && (cash < shopPrices[selectedUpgrade] || cash >= shopPrices[selectedUpgrade] && (Background.frameCount & 0xf) > 2)) {
            Background.drawText(g, labels[selectedUpgrade], 88, 156, 2);
        }
        Sprites.drawPanel(g, Sprites.sprites[53], 0, 170, 176, 30, 67895, 1, 10, 10, true, 5, 7);
        if (selectedUpgrade != -1) {
            int width = Background.textWidth(Util.texts[selectedUpgrade + 160]);
            // scrolls the description leftwards in 8.8 fixed point and wraps around
            itemTickerX -= 1280;
            // 1280 is 5 pixels per frame. Once the whole text has left on the left, the ticker
            // restarts at 45056, the right screen edge (176 << 8).
            if (itemTickerX < -width << 8) {
                itemTickerX = 45056;
            }
            Background.setClip(g, 8, 170, 160, 30);
            Background.drawText(g, Util.texts[selectedUpgrade + 160], itemTickerX >> 8, 180, 0);
            Background.setClip(g, 0, 0, 176, 220);
        }
    }

    private static void drawEmptyPanel(Graphics g) {
        g.setColor(11390434);
        g.fillRect(0, 0, 176, 220);
        Sprites.draw(g, Sprites.sprites[2], 88, 110, 0, -1, null, 0);
    }

    private static void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        Background.resetClip(g);
        // The box is enlarged by frameMargin on every side, so widths and heights grow by twice
        // that value.
        int left = x - frameMargin;
        int top = y - frameMargin;
        int right = width + (frameMargin << 1);
        int bottom = height + (frameMargin << 1);
        g.setColor(-15198184);
        // A dark fill, then two outlines in one grey with a lighter outline between them, giving a
        // bevelled frame.
        g.fillRect(left, top, right, bottom);
        g.setColor(-12566464);
        g.drawRect(left, top, right - 1, bottom - 1);
        g.drawRect(left + 2, top + 2, right - 5, bottom - 5);
        g.setColor(-8355712);
        g.drawRect(left + 1, top + 1, right - 3, bottom - 3);
    }

    /**
     * Puts all panel positions back at their resting values and clears labels; the openedState code
     * chooses the opening page and cursor mode.
     */
    private static void resetPanels(int openedState) {
        captionX = captionTargetX = captionHiddenX;
        boardCurrentX = boardTargetX = boardHiddenX;
        midX = comboTimer = colorShadow;
        // An routeX of exactly 8 survives a reset, so a panel already slid in stays there.
        if (routeX != 8) {
            routeX = routeTargetX = routeHiddenX;
        }
        infoX = infoTargetX = infoHiddenX;
        resetLabels();
        captionTargetX = captionShownX;
        // The shop starts cursorAction at 5 and comboTimer at 0. Level select, stats and the
        // lesson list slide the info box to 0 and the route map to x 8.
        if (openedState == 8) {
            cursorAction = 5;
            comboTimer = 0;
        } else if (openedState == 6 || openedState == 7 || openedState == 12) {
            infoTargetX = 0;
            routeTargetX = 8;
        }
        visibleLines = 0;
        lineCount = 0;
        firstTextLine = 0;
        if (openedState == 5) {
            cursorAction = -1;
            setPage((short) 0);
        } else if (openedState == 12) {
            cursorAction = 3;
            setPage((short) 32);
        } else if (openedState == 9) {
            cursorAction = 3;
        }
        // Marks a switch as running, so handleInput finishes it once the caption is in place.
        pageSwitching = true;
    }

    /**
     * Draws the sliding panels of the menu screens. Each position is first set straight to its
     * target, so handleInput's tests for a finished slide hold on the first drawn frame. State 6
     * shows the route map and level info box, state 7 the stats table, state 12 only the menu box,
     * and other states the caption box and the board of the current page.
     */
    private static void drawPanels(Graphics g, int panelState) {
        if (captionX < captionTargetX || captionX > captionTargetX) {
            captionX = captionTargetX;
        }
        if (midX < comboTimer || midX > comboTimer) {
            midX = comboTimer;
        }
        if (infoX < infoTargetX || infoX > infoTargetX) {
            infoX = infoTargetX;
        }
        if (boardCurrentX < boardTargetX || boardCurrentX > boardTargetX) {
            boardCurrentX = boardTargetX;
        }
        if (routeX < routeTargetX || routeX > routeTargetX) {
            routeX = routeTargetX;
        }
        if (panelState == 6) {
            drawFramedBox(g, routeX, 23, 160, 84);
            Sprites.draw(g, Sprites.sprites[3], routeX, 23, 0, 0, null, 20);
            Sprites.drawPanel(g, Sprites.sprites[1], infoX, infoY - 2, 176, 76, 67895, 1, 26, 26, false, 5, 5);
            Sprites.draw(g, Sprites.sprites[1], infoX + 7, infoY + 6, 0, 0, null, 20);
            // The info box arrows use the same bounds as the state 6 scroll: 15104 is 59 << 8 at
            // the bottom and (maxScroll - 7) << 8 at the top.
            if (scrollY > 15104) {
                drawUpArrow(g, infoX + 112 - 3, infoY - 2, 1);
            }
            if (scrollY < ((maxScroll - 7) << 8)) {
                drawDownArrow(g, infoX + 112 - 3, infoY + 72 - 6, 1);
            }
            if (infoX == infoTargetX) {
                Background.setClip(g, infoX, infoY + 7, 176, 58);
                visibleLines = (byte) (72 / Background.fontHeight() - 5 & 0xff);
                if (gameMode != 2) {
                    Background.drawLines(g, Util.texts[14], (infoX - 2) + 112, infoY + 72 - 7 - (scrollY >> 8), 0, lineCount, 2);
                } else {
                    Background.drawLines(g, Util.texts[53 + cursorIndex], infoX + 112, infoY + 72 - 7 - (scrollY >> 8), 0, lineCount, 2);
                }
                Background.resetClip(g);

                paintRoute(g, panelState);
                return;
            }
        } else if (panelState == 12) {
            if (pageDefs[currentPage][1] == 3) {
                drawMenuBox(g, -1, 72, 4, menuRowHeight);
                return;
            }
        } else {
            if (panelState == 7) {
                drawStatsTable(g);
                return;
            }

            if (pageDefs[currentPage][1] == 3) {
                drawMenuBox(g, -1, 72, 4, menuRowHeight);
            } else if (pageDefs[currentPage][0] != -1) {
                byte lines = countLines(Util.texts[pageDefs[currentPage][0]]);
                // The caption box grows upward from y 180: a two-line caption starts at 160 and is
                // 30 pixels tall.
                drawFramedBox(g, captionX, 180 - lines * 10, captionWidth, (lines + 1) * 10);
                if (captionX == captionTargetX) {
                    // Page 48 runs its caption and the balance as a ticker at 5 pixels per frame,
                    // like the shop description, restarting from 45056.
                    if (currentPage == 48) {
                        int len = Background.textWidth(Util.texts[pageDefs[currentPage][0]] + " [" + Util.texts[16] + cash + " $" + "]");
                        captionTickerX -= 1280;
                        if (captionTickerX < -(len << 8)) {
                            captionTickerX = 45056;
                        }
                        Background.setClip(g, captionX, 180 - lines * 10, captionWidth, (lines + 1) * 10);
                        Background.drawText(g, Util.texts[pageDefs[currentPage][0]] + " [" + Util.texts[16] + cash + " $" + "]", captionTickerX >> 8, 180, 0);
                        Background.setClip(g, 0, 0, 176, 220);
                    } else if (lines > 1) {
                        Background.drawLines(g, Util.texts[pageDefs[currentPage][0]], captionX + (captionWidth >> 1), 180 - (lines - 1) * 10, 0, lines, 2);
                    } else {
                        Background.drawText(g, (pageDefs[currentPage][1] == 3 ? "{ " : "") + Util.texts[pageDefs[currentPage][0]] + (pageDefs[currentPage][1] == 3 ? " }" : ""), captionX + (captionWidth >> 1), 180, 2);
                    }
                }
            }
            drawFramedBox(g, boardCurrentX, boardY - 3, boardWidth, boardContentHeight + 2);
            if (boardCurrentX == boardTargetX) {
                // Layout 1 bodies: page 37 the top scores, page 2 the handbook, pages 5 and 38
                // smooth scrolling text, and other pages text paged by lines.
                if (pageDefs[currentPage][1] == 1) {
                    if (currentPage == 37) {
                        Util.texts[83] = "";
                        Background.setClip(g, boardCurrentX, boardY - 3, boardWidth, boardContentHeight + 2);
                        for (int j = 1; j < topScores.length + 1; j++) {
                            Background.drawText(g, "" + j, boardCurrentX + 5, boardY + 2 + (j - 1) * (Background.fontHeight() + 7) - (scrollY >> 8), 0);
                            Background.drawText(g, "" + Math.abs(topScores[j - 1]), boardCurrentX + boardWidth - 5, boardY + 2 + (j - 1) * (Background.fontHeight() + 7) - (scrollY >> 8), 1);
                        }
                        Background.setClip(g, 0, 0, 176, 220);
                        if (firstTextLine > 0) {
                            drawUpArrow(g, boardCurrentX + (boardWidth >> 1), boardY - Background.fontHeight() + 2, 1);
                        }
                        if ((firstTextLine + visibleLines) + 1 < lineCount - 2) {
                            drawDownArrow(g, boardCurrentX + (boardWidth >> 1), boardY + boardContentHeight - 5, 1);
                        }
                        return;
                    }
                    if (currentPage == 2) {
                        int dist = Background.frameCount % 3 + 1 + boardWidth / 2;
                        Sprites.draw(g, Sprites.sprites[48], 88 - dist, boardY + boardContentHeight - 15, 0, 0, null, 0);
                        Sprites.draw(g, Sprites.sprites[48], 88 + dist, boardY + boardContentHeight - 15, 0, 1, null, 0);
                        Background.drawText(g, Util.handbookText(handbookEntry, (byte) 0), 88, boardY + boardContentHeight - 14, 2);
                        if (scrollY > ((boardContentHeight - 18) << 8)) {
                            drawUpArrow(g, boardCurrentX + (boardWidth >> 1) - 3, boardY - Background.fontHeight() + 2, 1);
                        }
                        if (scrollY < ((maxScroll) << 8)) {
                            drawDownArrow(g, boardCurrentX + (boardWidth >> 1) - 3, boardY + boardContentHeight - 5, 1);
                        }
                        Background.setClip(g, 0, boardY + 2, 176, boardContentHeight - 17);
                        Background.drawLines(g, Util.texts[80], 86, boardY + boardContentHeight - (scrollY >> 8) - 18, 0, lineCount, 2);
                        Background.setClip(g, 0, 0, 176, 220);
                        return;
                    }
                    if (currentPage == 5 || currentPage == 38) {
                        if (scrollY > ((boardContentHeight - 4) << 8)) {
                            drawUpArrow(g, boardCurrentX + (boardWidth >> 1) - 3, boardY - Background.fontHeight() + 2, 1);
                        }
                        if (scrollY < ((maxScroll) << 8)) {
                            drawDownArrow(g, boardCurrentX + (boardWidth >> 1) - 3, boardY + boardContentHeight - 5, 1);
                        }
                        Background.setClip(g, 0, boardY, 176, boardContentHeight - 7);
                        Background.drawLines(g, Util.texts[pageDefs[currentPage][4]], 86, boardY + boardContentHeight - (scrollY >> 8) - 2, 0, lineCount, 2);
                        Background.setClip(g, 0, 0, 176, 220);
                        return;
                    } else {
                        Background.drawLines(g, Util.texts[pageDefs[currentPage][4]], boardCurrentX + (boardWidth >> 1), boardY, firstTextLine, firstTextLine + visibleLines, 2);
                        if (firstTextLine > 0) {
                            drawUpArrow(g, boardCurrentX + (boardWidth >> 1) - 3, boardY - Background.fontHeight() + 2, 1);
                        }
                        if ((firstTextLine + visibleLines) < lineCount - 2) {
                            drawDownArrow(g, boardCurrentX + (boardWidth >> 1) - 3, boardY + boardContentHeight - 5, 1);
                        }
                        return;
                    }
                } else if (currentPage == 3 || currentPage == 4 || currentPage == 35) {
                    int dist = Background.frameCount % 3 + 1 + boardWidth / 2;
                    Sprites.draw(g, Sprites.sprites[48], 88 - dist, boardY + 1, 0, 0, null, 0);
                    Sprites.draw(g, Sprites.sprites[48], 88 + dist, boardY + 1, 0, 1, null, 0);
                    if (currentPage == 3) {
                        Background.drawText(g, Util.texts[119 + (!Util.soundEnabled ? 0 : 1)], boardCurrentX + (boardWidth >> 1), boardY + 2, 2);
                    } else {
                        if (currentPage == 4) {
                            Background.drawText(g, Util.texts[119 + (!Util.vibrationEnabled ? 0 : 1)], boardCurrentX + (boardWidth >> 1), boardY + 2, 2);
                        } else if (currentPage == 35) {
                            Background.drawText(g, (!Util.directMissiles ? Util.texts[6] : Util.texts[174]), boardCurrentX + (boardWidth >> 1), boardY + 2, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides both softkeys at once and makes 113 the left label that appears when drawLabels is
     * next called with it.
     */
    private static void resetLabels() {
        shownLeftSoftkey = -1;
        shownRightSoftkey = -1;
        leftSoftkey = 113;
        rightSoftkey = -1;
    }

    /**
     * Draws the two softkey labels at the bottom of the screen. The shown values are sticky: an
     * argument of -1 keeps the previous label rather than hiding it, so hiding needs a direct
     * write of -1.
     */
    private static void drawLabels(Graphics g, int softkeyLeft, int softkeyRight) {
        int h = Background.fontHeight() + 8;
        if (softkeyLeft != -1) {
            shownLeftSoftkey = softkeyLeft;
        }
        if (softkeyRight != -1) {
            shownRightSoftkey = softkeyRight;
        }
        // The left softkey moves left and the right one moves right by frameMargin, matching the
        // enlarged frame of drawFramedBox.
        int left = -frameMargin;
        int top = 220 - h - 1;
        if (shownLeftSoftkey != -1) {
            Sprites.draw(g, Sprites.sprites[37], 0, top, 0, -1, null, 0);
        }
        if (shownLeftSoftkey >= 0) {
            // With frameMargin 6, (left + 52) >> 1 is 23, the centre of the left label.
            Background.drawText(g, Util.texts[shownLeftSoftkey], left + 52 >> 1, (top + (h >> 1)) - (Background.fontHeight() >> 1) + 2, 2);
        } else if (shownLeftSoftkey == -2) {
            Background.drawText(g, "OK", left + 52 >> 1, (top + (h >> 1)) - (Background.fontHeight() >> 1) + 2, 2);
        }
        int right = 124 + frameMargin;
        if (shownRightSoftkey != -1) {
            Sprites.draw(g, Sprites.sprites[37], right, top, 1, -1, null, 0);
            Background.drawText(g, Util.texts[shownRightSoftkey], right + 26, (top + (h >> 1)) - (Background.fontHeight() >> 1) + 2, 2);
        }
    }

    /**
     * Opens a pause or notice page during play: sets paused, opens the page with no slide-out, and
     * sets phase 2, the pause-menu step of states 9 and 10. A call while already paused does
     * nothing.
     */
    public static void openPausePage(byte page) {
        if (!paused) {
            paused = true;
            setPage((short) page);
            pendingPage = currentPage = (short) page;
            pageSwitching = true;
            phase = 2;

            // Only pending actions 0 and 6 are remembered; others leave resumeSound as it was.
            if (Util.currentSound != -1 && (Util.currentSound == 0 || Util.currentSound == 6)) {
                resumeSound = Util.currentSound;
            }
        }
    }

    // four-step key sequence; completing it toggles one of two flags
    private static void checkCheatCode(long firstKey, long secondKey, long thirdKey, long fourthKey) {
        // The 8 key cancels progress before the current step is checked.
        if (instance.hasFlag(8L)) {
            cheatKeyStep = 0;
        }
        // A press that does not match leaves the step where it is. Both sequences share
        // cheatKeyStep, so progress made through one counts for the other.
        switch (cheatKeyStep) {
            case 0:
                if (instance.hasFlag(firstKey)) {
                    cheatKeyStep = 1;
                }
                return;

            case 1:
                if (instance.hasFlag(secondKey)) {
                    cheatKeyStep = 2;
                }
                return;

            case 2:
                if (instance.hasFlag(thirdKey)) {
                    cheatKeyStep = 3;
                }
                return;

            case 3:
                if (instance.hasFlag(fourthKey)) {
                    cheatKeyStep = 0;
                    // The fourthKey-key mask picks which flag gets toggled: 33554432 toggles
                    // debugMode, any other mask toggles flagJ.
                    if (fourthKey == 33554432L) {
                        debugMode = !debugMode;
                    } else {
                        forceLevelClear = !forceLevelClear;
                    }
                }
                return;
        }
    }

	/**
	 * Advances the current screen state by one tick. Elapsed frame time is added to lastTick
	 * first, then the branch for the state and its phase runs; most branches move on by changing
	 * phase or by calling switchScreen.
	 */
	private void updateState(int state)
	{
		if (justShown && (state == 9 || state == 10))
		{
			justShown = false;
		}
		else
		{
			lastTick += Background.frameNow - Background.frameStart;
		}
		switch (state)
		{
			case 0:
			{
				if (phase == 0)
				{
					// Phase 0 shows start image 7 and turns every collision id on; phase 1 resets
					// saved state, unloads all sprites and loads sets 37 and 56.
					titleImage = loadImage(7);
					phase++;
					lastTick = 0L;
					paintEnabled = true;
					for (int i = 0; i < 100; i++)
					{
						collisionFlags[i] = true;
					}
				}
				else if (phase == 1)
				{
					Util.resetState();
					Sprites.unloadAll();
					Sprites.load(37, Sprites.sprites[37], false);
					Sprites.load(56, Sprites.sprites[56], true);
					phase++;
				}
				// each logo stays for two seconds
				else if (phase == 2 && lastTick > 2000L)
				{
					phase = 3;
					lastTick = 0L;
					titleImage = null;
					titleImage = loadImage(8);
				}
				else if (phase == 3 && lastTick > 2000L)
				{
					// With a language already chosen, the start-up loader runs and ends on the
					// sound prompt (state 3); otherwise the language screen opens first.
					if (Util.languageChosen)
					{
						Util.loadProgress = 0;
						loaderKind = 0;
						switchScreen(1, true, 3);
					}
					else
					{
						switchScreen(2, true, -1);
					}
					System.gc();
					lastTick = 0L;
					phase = 0;
					// The strip is loaded here for state 2, which shows one cell of it at a time.
					languageStrip = loadImage(4);
					languageCellWidth = languageStrip.getWidth() / Util.languageFiles.length;
					languageCellHeight = languageStrip.getHeight();
				}
			}
				break;
			case 1:
			{
				try
				{
					if (loaderKind == 0)
					{
						stepLoad();
					}
					else if (loaderKind == 1)
					{
						if (!tipsBuilt)
						{
							int index = 0;
							int tipCount = Util.random(2, 3);
							short[] selected =
							{ -1, -1, -1 };
							loadingText = "";
							// The first run of level 0 outside lessons shows text 34 instead of
							// tips.
							if (level == 0 && !lessonMode)
							{
								loadingText = Util.texts[34];
							}
							else
							{
								// join a few distinct random tip texts
								while (index < tipCount)
								{
									int tipIndex = Util.random(0, 8);
									boolean skipTip = false;
									// Marks tipIndex as rejected if an earlier pick used it. Index
									// 7 (text 98) is always rejected, so it is never shown as a
									// tip.
									for (int i = 0; i < 3; i++)
									{
										if (tipIndex == selected[i])
										{
											skipTip = true;
											break;
										}
										if ((91 + tipIndex) == 98)
										{
											skipTip = true;
											break;
										}
									}
									if (skipTip == false)
									{
										selected[index] = (short) tipIndex;
										loadingText = loadingText + Util.texts[91 + tipIndex] + "||";
										index++;
									}
								}
								loadingText = Util.wrapText(loadingText, 166);
								lineCount = countLines(loadingText);
								// Room to scroll the tips: lineCount * 10 - 5 pixels, at least
								// 185. For example 12 lines give 115, which is raised to 185.
								maxScroll = (lineCount * 10) - 5;
								if (maxScroll < 185)
								{
									maxScroll = 185;
								}
								scrollY = 0;
								scrollDirection = 0;
							}
							// tipsBuilt makes the tip text get built only once per visit.
							// updateLoadingTips then runs on every tick.
							tipsBuilt = true;
						}
						stepLevelLoad();
					}
					else if (loaderKind == 2)
					{
						runPlainSteps();
					}
					else if (loaderKind == 3)
					{
						runMenuSteps();
					}
					else if (loaderKind == 4)
					{
						stepEndingLoad();
					}
					else if (loaderKind == 5)
					{
						stepReportLoad();
					}
					else if (loaderKind == 6)
					{
						loadLinkImages();
					}
					else if (loaderKind == 7)
					{
						releaseLinkImages();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
				break;
			case 2:
			{
				if (phase == 0)
				{
					resetLabels();
					paintEnabled = true;
					phase++;
					rightSoftkey = -1;
					leftSoftkey = -2;
					if (languageFromOptions)
					{
						rightSoftkey = 8;
					}
					// savedSelection lets the cancel branch put the previous language back.
					savedSelection = Util.languageIndex;
				}
				else if (phase == 1)
				{
					// Left and right step through the languages with wrap-around at both ends. The
					// 538968320 press saves and moves to phase 2.
					if (instance.hasFlag(MENU_LEFT_MASK))
					{
						Util.languageIndex--;
						if (Util.languageIndex == -1)
						{
							Util.languageIndex = (byte) (Util.languageFiles.length - 1 & 0xFF);
						}
					}
					else if (instance.hasFlag(MENU_RIGHT_MASK))
					{
						Util.languageIndex++;
						if (Util.languageIndex == Util.languageFiles.length)
						{
							Util.languageIndex = (byte) 0;
						}
					}
					else if (instance.hasFlag(538968320L))
					{
						phase++;
						lastTick = 0L;
						leftSoftkey = -1;
						Util.saveAll();
					}
					// Cancel is offered only when the screen was opened from options: it restores
					// the language and reopens options page 34 with its cursor.
					if (languageFromOptions && instance.hasFlag(1073741824L))
					{
						Util.languageIndex = savedSelection;
						switchScreen(5, true, -1);
						phase = 1;
						restoreCursor = true;
						setPage((short) 34);
						paintNextFrame = false;
						return;
					}
				}
				else
				{
					// The normal path runs a plain continue. With languageFromOptions set, the same
					// switchScreen call runs with the edit flag set and loaderKind 3, which shows
					// the resume screen.
					if (!languageFromOptions)
					{
						Util.languageChosen = true;
						Util.loadProgress = 0;
						loaderKind = (byte) 0;
						switchScreen(1, true, 3);
						return;
					}
					Util.languageChosen = true;
					restoreCursor = true;
					Util.loadProgress = 0;
					loaderKind = (byte) 3;
					switchScreen(1, true, 5);
				}
			}
				break;
			case 3:
			{
				if (phase == 0)
				{
					resetPanels(state);
					setPage((short) 31);
					lastTick = 0L;
					phase++;
					paintEnabled = true;
				}
				else if (phase == 1)
				{
					// The 538968320 press turns sound on and starts sound 0, and the 1073741824
					// press turns it off. Either way phase 2 opens the title (state 4) on the next
					// tick.
					if (instance.hasFlag(538968320L))
					{
						Util.soundEnabled = true;
						enableSound(Util.soundEnabled);
						phase++;
						lastTick = 0L;
						Util.playSound(0);
						goToPage((short) -1, true);
					}
					else if (instance.hasFlag(1073741824L))
					{
						Util.soundEnabled = false;
						enableSound(Util.soundEnabled);
						phase++;
						lastTick = 0L;
						goToPage((short) -1, false);
					}
					handleInput();
				}
				else if (phase == 2)
				{
					switchScreen(4, true, -1);
				}
			}
				break;
			case 4:
			{
				// Any key leaves the title. The first time, the tutorial is marked done and level
				// 0 loads in mode 4; later the main menu opens. Both paths save.
				if (instance.hasAnyFlag())
				{
					lastTick = 0L;
					if (!Util.tutorialDone)
					{
						gameMode = (byte) 4;
						Util.tutorialDone = true;
						level = 0;
						loaderKind = 1;
						Util.loadProgress = 0;
						switchScreen(1, true, 9);
					}
					else
					{
						switchScreen(5, true, -1);
					}
					Util.saveAll();
					paintEnabled = true;
				}
			}
				break;
			case 5:
			{
				if (phase == 0)
				{
					curtainActive = false;
					resetPanels(state);
					lastTick = 0L;
					phase++;
					paintEnabled = true;
					if (!Util.isSoundPlaying())
					{
						Util.playSound(0);
					}
				}
				else if (phase == 1)
				{
					// Pages 0, 39 and 40 are the main menu and 43, 44, 1 and 51 the mode menus;
					// the remaining pages are handled one by one below.
					if (currentPage != 0 && currentPage != 40 && currentPage != 39)
					{
						if (currentPage != 43 && currentPage != 44 && currentPage != 1
								&& currentPage != 51)
						{
							if (currentPage == 34)
							{
								handleMenuInput();
							}
							else if (currentPage == 41)
							{
								if (instance.hasFlag(538968320L))
								{
									try
									{
										// Accepting on page 41 tries to open moreGamesUrl and then
										// ends the application; the other key reloads the menu
										// sprites through loaderKind 7.
										if (moreGamesUrl != "")
										{
											getMidlet().platformRequest(moreGamesUrl);
										}
									}
									catch (Exception e)
									{
										new StringBuffer().append("error").append(e.toString()).toString();
									}
									app.destroyApp(true);
									app.notifyDestroyed();
								}
								else if (instance.hasFlag(1073741824L))
								{
									loaderKind = 7;
									Util.loadProgress = 0;
									switchScreen(1, true, 5);
								}
							}
							else if (currentPage == 6 && instance.hasFlag(538968320L))
							{
								goToPage((short) 28, false);
							}
							else if (currentPage == 28
									&& (instance.hasFlag(538968320L) || instance.hasFlag(1073741824L)))
							{
								// Page 28 confirms quitting: accept closes the panels and requests
								// quit, and the other key goes back to page 0.
								if (instance.hasFlag(538968320L))
								{
									lastTick = 0L;
									goToPage((short) -1, false);
									instance.requestQuit();
								}
								else if (instance.hasFlag(1073741824L))
								{
									goToPage((short) 0, true);
								}
							}
							else if (currentPage == 27
									&& (instance.hasFlag(538968320L) || instance.hasFlag(1073741824L)))
							{
								// Page 27 confirms starting over while a story is saved: accept
								// wipes progress and moves on, and the other key returns to the
								// mode menu.
								if (instance.hasFlag(538968320L))
								{
									Util.resetProgress();
									Util.storyInProgress = true;
									Util.saveAll();
									phase++;
									lastTick = 0L;
									goToPage((short) -1, false);
								}
								else if (instance.hasFlag(1073741824L))
								{
									// modeUnlocks[0] of 2 or more picks the larger menu page, and
									// storyInProgress picks its variant. The same four-way choice appears
									// wherever the game returns to the mode menu.
									if (modeUnlocks[0] >= 2)
									{
										if (!Util.storyInProgress)
										{
											goToPage((short) 44, true);
										}
										else
										{
											goToPage((short) 51, true);
										}
									}
									else if (!Util.storyInProgress)
									{
										goToPage((short) 1, true);
									}
									else
									{
										goToPage((short) 43, true);
									}
								}
							}
							else if (currentPage == 2)
							{
								// Page 2 browses five handbook entries with left and right, and
								// its body scrolls with up and down.
								if (instance.hasFlag(MENU_LEFT_MASK))
								{
									handbookEntry--;
									// handbookEntry cycles through 0 to 4 in both directions.
									if (handbookEntry < 0)
									{
										handbookEntry = 4;
									}
									setPage((short) 2);
								}
								else if (instance.hasFlag(MENU_RIGHT_MASK))
								{
									handbookEntry++;
									if (handbookEntry >= 5)
									{
										handbookEntry = 0;
									}
									setPage((short) 2);
								}
								updateScroll(20);
							}
							else if (currentPage == 37)
							{
								// Page 37 slides its list in by lowering scrollY 8 pixels a tick
								// down to 0.
								if (scrollY > 0)
								{
									scrollY -= 2048;
								}
							}
							else if (currentPage == 53 && instance.hasFlag(538968320L))
							{
								if (!Util.storyInProgress)
								{
									goToPage((short) 44, true);
								}
								else
								{
									goToPage((short) 51, true);
								}
							}
							else if (currentPage == 55 && instance.hasFlag(538968320L))
							{
								// modeUnlocks entries act as per-mode progress marks. Setting 3
								// here records that this notice page was seen, so case 2 below
								// sends later visits to page 57 instead of page 55.
								modeUnlocks[0] = 3;
								Util.saveAll();
								cursorIndex = 1;
								phase++;
							}
							else if (currentPage == 56 && instance.hasFlag(538968320L))
							{
								modeUnlocks[1] = 3;
								Util.saveAll();
								cursorIndex = 1;
								phase++;
							}
							else if (currentPage == 57 && instance.hasFlag(538968320L))
							{
								phase++;
								cursorIndex = 1;
							}
							else if (currentPage == 58 && instance.hasFlag(538968320L))
							{
								cursorIndex = 1;
								phase++;
							}
						}
						else
						{
							// The mode menus show different rows, so menuStep is mapped to a
							// shared action id: page 43 sends row 2 to 4, page 1 sends rows 0 and
							// 1 to 1 and 4, page 44 adds one, and page 51 uses the row as it is.
							int id = menuStep;
							if (currentPage == 43)
							{
								if (menuStep == 2)
								{
									id = 4;
								}
							}
							else if (currentPage == 1)
							{
								if (menuStep == 0)
								{
									id = 1;
								}
								else if (menuStep == 1)
								{
									id = 4;
								}
							}
							else if (currentPage == 44)
							{
								id++;
							}
							if (instance.hasFlag(538968320L))
							{
								switch (id)
								{
									// Action 0 continues the story, 1 starts a new one, 2 and 3
									// pick modes 0 and 1 through their notice pages, and 4 opens
									// the lesson list in mode 3.
									case 0:
									{
										gameMode = 2;
										cursorIndex = lastCursorIndex;
										phase++;
									}
										break;
									case 1:
									{
										gameMode = 2;
										cursorIndex = lastCursorIndex;
										startNewStory();
									}
										break;
									case 2:
									{
										gameMode = (byte) 0;
										// modeUnlocks[0] of 2 shows notice page 55 once; page 55
										// then raises it to 3, and later visits get page 57.
										if (modeUnlocks[0] == 2)
										{
											setPage((short) 55);
										}
										else
										{
											setPage((short) 57);
										}
									}
										break;
									case 3:
									{
										gameMode = (byte) 1;
										// Mode 1 shows page 58 once its notice has been seen (3),
										// notice page 56 when just unlocked (2), and page 53
										// otherwise, which returns to the mode menu.
										if (modeUnlocks[1] == 3)
										{
											setPage((short) 58);
										}
										else if (modeUnlocks[1] == 2)
										{
											setPage((short) 56);
										}
										else
										{
											setPage((short) 53);
										}
									}
										break;
									case 4:
									{
										gameMode = (byte) 3;
										phase++;
										lastTick = 0L;
										switchScreen(12, false, -1);
										goToPage((short) -1, false);
									}
										break;
									default:
										break;
								}
							}
						}
					}
					else if (instance.hasFlag(538968320L))
					{
						int id = menuStep;
						// On page 0, rows from 1 on skip action 1, the link page, so page 0 has
						// one row fewer than pages 39 and 40.
						if (currentPage == 0 && id >= 1)
						{
							id++;
						}
						switch (id)
						{
							// Action 0 opens the mode menu, 1 the link page loader, 2 options, 3
							// the handbook, 4 replays level 0 in mode 4, and 5 asks to quit.
							case 0:
							{
								if (modeUnlocks[0] >= 2)
								{
									if (!Util.storyInProgress)
									{
										goToPage((short) 44, false);
									}
									else
									{
										goToPage((short) 51, false);
									}
								}
								else
								{
									if (!Util.storyInProgress)
									{
										goToPage((short) 1, false);
									}
									else
									{
										goToPage((short) 43, false);
									}
								}
							}
								break;
							case 1:
							{
								loaderKind = 6;
								Util.loadProgress = 0;
								switchScreen(1, true, 5);
								Util.stopMusic();
							}
								break;
							case 2:
							{
								goToPage((short) 34, false);
							}
								break;
							case 3:
							{
								handbookEntry = 0;
								goToPage((short) 2, false);
							}
								break;
							case 4:
							{
								level = 0;
								loaderKind = 1;
								Util.loadProgress = 0;
								gameMode = (byte) 4;
								switchScreen(1, true, 9);
								goToPage((short) -1, false);
							}
								break;
							case 5:
							{
								goToPage((short) 28, false);
							}
								break;
							default:
								break;
						}
					}
					handleInput();
					// The cheat sequences are checked only on the main menu pages here, and on the
					// pause pages during play.
					if (currentPage == 0 || currentPage == 39 || currentPage == 40)
					{
						checkCheatCode(clearCheatKeys[0], clearCheatKeys[1], clearCheatKeys[2], clearCheatKeys[3]);
						checkCheatCode(debugCheatKeys[0], debugCheatKeys[1], debugCheatKeys[2], debugCheatKeys[3]);
					}
				}
				else if (phase == 2)
				{
					// Phase 2 waits one tick. Phase 3 opens the story intro (state 19) for a new
					// mode 2 story and level select (state 6) otherwise.
					phase++;
					lastTick = 0L;
				}
				else if (phase == 3)
				{
					if (!Util.storyInProgress && gameMode == 2)
					{
						switchScreen(19, false, -1);
					}
					else
					{
						switchScreen(6, false, -1);
					}
				}
				else if (phase == 4)
				{
					phase++;
					lastTick = 0L;
				}
			}
				break;
			case 6:
			case 7:
			case 12:
			{
				if (phase == 0)
				{
					curtainActive = false;
					resetPanels(state);
					if ((state == 6 || state == 12) && !Util.isSoundPlaying())
					{
						Util.playSound(0);
					}
					lastTick = 0L;
					phase++;
					paintEnabled = true;
					firstTextLine = 0;
					leftSoftkey = 113;
					if (state == 6)
					{
						rightSoftkey = 8;
						// In mode 2 the cursor returns to the last level if the current one is
						// still open; otherwise it moves to the first level in state 1, and it
						// does not stay on level 0.
						if (gameMode == 2)
						{
							if (lastCursorIndex != 0)
							{
								if (Util.levelStates[cursorIndex] != 0
										&& Util.levelStates[cursorIndex] != 2)
								{
									cursorIndex = lastCursorIndex;
								}
								else
								{
									lastCursorIndex = 0;
								}
							}
							if (lastCursorIndex == 0)
							{
								cursorIndex = 0;
								while (cursorIndex < 8 && Util.levelStates[cursorIndex] != 1)
								{
									cursorIndex++;
								}
							}
							if (cursorIndex == 0)
							{
								cursorIndex = 1;
							}
							// The info text can scroll lineCount * 10 - 5 pixels from 0.
							lineCount = countLines(Util.texts[53 + cursorIndex]);
						}
						else
						{
							buildStatusText();
							lineCount = countLines(Util.texts[14]);
						}
						maxScroll = (lineCount * 10) - 5;
						scrollY = 0;
						scrollDirection = 0;
						return;
					}
					if (state == 12)
					{
						rightSoftkey = 8;
						return;
					}
					// State 7 starts its reveal at phase -1, with the right softkey hidden.
					phase = -1;
					rightSoftkey = -1;
					// airTotal is raised to at least 1 before the stats page is built.
					if (airTotal == 0)
					{
						airTotal++;
					}
					// setStatsPage divides by groundTotal + airTotal, which the raise above keeps
					// from being 0.
					setStatsPage(0);
					return;
				}
				if (phase == 1)
				{
					// text scrolls by key, otherwise drifts on its own
					if (instance.hasGameFlag(MENU_UP_MASK))
					{
						// Up adds 8 pixels of scroll, up to (maxScroll - 7) << 8; down removes 8,
						// down to 59 << 8, and sets the drift downward. With no key held the text
						// drifts 2 pixels a tick.
						if (scrollY < (maxScroll - 7) << 8)
						{
							scrollY += 2048;
							scrollDirection = 0;
						}
					}
					else if (instance.hasGameFlag(MENU_DOWN_MASK))
					{
						if (scrollY > 59 << 8)
						{
							scrollY -= 2048;
							// scrollDirection holds the drift direction: 0 drifts down and 1
							// drifts up. The last key pressed sets which way the text keeps
							// moving.
							scrollDirection = 1;
						}
						else
						{
							scrollDirection = 0;
						}
					}
					else
					{
						if (scrollDirection == 0)
						{
							if (scrollY < (maxScroll - 7) << 8)
							{
								scrollY += 512;
							}
						}
						else
						{
							if (scrollY > 59 << 8)
							{
								scrollY -= 512;
							}
						}
					}
				}
				if (phase == -1)
				{
					// Reveals one stats row per tick until all rows are shown.
					if (visibleLines < lineCount)
					{
						lastTick = 0L;
						visibleLines++;
					}
					if (visibleLines >= lineCount)
					{
						phase = -2;
					}
				}
				else if (phase == -2)
				{
					// Accepting the first table: modes 3 and 4 go to the money table; mode 2 seeds
					// empty best scores for both modes and goes to the money table; modes 0 and 1
					// update their bests and go straight to the last step.
					if (instance.hasFlag(538968320L))
					{
						if (gameMode != 0 && gameMode != 1 && gameMode != 2)
						{
							phase = -3;
							setStatsPage(1);
						}
						else if (gameMode == 2)
						{
							if (bestScores[0][level][0] == 0
									&& bestScores[0][level][1] == 0
									&& bestScores[0][level][2] == 0)
							{
								for (int i = 0; i <= 1; i++)
								{
									bestScores[i][level][0] = statRows[0][1];
									bestScores[i][level][1] = statRows[1][1];
									bestScores[i][level][2] = statRows[4][1];
								}
							}
							phase = -3;
							setStatsPage(1);
						}
						else
						{
							// The first two columns keep the highest value. The third
							// (statRows[4]) keeps the lowest, so a smaller number counts as
							// better there.
							backupState();
							if (statRows[0][1] > bestScores[gameMode][level][0])
							{
								bestScores[gameMode][level][0] = statRows[0][1];
							}
							if (statRows[1][1] > bestScores[gameMode][level][1])
							{
								bestScores[gameMode][level][1] = statRows[1][1];
							}
							if (statRows[4][1] < bestScores[gameMode][level][2])
							{
								bestScores[gameMode][level][2] = statRows[4][1];
							}
							phase = -4;
							// The grid is released after scoring. Any later read of statRows
							// needs setStatsPage to build it again first.
							statRows = (int[][]) null;
						}
					}
				}
				else if (phase == -3)
				{
					if (visibleLines < lineCount)
					{
						lastTick = 0L;
						visibleLines++;
					}
					if (visibleLines >= lineCount)
					{
						phase = -4;
					}
				}
				if (phase == -4)
				{
					// Accepting the last table leaves state 7. After clearing level 8, mode 2
					// records the story win and the ending loads; otherwise level select reloads.
					// Both paths save.
					if (instance.hasFlag(538968320L))
					{
						if (state == 7)
						{
							phase = 0;
							lastTick = 0L;
							if (level == 8 && levelCleared)
							{
								if (gameMode == 2)
								{
									// modeUnlocks[1] = 2 unlocks mode 1's notice, and level 8
									// joins the route order.
									modeUnlocks[1] = 2;
									Util.levelFlags[level] = 1;
									Util.levelStates[level] = 1;
									Util.levelOrder[level] = (byte) level;
									recordScore(playerScore);
								}
								cursorIndex = 1;
								lastCursorIndex = 1;
								level = 1;
								Util.loadProgress = 0;
								loaderKind = 4;
								switchScreen(1, true, 18);
							}
							else
							{
								Util.loadProgress = 0;
								loaderKind = 2;
								switchScreen(1, true, 6);
							}
							Util.saveAll();
							return;
						}
						lastTick = 0L;
						phase = -2;
						infoTargetX = infoHiddenX;
						return;
					}
					break;
				}
				if (phase == 1)
				{
					if (state == 12)
					{
						handleInput();
						cursorIndex = 0;
					}
					else if (gameMode != 2)
					{
						byte[] selectableFlags =
						{ 1, 1, 1, 1, 1, 1, 1, 1, 1 };
						// Outside mode 2, left and right cycle through levels 1 to 8, skipping any
						// whose flag is not 1, so at least one of flags 1 to 8 must be 1. Mode 0
						// uses Util.levelFlags, and the other modes allow every level.
						if (gameMode == 0)
						{
							selectableFlags = Util.levelFlags;
						}
						if (instance.hasFlag(MENU_LEFT_MASK))
						{
							do
							{
								cursorIndex -= 1;
								if (cursorIndex == 0 || cursorIndex == -1)
								{
									cursorIndex = (byte) 8;
								}
							} while (selectableFlags[cursorIndex] != 1);
							firstTextLine = 0;
							buildStatusText();
							lineCount = countLines(Util.texts[14]);
							maxScroll = (lineCount * 10) - 5;
							scrollY = 0;
							scrollDirection = 0;
						}
						if (instance.hasFlag(MENU_RIGHT_MASK))
						{
							do
							{
								cursorIndex += 1;
								if (cursorIndex == 9)
								{
									cursorIndex = (byte) 1;
								}
							} while (selectableFlags[cursorIndex] != 1);
							firstTextLine = 0;
							buildStatusText();
							lineCount = countLines(Util.texts[14]);
							maxScroll = (lineCount * 10) - 5;
							scrollY = 0;
							scrollDirection = 0;
						}
					}
					// State 6 accepts on the 536871168 mask and the other states on 538968320.
					if (instance.hasFlag((state != 6) ? 538968320L : 536871168L))
					{
						lastTick = 0L;
						phase++;
						goToPage((short) -1, false);
						routeTargetX = routeHiddenX;
						infoTargetX = infoHiddenX;
					}
					else if (instance.hasFlag(1073741824L))
					{
						// Back closes the panels and returns to the mode menu through phase 3.
						lastTick = 0L;
						phase = 3;
						goToPage((short) -1, true);
						routeTargetX = routeHiddenX;
						infoTargetX = infoHiddenX;
					}
				}
				else if (phase == 2)
				{
					level = cursorIndex;
					lastCursorIndex = cursorIndex;
					// Levels above 1 open the pre-level menu outside modes 0 and 1, and load
					// directly in modes 0 and 1. Levels 0 and 1 close the panels and go through
					// phases 4 and 5 first.
					if (level > 1)
					{
						if (gameMode != 1 && gameMode != 0)
						{
							switchScreen(17, false, -1);
						}
						else
						{
							goToPage((short) -1, false);
							loaderKind = 1;
							Util.loadProgress = 0;
							switchScreen(1, true, 9);
						}
					}
					else
					{
						goToPage((short) -1, false);
						phase = 4;
						lastTick = 0L;
					}
				}
				else if (phase == 3)
				{
					Util.loadProgress = 0;
					loaderKind = 2;
					switchScreen(5, false, -1);
					phase = 1;
					if (modeUnlocks[0] >= 2)
					{
						if (!Util.storyInProgress)
						{
							goToPage((short) 44, true);
						}
						else
						{
							goToPage((short) 51, true);
						}
					}
					else
					{
						if (!Util.storyInProgress)
						{
							goToPage((short) 1, true);
						}
						else
						{
							goToPage((short) 43, true);
						}
					}
					paintEnabled = true;
				}
				else if (phase == -5)
				{
					Util.loadProgress = 0;
					loaderKind = 2;
					switchScreen(1, true, 6);
				}
				else if (phase == 4)
				{
					curtainPos = 0;
					curtainTarget = 22;
					phase++;
					lastTick = 0L;
				}
				else if (phase == 5)
				{
					loaderKind = 1;
					Util.loadProgress = 0;
					switchScreen(1, true, 9);
				}
			}
				break;
			case 8:
			{
				if (phase == 0)
				{
					shownCash = cash;
					lastTick = 0L;
					phase++;
					paintEnabled = true;
					selectedUpgrade = (byte) -1;
					resetPanels(state);
					setPage((short) 12);
					moveSelection(true);
				}
				else if (phase == 1)
				{
					// Left and right move between items only on pages whose page definition type
					// is 3. itemTickerX restarts the item text scroll at 45056 (176 << 8).
					if (instance.hasFlag(MENU_LEFT_MASK) && pageDefs[currentPage][1] == 3)
					{
						blinkOneOn = true;
						itemTickerX = 45056;
						moveSelection(false);
					}
					else if (instance.hasFlag(MENU_RIGHT_MASK) && pageDefs[currentPage][1] == 3)
					{
						blinkTwoOn = true;
						itemTickerX = 45056;
						moveSelection(true);
					}
					if (instance.hasFlag(538968320L))
					{
						if (currentPage == 26)
						{
							phase = 3;
							lastTick = 0L;
							goToPage((short) -1, false);
							comboTimer = colorShadow;
						}
						else if (currentPage == 12 && selectedUpgrade != -1)
						{
							if (cash >= shopPrices[selectedUpgrade])
							{
								phase++;
								setPage((short) 29);
							}
							else
							{
								phase = 2;
								setPage((short) 30);
							}
						}
					}
					else if (instance.hasFlag(1073741824L))
					{
						switchScreen(17, false, -1);
						restoreCursor = true;
						comboTimer = colorShadow;
					}
				}
				else if (phase == 2)
				{
					handleInput();
					if (instance.hasFlag(538968320L) && leftSoftkey != -1)
					{
						if (currentPage == 29)
						{
							highlightIndex = selectedUpgrade;
							if (highlightIndex != -1)
							{
								// The price is taken off and savedCash is kept equal to the new
								// total before the layout is applied.
								cash -= shopPrices[highlightIndex];
								savedCash = cash;
								applyUpgrade(highlightIndex);
								phase = 1;
								setPage((short) 12);
								moveSelection(true);
							}
						}
						else if (currentPage == 30)
						{
							phase = 1;
							setPage((short) 12);
						}
					}
					if (instance.hasFlag(1073741824L) && rightSoftkey != -1)
					{
						if (currentPage != 29 && currentPage != 30)
						{
							phase = 1;
							goToPage((short) 26, true);
						}
						else
						{
							phase = 1;
							setPage((short) 12);
						}
					}
				}
				else if (phase == 3)
				{
					phase++;
					lastTick = 0L;
				}
				else if (phase == 4)
				{
					phase = 6;
					lastTick = 0L;
					curtainPos = 0;
					curtainTarget = 22;
					curtainActive = true;
					levelCleared = false;
				}
				else if (phase == 5)
				{
					switchScreen(6, false, -1);
				}
				else if (phase == 6)
				{
					loaderKind = 1;
					Util.loadProgress = 0;
					switchScreen(1, true, 9);
				}
				// count the shown amount down toward the real one, one digit place per tick
				if (cash != shownCash)
				{
					highlightIndex = shownCash - cash;
					if (highlightIndex >= 100000)
					{
						shownCash -= 100000;
					}
					else if (highlightIndex >= 10000)
					{
						shownCash -= 10000;
					}
					else if (highlightIndex >= 1000)
					{
						shownCash -= 1000;
					}
					else if (highlightIndex >= 100)
					{
						shownCash -= 100;
					}
					else if (highlightIndex >= 10)
					{
						shownCash -= 10;
					}
					else if (highlightIndex >= 1)
					{
						shownCash -= 1;
					}
				}
			}
				break;
			case 9:
			case 10:
			{
				if (phase == 0)
				{
					resetPanels(state);
					leftSoftkey = -1;
					rightSoftkey = -1;
					phase++;
				}
				else if (phase == 1)
				{
					if (paused)
					{
						return;
					}
					if (level != 6 || !bossReady)
					{
						mapScrollY += currentScroll;
					}
					// In the tutorial, the view cannot move past a point 600 scroll units (600 * scrollUnit)
					// short of levelStartY.
					if (level == 0 && !lessonMode
							&& mapScrollY <= levelStartY - (600 * scrollUnit))
					{
						mapScrollY = levelStartY - (600 * scrollUnit);
					}
					// Scroll speed moves toward targetScroll by 128 per tick instead of jumping to
					// it.
					if (currentScroll < targetScroll)
					{
						currentScroll += 128;
					}
					else if (currentScroll > targetScroll)
					{
						currentScroll -= 128;
					}
					updateScene(state);
					updateEvents();
					Actor.updateAll();
					updateBullets();
					updateEffects();
					// Menus open only when no curtain is running and bannerId is neither 0 nor 2.
					if (level == 0 && instance.hasFlag(536870912L)
							&& state != 10 && !curtainActive && bannerId != 0
							&& bannerId != 2)
					{
						openPausePage(lessonMode ? (byte) 33 : (byte) 50);
					}
					if (instance.hasFlag(1073741824L) && state != 10
							&& !curtainActive && bannerId != 0 && bannerId != 2)
					{
						if (gameMode != 0 && gameMode != 1)
						{
							if (gameMode == 3 || gameMode == 2)
							{
								openPausePage(lessonMode ? (byte) 46 : (byte) 9);
							}
						}
						else
						{
							openPausePage((byte) 49);
						}
					}
				}
				else if (phase == 2)
				{
					if (currentPage != 9 && currentPage != 46 && currentPage != 49)
					{
						if (currentPage == 45)
						{
							if (instance.hasFlag(538968320L))
							{
								phase++;
								lastTick = 0L;
								goToPage((short) -1, false);
							}
							else if (instance.hasFlag(1073741824L))
							{
								if (gameMode != 0 && gameMode != 1)
								{
									if (gameMode == 3 || gameMode == 2)
									{
										goToPage(lessonMode ? (short) 46 : (short) 9, true);
									}
								}
								else
								{
									goToPage((short) 49, true);
								}
							}
						}
						else if ((currentPage == 33 || currentPage == 50)
								&& instance.hasFlag(538968320L))
						{
							phase++;
							lastTick = 0L;
							quitConfirmed = true;
							goToPage((short) -1, false);
						}
						else if ((currentPage == 33 || currentPage == 50)
								&& instance.hasFlag(1073741824L))
						{
							phase++;
							lastTick = 0L;
							quitConfirmed = false;
							goToPage((short) -1, true);
						}
						else if (currentPage == 36)
						{
							handleMenuInput();
						}
						else if (currentPage == 37)
						{
							if (scrollY > 0)
							{
								scrollY -= 2048;
							}
						}
						else if (currentPage == 48)
						{
							if (instance.hasFlag(538968320L))
							{
								if (cash >= 20000)
								{
									cash -= 20000;
									savedCash = cash;
									goToPage((short) -1, false);
									paused = false;
									phase = 1;
									bossReady = false;
									finisherWindow = false;
									doorOpen = false;
									blockActions = false;
									bossScriptStep = 0;
									exitPending = true;
									showBanner((short) 1, 0);
								}
								else
								{
									setPage((short) 30);
								}
							}
							else if (instance.hasFlag(1073741824L))
							{
								goToPage((short) 9, true);
							}
						}
						else if (currentPage == 30 && instance.hasFlag(538968320L))
						{
							goToPage(lessonMode ? (short) 46 : (short) 9, true);
						}
					}
					else
					{
						if (instance.hasFlag(538968320L))
						{
							byte id = menuStep;
							if (currentPage == 49)
							{
								if (menuStep == 2)
								{
									id = 3;
								}
							}
							else if (currentPage == 46 && menuStep == 2)
							{
								id = 3;
							}
							switch (id)
							{
								case 0:
								{
									phase++;
									lastTick = savedTick;
									goToPage((short) -1, false);
									resumeSound = -1;
								}
									break;
								case 1:
								{
									goToPage((short) 36, false);
								}
									break;
								case 2:
								{
									if (!blocked
											&& !exitPending
											&& player.state != 5
											&& player.state != 8
											&& player.state != 9)
									{
										goToPage((short) 48, true);
										captionTickerX = 45056;
									}
								}
									break;
								case 3:
								{
									goToPage(currentPage == 46 ? (short) 33 : (short) 45, false);
								}
									break;
								default:
									break;
							}
						}
						checkCheatCode(clearCheatKeys[0], clearCheatKeys[1], clearCheatKeys[2], clearCheatKeys[3]);
						checkCheatCode(debugCheatKeys[0], debugCheatKeys[1], debugCheatKeys[2], debugCheatKeys[3]);
					}
					handleInput();
				}
				else if (phase == 3)
				{
					if (captionX == captionTargetX)
					{
						// This reads as previousPage == 45, or a quit page confirmed with
						// quitConfirmed. The && binds tighter than the ||.
						if (previousPage == 45 || (currentPage == 33 || currentPage == 50) && quitConfirmed)
						{
							if (!curtainActive)
							{
								// lastTick starts at 500 here and the curtain closes from 0 toward
								// 22. The level is left only once curtainPos reaches
								// curtainTarget.
								lastTick = 500L;
								curtainActive = true;
								paused = false;
								curtainTarget = 0;
								curtainPos = 22;
								return;
							}
							if (curtainPos == curtainTarget)
							{
								loaderKind = 2;
								Util.loadProgress = 0;
								lastTick = 0L;
								if ((currentPage == 33 || currentPage == 50) && quitConfirmed)
								{
									if (lessonMode)
									{
										switchScreen(1, true, 12);
									}
									else
									{
										Util.saveAll();
										switchScreen(1, true, 5);
										goToPage((short) 0, false);
									}
									goToPage((short) -1, true);
								}
								else
								{
									loaderKind = 2;
									Util.loadProgress = 0;
									leaveMode();
									if (level == 0)
									{
										if (lessonMode)
										{
											switchScreen(1, true, 12);
											goToPage((short) -1, true);
										}
										else
										{
											switchScreen(1, true, 5);
											goToPage((short) 0, false);
										}
									}
									else
									{
										switchScreen(1, true, 5);
										goToPage((short) 0, false);
									}
								}
								clearTowPlane();
							}
							return;
						}
						if (resumeSound == 6)
						{
							Util.playSound(resumeSound);
							resumeSound = -1;
						}
						phase = 1;
						paused = false;
					}
				}
				else if (phase == 4)
				{
					leftSoftkey = 113;
					if (instance.hasFlag(538968320L))
					{
						goToPage((short) -1, false);
						phase++;
						lastTick = 0L;
						boardTargetX = boardHiddenX;
						leftSoftkey = -1;
						// Only pageTextId values 74 and 75 switch state through endLevel here.
						if (pageTextId == 74 || pageTextId == 75)
						{
							paused = false;
							endLevel((byte) 1);
						}
					}
					else
					{
						handleInput();
					}
				}
				else if (phase == 5 && boardCurrentX >= boardHiddenX - 5)
				{
					phase = 1;
					paused = false;
				}
				if (state == 10)
				{
					if (phase == 6)
					{
						if (instance.hasFlag(538968320L))
						{
							if (currentPage == 47)
							{
								endingType = 4;
							}
							else if (currentPage == 52)
							{
								endingType = 5;
							}
							else
							{
								endingType = 2;
							}
							curtainActive = true;
							curtainTarget = 0;
							phase = 7;
							lastTick = 4000L;
							curtainPos = 22;
							paused = false;
							bannerTimer = 0;
							slideLeftX = -10;
							bannerShowing = false;
							slideRightX = 128;
							goToPage((short) -1, false);
							return;
						}
						if (instance.hasFlag(1073741824L))
						{
							endingType = 3;
							showBanner((short) 2, 0);
							Util.playSound(7);
							phase = 1;
							lastTick = 0L;
							paused = false;
							goToPage((short) -1, false);
							return;
						}
					}
					else if (!paused)
					{
						if (exitPending)
						{
							if (lastTick > 2000L && !curtainActive)
							{
								curtainActive = true;
								curtainTarget = 0;
								curtainPos = 22;
							}
							else if (lastTick > 2500L && curtainPos == curtainTarget)
							{
								curtainActive = false;
								blocked = true;
								switchScreen(9, false, -1);
								for (int index = 1; index < 22; index++)
								{
									if (Actor.actors[index].inUse)
									{
										Actor.actors[index].inUse = false;
									}
								}
								launchTowPlane();
								phase = 1;
								lastTick = 0L;
								player.state = -1;
								player.setFrameRange((short) 0, (short) 0, (short) 0, (byte) 1,
										(byte) 2, 12);
								player.posX = 360448;
								player.posY = 1097728;
								player.velY = player.targetVelY = -8192;
								player.velX = player.targetVelX = 0;
								entryBrakeFrames = 50;
							}
							paintEnabled = true;
							return;
						}
						// The curtain closes after 3 s. When the level was cleared with sound on, it
						// waits 5.5 s instead and until the sound has finished.
						if (!curtainActive
								&& (Util.soundEnabled && levelCleared && lastTick > 5500L && !Util.isSoundPlaying()
										|| !Util.soundEnabled && levelCleared && lastTick > 3000L
										|| !levelCleared && lastTick > 3000L))
						{
							curtainActive = true;
							curtainTarget = 0;
							curtainPos = 22;
							if (level == 0 && !lessonMode)
							{
								flyToX = player.posX;
								flyStepX = 0;
								flyStepY = 8192;
								flyToY = 389120;
							}
						}
						if ((!levelCleared && lastTick > 3500L
								|| Util.soundEnabled && levelCleared && lastTick > 5500L && !Util.isSoundPlaying()
								|| !Util.soundEnabled && levelCleared && lastTick > 3500L)
								&& curtainPos == curtainTarget)
						{
							attackStep = 0;
							if (levelCleared)
							{
								if (gameMode != 0 && gameMode != 1)
								{
									backupState();
								}
								// groundKills is capped at groundTotal before the game moves on.
								if (groundKills > groundTotal)
								{
									groundKills = groundTotal;
								}
								if (level != 8 && level != 0 && gameMode == 2)
								{
									Util.levelStates[level] = 2;
									if (Util.levelFlags[level] == 0)
									{
										Util.levelFlags[level] = 1;
									}
									// append the level to the first free slot of the order list
									int index = 1;
									while (Util.levelOrder[index++] != -1)
									{
									}
									Util.levelOrder[index - 1] = (byte) level;

									// Clearing a level changes every level listed in its
									// levelUnlocks entry from state 0 to state 1. Level 8 has an
									// empty entry.
									if (levelUnlocks[level].length != 0)
									{
										for (int idx = 0; idx < levelUnlocks[level].length; idx++)
										{
											highlightIndex = levelUnlocks[level][idx];
											if (Util.levelStates[highlightIndex] == 0)
											{
												Util.levelStates[highlightIndex] = (byte) 1;
											}
										}
									}
									highlightIndex = 0;
									for (int idx = 1; idx < Util.levelStates.length - 1; idx++)
									{
										if (Util.levelStates[idx] != 2)
										{
											highlightIndex = 1;
										}
									}
									if (highlightIndex == 0)
									{
										Util.levelStates[Util.levelStates.length - 1] = (byte) 1;
									}
									Util.saveAll();
								}
								if (lessonMode)
								{
									loaderKind = 2;
									Util.loadProgress = 0;
									switchScreen(1, true, 12);
									goToPage((short) -1, true);
								}
								else if (level == 0 && !lessonMode)
								{
									loaderKind = 2;
									Util.loadProgress = 0;
									switchScreen(1, true, 5);
									goToPage((short) -1, false);
								}
								else
								{
									Util.loadProgress = 0;
									loaderKind = 5;
									switchScreen(1, true, 7);
								}
								if (gameMode == 2 && level == 4)
								{
									if (modeUnlocks[0] == 0)
									{
										modeUnlocks[0] = (byte) 2;
									}
									if (modeUnlocks[1] == 0)
									{
										modeUnlocks[1] = (byte) 1;
									}
								}
							}
							else
							{
								if (endingType == 2 || endingType == 4 || endingType == 5)
								{
									switchScreen(9, false, -1);
									mapScrollY = (mapRows - 4) * 24 - 220 << 12;
									baseX = mapWidth * 24 - 176 >> 1 << 12;
									eventIndex = 0;
									bossReady = false;
									finisherWindow = false;
									doorOpen = false;
									blockActions = false;
									bossScriptStep = 0;
									edgeBarHeight = 0;
									scrollJumped = false;
									mapGraphics.setClip(0, 0, 216, 264);
									mapGraphics.clipRect(0, 0, 216, 264);
									initMapView(mapScrollY >> 12);
									Actor.initPool();
									allocEffects();
									allocBullets();
									clearTowPlane();
									resetLevel(false);
									resetForMode();
									phase = 0;
									lastTick = 0L;
									curtainActive = false;
									paintEnabled = true;
									return;
								}
								restoreState();
								loaderKind = 2;
								Util.loadProgress = 0;
								if (gameMode == 2)
								{
									switchScreen(1, true, 5);
								}
								else
								{
									// A lesson goes back to its list and the demo to the menu, as
									// when they are cleared: state 6 has no best scores for them.
									switchScreen(1, true, lessonMode ? 12 : level == 0 ? 5 : 6);
								}
							}
							lastTick = 0L;
							return;
						}
					}
				}
				paintEnabled = true;
			}
				break;
			case 17:
			{
				if (phase == 0)
				{
					setPage((short) 42);
					phase++;
					paintEnabled = true;
				}
				else if (phase == 1)
				{
					if (instance.hasFlag(538968320L))
					{
						switch (menuStep)
						{
							case 0:
							{
								goToPage((short) -1, false);
								loaderKind = 1;
								Util.loadProgress = 0;
								switchScreen(1, true, 9);
							}
								break;
							case 1:
							{
								if (!canAffordNext())
								{
									goToPage((short) -1, false);
									setPage((short) 30);
									phase = 2;
								}
								else
								{
									goToPage((short) -1, false);
									switchScreen(8, false, -1);
								}
							}
								break;
							default:
								break;
						}
					}
					else if (instance.hasFlag(1073741824L))
					{
						switchScreen(6, false, -1);
					}
					handleInput();
				}
				else if (phase == 2 && instance.hasFlag(538968320L))
				{
					phase = 0;
					restoreCursor = true;
				}
			}
				break;
			case 18:
			{
				if (phase == 0)
				{
					lastTick = 0L;
					phase++;
					animStep = 0;
					shownLeftSoftkey = -1;
					shownRightSoftkey = -1;
					leftSoftkey = -1;
					rightSoftkey = -1;
					animPhase = -1;
				}
				else if (phase == 1)
				{
					animPhase = 0;
					int length = ((short[]) Sprites.sprites[70].elementAt(1)).length;
					if (animStep < length)
					{
						if (lastTick % 3L == 0L)
						{
							animStep++;
						}
					}
					else
					{
						phase++;
						animStep = 0;
						lineCount = countLines(Util.texts[68]);
						maxScroll = (lineCount * 10) - 5;
						scrollY = 0;
						scrollDirection = 0;
					}
				}
				else if (phase == 2)
				{
					animPhase = 1;
					if (scrollY < (maxScroll + 220 - 10) << 8)
					{
						scrollY += 1024;
					}
					else
					{
						phase++;
						showBanner((short) 7, 0);
					}
				}
				else if (phase == 3)
				{
					animPhase = 2;
					// This waits until the menu state started by showBanner(7) clears bannerShowing.
					if (!bannerShowing)
					{
						phase++;
						lineCount = countLines(Util.texts[44]);
						maxScroll = (lineCount * 10) - 5;
						scrollY = 0;
						scrollDirection = 0;
					}
				}
				else if (phase == 4)
				{
					animPhase = 3;
					if (scrollY < (maxScroll + 220 - 10) << 8)
					{
						scrollY += 1024;
					}
					else
					{
						phase++;
						lastTick = 0L;
					}
				}
				else if (phase == 5)
				{
					animPhase = 4;
					if (lastTick > 1000L)
					{
						phase++;
						showBanner((short) 8, 0);
					}
				}
				else if (phase == 6)
				{
					animPhase = 5;
					if (instance.hasAnyFlag())
					{
						bannerTimer = 0;
						slideLeftX = -10;
						bannerShowing = false;
						slideRightX = 128;
						phase = 0;
						lastTick = 0L;
						Util.loadProgress = 0;
						loaderKind = (byte) 2;
						// Finishing the ending at difficulty 2 turns storyInProgress back off.
						if (gameMode == 2)
						{
							Util.storyInProgress = false;
							Util.saveAll();
						}
						switchScreen(1, true, 5);
						goToPage((short) 0, false);
					}
				}
				paintEnabled = true;
			}
				break;
			case 19:
			{
				if (phase == 0)
				{
					Util.resetProgress();
					Util.storyInProgress = true;
					Util.saveAll();
					leftSoftkey = 113;
					lastTick = 0L;
					phase++;
					paintEnabled = true;
				}
				else if (phase == 1)
				{
					lineCount = countLines(Util.texts[73]);
					maxScroll = (lineCount * 10) - 5;
					scrollY = 0;
					scrollDirection = 0;
					phase++;
				}
				else if (phase == 2)
				{
					if (scrollY < (maxScroll + 220 - 10 - 20) << 8)
					{
						scrollY += 1024;
					}
					else
					{
						scrollY = 0;
					}
					if (instance.hasFlag(538968320L))
					{
						switchScreen(6, false, -1);
					}
				}
			}
				break;
			default:
				break;
		}
	}
    
    /**
     * Base stats before upgrades. applyUpgrade raises them from here.
     */
    public static void resetDefaults(){
        savedMissiles = 5;
        maxMissiles = 5;
        savedEscorts = 5;
        maxEscorts = 5;
        savedBombs = 5;
        maxBombs = 5;
        maxPlayerHealth = 100;
        maxEnergy = 100;
        keyRepeat = 1;
        hasLevelData = 1;
        godMode = false;
        pickupSign = 1;
    }
    

    /**
     * Applies upgrade slot upgradeSlot (0-9). An even slot sets the first tier and opens slot upgradeSlot+1. An odd
     * slot sets the top tier and closes itself. upgradeStates must be allocated with at least upgradeSlot+2
     * entries.
     */
    private static void applyUpgrade(int upgradeSlot){
        switch(upgradeSlot){

            case 0:
                savedMissiles = 8;
                maxMissiles = 8;
                upgradeStates[upgradeSlot] = 0;
                upgradeStates[upgradeSlot + 1] = 1;
                break;
            case 1:
                savedMissiles = 10;
                maxMissiles = 10;
                upgradeStates[upgradeSlot] = 0;
                break;
            case 2:
                savedEscorts = 8;
                maxEscorts = 8;
                upgradeStates[upgradeSlot] = 0;
                upgradeStates[upgradeSlot + 1] = 1;
                break;
            case 3:
                savedEscorts = 10;
                maxEscorts = 10;
                upgradeStates[upgradeSlot] = 0;
                break;
            case 4:
                savedBombs = 8;
                maxBombs = 8;
                upgradeStates[upgradeSlot] = 0;
                upgradeStates[upgradeSlot + 1] = 1;
                break;
            case 5:
                savedBombs = 10;
                maxBombs = 10;
                upgradeStates[upgradeSlot] = 0;
                break;
            case 6:
                maxPlayerHealth = 120;
                upgradeStates[upgradeSlot] = 0;
                upgradeStates[upgradeSlot + 1] = 1;
                break;
            case 7:
                maxPlayerHealth = 140;
                upgradeStates[upgradeSlot] = 0;
                break;
            case 8:
                maxEnergy = 120;
                upgradeStates[upgradeSlot] = 0;
                upgradeStates[upgradeSlot + 1] = 1;
                break;
            case 9:
                maxEnergy = 140;
                upgradeStates[upgradeSlot] = 0;
                break;
        }
    }




    /**
     * Order matters. Level, bullet, effect and actor pools are dropped and the actor references
     * cleared before the gc, so Util.freeGameSounds runs with the most memory free. It is then
     * followed by a second gc.
     */
    private static void unloadAssets() {
        freeLevel();
        freeBullets();
        freeEffects();
        Actor.freePool();
        friendlyCraft = null;
        player = null;
        System.gc();
        Util.freeGameSounds();
        System.gc();

    }



    /**
     * Draws one frame for the given screenState onto the 176x220 screen. Nothing is drawn until paintEnabled
     * is set, and a frame where paintNextFrame was false is skipped after it is set back to true.
     */
    private static void paintScene(Graphics canvas, int screenState) {
        if (!paintEnabled) {
            return;
        }
        Background.resetClip(canvas);

        // This consumes the flag, so exactly one frame is dropped each time paintNextFrame is cleared.
        if (!paintNextFrame) {
            paintNextFrame = true;
            return;
        }
        switch (screenState) {
            case 0:
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                if (titleImage != null) {
                    canvas.drawImage(titleImage, 176>>1, 110, 3);
                }
                break;
            case 1:
                drawLoadScreen(canvas);
                break;
            case 2: {
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                canvas.setColor(0xff000000);
                // These center a languageCellWidth x boxHeight box on screen. For example, languageCellWidth 100
                // gives a left edge of (176-100)>>1 = 38. The black fill is one pixel larger on
                // every side to form a border.
                debugHeight = (176 - languageCellWidth) >> 1;
                debugColor = (220 - languageCellHeight) >> 1;
                canvas.fillRect(debugHeight - 1, debugColor - 1, languageCellWidth + 2, languageCellHeight + 2);
               
                int arrowBase = debugHeight - 4;
                int arrowTop = debugColor + (languageCellHeight / 3);
                int arrowHeight = (languageCellHeight / 3);
                int arrowLen = (languageCellHeight / 3);
               
                if (!instance.hasGameFlag(GameScreen.MENU_LEFT_MASK)) {
                    canvas.drawLine(arrowBase, arrowTop, arrowBase, arrowTop + (arrowHeight - 1));
                    canvas.drawLine(arrowBase, arrowTop, arrowBase - arrowLen, debugColor + (languageCellHeight >> 1));
                    canvas.drawLine(arrowBase, arrowTop + (arrowHeight - 1), arrowBase - arrowLen, debugColor + (languageCellHeight >> 1));
                }
                if (!instance.hasGameFlag(GameScreen.MENU_RIGHT_MASK)) {
                    arrowBase = debugHeight + 3 + languageCellWidth;
                    canvas.drawLine(arrowBase, arrowTop, arrowBase, arrowTop + (arrowHeight - 1));
                    canvas.drawLine(arrowBase, arrowTop, arrowBase + arrowLen, debugColor + (languageCellHeight >> 1));
                    canvas.drawLine(arrowBase, arrowTop + (arrowHeight - 1), arrowBase + arrowLen, debugColor + (languageCellHeight >> 1));
                }
                Background.setClip(canvas, debugHeight, debugColor, languageCellWidth, languageCellHeight);
                if (languageStrip != null)
                    canvas.drawImage(languageStrip, debugHeight - (languageCellWidth * Util.languageIndex), debugColor, 20);
                Background.resetClip(canvas);
                drawLabels(canvas, -2, languageFromOptions ? 8 : -1);
                break;
            }
            case 3: {
                canvas.setColor(0);
                canvas.fillRect(0, 0, 176, 220);
                drawFramedBox(canvas, 0, 103, 176, 13);
                Sprites.draw(canvas, Sprites.sprites[0], 176 >> 1, 110, 0, 0, null, 0);
                Background.drawText(canvas, Util.texts[35], (176) >> 1, 105, 2);
                drawLabels(canvas, leftSoftkey, rightSoftkey);
                break;
            }
            case 4: {
                canvas.setColor(0x0fffffff);
                canvas.fillRect(0, 0, 176, 220);
                Background.frameCount++;
                canvas.setColor(0xADCDE2);
                canvas.fillRect(0, 0, 176, 220);
                Sprites.draw(canvas, Sprites.sprites[2], 176 >> 1, 110, 0, -1, null, 0);
                if ((Background.frameCount & 0x0f) > 2) {
                    Background.drawText(canvas, Util.texts[126], 176 >> 1, 220 - 24, 2);
                }
                break;
            }
            case 5:
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                if (currentPage == 41) {
                    canvas.setColor(0x00000000);
                    canvas.fillRect(0, 0, 176, 220);
                    drawLogo(canvas);
                    drawLabels(canvas, leftSoftkey, rightSoftkey);
                    break;
                }
                if ((currentPage == 0 ||
                    currentPage == 39 ||
                    currentPage == 40)) {
                    drawMainMenu(canvas);
                } else {
                    drawEmptyPanel(canvas);
                    drawPanels(canvas, screenState);
                }
                drawLabels(canvas, leftSoftkey, rightSoftkey);
                break;
            case 6:
            case 7:
            case 12:
            case 17:
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                drawEmptyPanel(canvas);
                drawPanels(canvas, screenState);
                drawLabels(canvas, leftSoftkey, rightSoftkey);
                paintCurtain(canvas);
                break;
            case 8:
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                drawEmptyPanel(canvas);
                if (currentPage == 12) {
                    drawItemDetail(canvas);
                } else {
                    drawPanels(canvas, screenState);
                }
                drawLabels(canvas, leftSoftkey, rightSoftkey);
                paintCurtain(canvas);
                break;
            case 9:
            case 10:
                active2 = false;
                try {
                    // baseX and mapScrollY are 12-bit fixed point; the shift gives whole pixels. The
                    // draw order sets the layering: map, effects layer 0, ground actors, effects
                    // layer 1, actors, bullets, effects layer 2, tow plane, overlay, HUD.
                    drawMap(canvas, baseX >> 12, mapScrollY >> 12);
                    drawEffects(canvas, 0);
                    Actor.renderGround(canvas);
                    drawEffects(canvas, 1);
                    Actor.renderAir(canvas);
                    drawBullets(canvas);
                    drawEffects(canvas, 2);
                    drawTowPlane(canvas);
                    Background.resetClip(canvas);
                    drawHud(canvas);
                } catch (Exception e) {
                    System.out.println(" paint throw an exception ");
                }
                if (bombArmed) {
                    drawAimMarker(canvas);
                }
                if (hasTarget){
                    drawTargetMarker(canvas);
                }
                Background.resetClip(canvas);
                paintBanner(canvas);
                paintExitFlight(canvas, screenState);
                paintCurtain(canvas);
                int blinkPhase = (Background.frameCount >> 1) % 32;
                if (blinkPhase > 16) {
                    canvas.setColor(0xff303030);
                }
                // While paused with no curtain, the pause panels replace the banner logic below.
                // On level 0 outside lesson mode, they show only on page 50.
                if (paused && !curtainActive) {
                    if (level != 0 || lessonMode) {
                        drawPanels(canvas, screenState);
                        drawLabels(canvas, leftSoftkey, rightSoftkey);
                    } else {
                        if (currentPage == 50) {
                            drawPanels(canvas, screenState);
                            drawLabels(canvas, leftSoftkey, rightSoftkey);
                        }
                    }
                    break;
                }
                if (screenState != 10 && screenState != 1 && !curtainActive) {
                    if (bannerId != 0 && bannerId != 2) {
                        if (level != 0 || lessonMode) {
                            Util.drawBanner(canvas, 134, 220 - 56, 220 - 10);
                        }
                        if (debugMode && instance.hasGameFlag(8L)) {
                            showBanner((short) 0, 0);
                        }
                        if (level == 0) {
                            Background.drawText(canvas, Util.texts[132], 0, 220 - 10, 0);
                        }
                    }
                }
                break;
            case 18:
                canvas.setColor(0x00000000);
                canvas.fillRect(0, 0, 176, 220);
                drawEnding(canvas);
                drawLabels(canvas, leftSoftkey, rightSoftkey);
                break;
            case 19: {
                canvas.setColor(0x00000000);
                canvas.fillRect(0, 0, 176, 220);
                Sprites.draw(canvas, Sprites.sprites[4], 176 >> 1, 110, 0, -1, null, 0);
                Background.setClip(canvas, 0, 20, 176, 220 - 40);
                Background.drawLines(canvas, Util.texts[73], 86, (220 - 25) - (scrollY >> 8), 0, lineCount,
                    2);
                Background.setClip(canvas, 0, 0, 176, 220);
                drawLabels(canvas, leftSoftkey, rightSoftkey);
                break;
            }
        }
        if (debugMode) {
            canvas.setColor(0xff0000);
            canvas.drawString("E", 2, 2, 0);
        }

    }
    /**
     * Starts a banner slide. A call is ignored while banner 1 is still showing, so that banner
     * cannot be cut short. Banner 0 on level 0 outside lesson mode gets a dwell of 0, so it clears
     * on its first counted frame. All other banners dwell 50 frames unless paintBanner
     * overrides this.
     */
    public static void showBanner(short bannerId, int dwell){

        if(GameScreen.bannerId == 1 && bannerShowing){
            return;
        }

        GameScreen.bannerShowing = true;
        GameScreen.bannerId = bannerId;
        bannerTimer = (short)dwell;

        if(GameScreen.bannerId == 0 && level == 0 &&!lessonMode){
            dwellLimit = 0;
        }
        else{
            dwellLimit =50;
        }
    }

    /**
     * Animates the current banner. It has two phases. First, two sprites slide toward each other:
     * slideLeftX runs -10 to 20 in steps of 6 (6 frames), and slideRightX runs 128 to 98 in steps
     * of 2 (15 frames). Second, the banner sprite is held until bannerTimer passes dwellLimit. The
     * slide does not advance while paused.
     */
    private static void paintBanner(Graphics canvas){

        if(!bannerShowing || paused) return;


        int bannerText = 0;

        // bannerText is a text id into Util.texts. A bannerId not listed leaves it 0.
        if (bannerId == 0)
        {
            bannerText = 105;
            controlsEnabled = false;
        }
        else
        {
            if (bannerId == 4)
            {
                bannerText = 217;
            }
            else
            if (bannerId == 3)
            {
                bannerText = 106;
            }
            else
            if (bannerId == 2)
            {
                bannerText = 78;
            }
            else
            if (bannerId == 1)
            {
                bannerText = 11;
            }
            else
            if (bannerId == 5)
            {
                bannerText = 123;
                // Banners 5 and 8 override the dwell set by showBanner. This must happen on
                // every frame, because showBanner rewrites dwellLimit.
                dwellLimit = 20;
            }
            else
            if(bannerId == 6){
            	bannerText = 125;
            }
            else
            if (bannerId == 7)
            {
                bannerText = 20;
            }
            else
            if (bannerId == 8)
            {
                bannerText = 183;
                dwellLimit = 70;
            }
            else
            if (bannerId == 9)
            {
                bannerText = 184;
            }
        }
        if (bannerShowing && bannerTimer == 0)
        {
            if (slideLeftX == 20)
            {
                if ((Background.frameCount /3) % 3  == 2)
                {
                    bannerTimer++;
                }
                else
                {
                    Background.setTextStyle(55);
                    Background.drawText(canvas, Util.texts[bannerText], (176) >> 1, bannerY, 2);
                    Background.setTextStyle(56);
                }
            }
            else
            {
                slideLeftX += 6;
                if (slideLeftX > 20)
                {
                    slideLeftX = 20;
                }
                // slideRightX keeps stepping down until jumpVelocity reaches 20, and by then it is
                // only at 128-2*6 = 116. It reaches its floor of 98 only if the slide repeats.
                slideRightX -= 2;
                if (slideRightX < 98)
                {
                    slideRightX = 98;
                }
                Sprites.draw(canvas, Sprites.sprites[58], slideLeftX, bannerY + 10, 0, -1, null, 0);
                Sprites.draw(canvas, Sprites.sprites[58], slideRightX, bannerY + 10, 0, -1, null, 0);
            }
        }
        if (bannerTimer > 0)
        {
            bannerTimer++;
            Background.setTextStyle(55);
            Background.drawText(canvas, Util.texts[bannerText], (176) >> 1, bannerY, 2);
            Background.setTextStyle(56);
            
            // Banner 125 ignores the dwell and stays up as long as finisherWindow is true.
            if ((bannerTimer > dwellLimit && bannerText != 125) ||
            		(bannerText == 125 && finisherWindow == false))
            {
            	 if(bannerId == 8){
                 	
                 	return;
                 }
                bannerTimer = 0;
                slideLeftX = -10;
                bannerShowing = false;
                slideRightX = 128;
                if (bannerId == 0)
                {
                    // On levels 4 and 8, a matching modeUnlocks entry branches to a special stage
                    // instead of state 1. Level 2 only advances here in debugMode.
                    if (level == 4 && modeUnlocks[0] == 0)
                    {
                        showTextPage(74);
                        return;
                    }
                    if (level == 8 && modeUnlocks[1] == 1)
                    {
                        showTextPage(75);
                        return;
                    }
                    if (level != 2)
                    {
                        endLevel((byte) 1);
                        return;
                    }
                    if (debugMode)
                    {
                        endLevel((byte) 1);
                        weaponLevel = 8;
                        savedWeaponLevel = 8;
                        return;
                    }
                    
                }
                else
                if (bannerId == 1)
                {
                    endLevel((byte) 2);
                    return;
                }
                else
                if (bannerId == 2 && currentPage != 47 && currentPage != 52)
                {
                    phase = 1;
                    return;
                }
                else     if (bannerId == 4 && isTransparent){
                	Util.playSound(5);
                }
           
            }
        }
    }

    private static int[] movePlayerToward(int dstX, int dstY, int speedX, int speedY)
    {
        int dx = 0;
        int dy = 0;
        int moved[] = { dx, dy };
        if (Math.abs(dstX - player.posX) > 0)
        {
            dx = (dstX - player.posX) / Math.abs(dstX - player.posX) * speedX;
        }
        if (Math.abs(dstY - player.posY) > 0)
        {
            dy = (dstY - player.posY) / Math.abs(dstY - player.posY) * speedY;
        }
        if (Math.abs(dstX - player.posX) >= Math.abs(dx))
        {
            player.posX += dx;
        }
        else
        {
            player.posX = dstX;
        }
        if (Math.abs(dstY - player.posY) >= Math.abs(dy))
        {
            player.posY += dy;
        }
        else
        {
            player.posY = dstY;
        }
        moved[0] = dx;
        moved[1] = dy;
        return moved;
    }

    /**
     * Only runs in phase 10 when not paused, and not while the player is in state 6 or 9. Each
     * frame it moves the player toward (flyToX, flyToY) and switches states when it arrives.
     */
    private static void paintExitFlight(Graphics canvas, int flightState){
        if(flightState == 10 && !paused){
            if( player.state == 6 ||player.state == 9){
                return;
            }
            if(bannerId == 0||bannerId == 2){
                int resultText;
                if(bannerId == 0){
                    resultText = 105;
                }
                else{
                    resultText = 78;
                }
                if ((Background.frameCount & 0x0f) > 2)
                {
                    Background.setTextStyle(55);
                    Background.drawText(canvas, Util.texts[resultText], (176) >> 1, 110, 2);
                    Background.setTextStyle(56);
                }
            }
            int moved[] = movePlayerToward(flyToX, flyToY, flyStepX, flyStepY);
            
            // This triggers once, guarded by flyRetargeted. It retargets to x 401408 at the current y with
            // no vertical speed, so the player only moves sideways afterwards.
            if (bannerId == 0 && (level != 0 || lessonMode) && (moved[0] == 0 || Math.abs(flyToY - player.posY) <= Math.abs(moved[1])) && flyRetargeted == false)
            {
            	
                flyRetargeted = true;
                flyStepX = 9472;
                flyToX = 401408;
                flyStepY = 0;
                flyToY = player.posY;
                player.state = 3;
                player.setFrameRange((short)6, (short)6, (short)13, (byte)1, (byte)4, 4);
                
            }
            // Each axis's arrival is judged against its own step just returned, so a step of 0 on
            // an axis counts as arrived only when exactly on target.
            if (Math.abs(player.posY - flyToY) <= Math.abs(moved[1]) && Math.abs(player.posX - flyToX) <= Math.abs(moved[0]))
            {
                if (bannerId == 0 && flyRetargeted == true && (level != 0 || lessonMode))
                {
                    player.state = 0;
                    player.setFrameRange((short)0,(short)0,(short)0, (byte)1, (byte)2, 12);
                    player.velY = -12288;
                    player.targetVelY = -20480;
                    player.accelY = -1280;
                }
                else  if (bannerId == 1 || (level == 0 && !lessonMode))
                {
                	flyRetargeted = true;
                    player.state = 10;
                    player.setFrameRange((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 2, 12);
                    player.velX = 0;
                    player.targetVelX = 0;
                    player.accelX = 0;
                    player.velY = -12288;
                    if (level == 0 && !lessonMode)
                    {
                        player.targetVelY = -17664;
                        player.accelY = -4096;
                    }
                    else
                    {
                        player.targetVelY = -16384;
                        player.accelY = -5376;
                    }
                }
            }
        
        }
        
    }

    /**
     * Curtain wipe over 22-px columns. When opening toward curtainTarget, curtainPos grows by 3
     * per frame and curtainActive is cleared on arrival. When closing, it shrinks by 3 down to 0,
     * and the wipe stays drawn at 0. Paused frames redraw without moving.
     */
    private static void paintCurtain(Graphics canvas) {
        if (!curtainActive) {
            return;
        }
        active2 = true;

        Background.resetClip(canvas);
        int sectionWidth = 22;
        int screenWidth = 176;
        canvas.setColor(0xffffffff);
        if (curtainPos < curtainTarget) {
            if (!paused) {
                curtainPos += 3;
            }
            if (curtainPos >= curtainTarget) {
                curtainPos = curtainTarget;
            }
            for (int x = 0; x < screenWidth; x += sectionWidth) {
                canvas.fillRect(x, 0, curtainTarget - curtainPos, 220);
            }
            if (curtainPos == curtainTarget) {
                curtainActive = false;
            }
            canvas.setColor(0xff303030);
            return;
        }

        if (curtainPos > curtainTarget || curtainPos == 0) {
            if (curtainPos > 0 && !paused) {
                curtainPos -= 3;
                if (curtainPos <= 0) {
                    curtainPos = 0;
                }
            }
            for (int x = 0; x < screenWidth; x += sectionWidth) {
                canvas.fillRect(x, 0, sectionWidth - curtainPos, 220);
            }
        }
    }

    /**
     * Draws the route map. routeNodes holds (x, y) pairs as percentages of the map sprite size, for
     * node n at [2n] and [2n+1]. With a width of 176, node 1 (24, 40) lands 24*176/100 = 42 px
     * right of routeX. The y value is offset 23 px down.
     */
    private static void paintRoute(Graphics canvas, int routeState){

        if(routeState == 6){
            highlightIndex =  cursorIndex;
        }
        else{
            highlightIndex =  level;
        }
        // Default: every node is reachable. On easy or hard, the Util route tables replace it. It
        // needs at least routeNodes.length/2 = 9 entries.
        byte passable[]= new byte[]{1, 1,1,1,1,1,1,1,1};

        if(gameMode == 0){
            passable = Util.levelFlags;
        }
        if(gameMode == 2){
            passable = Util.levelStates;
        }
        if(routeState == 12){
            highlightIndex = 0;
        }
        Background.resetClip(canvas);
        int marginX = routeX;
        canvas.setColor(0xff808080);

        short mapSize[] = Sprites.measureSprite(Sprites.sprites[3], 88, 110, 0, 0);

        debugHeight  = marginX + (routeNodes[2] * mapSize[0]) / 100;
        debugColor = 23 + (routeNodes[3] * mapSize[1]) / 100;
        // The path starts at node 1. Util.levelOrder lists visited nodes from index 1, a 0 entry
        // is skipped, and -1 ends the list. A final segment then joins the last node to the
        // highlighted one.
        for (int i = 1; i < Util.levelOrder.length; i++)
        {
            if (Util.levelOrder[i] == -1)
            {
                break;
            }
            if (Util.levelOrder[i] != 0)
            {

                lineEndX = marginX + (routeNodes[Util.levelOrder[i] << 1] * mapSize[0]) / 100;
                lineEndY = 23 + (routeNodes[ (Util.levelOrder[i] << 1) + 1] * mapSize[1]) / 100;
                canvas.drawLine(debugHeight,debugColor, lineEndX, lineEndY);
                debugHeight = lineEndX;
                debugColor =   lineEndY;
            }
        }
        lineEndX = marginX + (routeNodes[highlightIndex << 1] * mapSize[0]) / 100;
        lineEndY = 23 + (routeNodes[ (highlightIndex << 1) + 1] * mapSize[1]) / 100;
        canvas.drawLine(debugHeight,debugColor, lineEndX, lineEndY);
        for (int i = 2; i < routeNodes.length; i += 2)
        {
            // the highlighted node blinks
            if ((i >> 1) == highlightIndex && (Background.frameCount & 0x0f) <= 2)
            {

                continue;
            }
            debugHeight  = marginX + (routeNodes[i] * mapSize[0]) / 100;
            debugColor = 23 + (routeNodes[i + 1] * mapSize[1]) / 100;
            if (passable[ i >> 1] == 2)
            {
                canvas.setColor(65280);
            }
            else
            if (passable[i >> 1] == 1)
            {
                canvas.setColor(0xff0000);
            }
            if (passable[i >> 1] == 2 || ((routeState == 6 || routeState == 12) &&  passable[i >> 1] == 1))
            {
                canvas.fillRect(  debugHeight,  debugColor, 2, 2);
                canvas.setColor(0);
                canvas.drawRect(debugHeight - 1, debugColor - 1, 2 + 1, 2 + 1);
            }
        }
        int openNodeCount = 0;
        for (int i = 1; i < passable.length; i++)
        {
            if (passable[i] == 1)
            {
                openNodeCount++;
            }
        }
        if (gameMode != 2 && openNodeCount > 1 && (Background.frameCount & 0x0f) > 2 && routeState == 6)
        {
            int arrow = 84 + ((Background.frameCount / 9) % 3 + 1);
            Sprites.draw(canvas, Sprites.sprites[48], 88 - arrow, 63, 0, 0, null, 0);
            Sprites.draw(canvas, Sprites.sprites[48], 88 + arrow, 63, 0, 1, null, 0);
        }
    }

    /**
     * Maps a lesson textStep and lesson number to a text id; unknown pairs give 0. Some choices also reset
     * lessonPlanesLeave, or set missileCount to 5, as a side effect of being picked.
     */
    private static int lessonTextId(int textStep, int lessonNo)
    {
        int value = 0;
        switch(textStep){
            case 0:
                if (lessonNo == 0){
                    value = 190;
                }else if (lessonNo == 1){
                    value = 200;
                    lessonPlanesLeave = false;
                }else if(lessonNo == 2){
                    value = 205;
                }else if(lessonNo == 3){
                    value = 209;
                }
                else if(lessonNo == 4){
                    value = 211;
                }
                else if (lessonNo == 5){

                    value = 210;
                }
                break;
            case 1:
                if (lessonNo == 0 ){
                    value = 196;
                }
                else if (lessonNo == 1){
                    value= 201;
                    lessonPlanesLeave = false;
                    missileCount = 5;
                }
                break;
            case 2:
                if(lessonNo == 0){

                    value = 198;
                }
                else if(lessonNo ==1){

                    value = 202;
                }else if(lessonNo == 2){
                        value = 207;
                }
                break;
            case 3:
                if(lessonNo == 0){
                    value = 195;
                }
                break;
        }

        return value;
    }

	// Returns true when the move that lesson check checkId asks for has not been made.
	private static boolean lessonCheckFailed(int checkId, int lessonId)
	{
		boolean denied = false;
		// Text shown when a check fails; check 1 switches it to 188 in Lock-on missile mode.
		int textIndex = 187;
		int consumed = 0;
		switch (checkId)
		{
			case 1:
				if (lessonId == 0)
				{
					if (lessonMoves[1] && lessonMoves[0] && lessonMoves[2] && lessonMoves[3])
					{
						lessonMoves[1] = false;
						lessonMoves[0] = false;
						lessonMoves[2] = false;
						lessonMoves[3] = false;
						break;
					}
					denied = true;
					break;
				}
				if (lessonIndex == 1)
				{
					if (passNextCheck)
					{
						passNextCheck = false;
						break;
					}
					// The combo count and flag 9 are reset whether or not the check passes,
					// so each attempt uses up the combo.
					if (comboCount < 1 || !lessonMoves[9])
					{
						denied = true;
						hasTarget = false;
						lessonPlanesLeave = true;
						if (!Util.directMissiles)
						{
							textIndex = 188;
						}
						missileCount = 5;
					}
					comboCount = 0;
					lessonMoves[9] = false;
					break;
				}
				if (lessonIndex == 2)
				{
					if (!lessonMoves[5])
					{
						denied = true;
						bombs = 5;
						break;
					}
					lessonMoves[5] = false;
					break;
				}
				if (lessonIndex == 3)
				{
					if (!lessonMoves[7])
					{
						denied = true;
						escortCount = 5;
						break;
					}
					lessonMoves[7] = false;
					break;
				}
				if (lessonIndex == 4)
				{
					if (!lessonMoves[6])
					{
						denied = true;
						boostActive = false;
						break;
					}
					lessonMoves[6] = false;
					break;
				}
				if (lessonIndex == 5)
				{
					if (!lessonMoves[8])
					{
						denied = true;
						break;
					}
					lessonMoves[8] = false;
				}
				break;
			case 2:
				if (lessonIndex == 0)
				{
					if ((flags & 2) == 0)
					{
						denied = true;
						break;
					}
					flags &= ~2;
					consumed = 1;
					break;
				}
				if (lessonIndex == 1)
				{
					if (comboCount >= 1 && lessonMoves[4])
					{
						showTextPage(203);
					}
					else
					{
						denied = true;
						hasTarget = false;
						// A refused checkId 2 makes the next class 1 checkId-1 press return early without
						// checking anything.
						passNextCheck = true;
						lessonPlanesLeave = true;
						missileCount = 5;
					}
					comboCount = 0;
					lessonMoves[4] = false;
				}
				break;
			case 3:
				if (lessonIndex == 0)
				{
					if ((flags & 4) == 0)
					{
						denied = true;
						break;
					}
					flags &= ~4;
					consumed = 1;
				}
				break;
			default:
				break;
		}
		// A refusal also restores player health to baseHealth and refills playerEnergy to maxEnergy in
		// 12-bit fixed point.
		if (denied)
		{
			showTextPage(textIndex);
			player.setMaxHealth(maxPlayerHealth);
			playerEnergy = maxEnergy << 12;
		}
		else if (consumed != 0)
		{
			// Keys 2 and 3 only reach here for class 0 after spending their flag bit, so 197 is
			// checkId 2's text and 199 is checkId 3's.
			showTextPage(checkId == 2 ? 197 : 199);
		}
		return denied;
	}

	private static void showTextPage(int textIndex)
	{
		Util.texts[212] = Util.texts[textIndex];
		setPage((short) 11);
		paused = true;
		pageSwitching = true;
		phase = 4;
		lastTick = 0L;
		pageTextId = textIndex;
	}

	private static void clearTowPlane()
	{
		// New arrays are made instead of clearing the old ones; launchTowPlane fills them again before
		// drawing.
		GameScreen.historyX = new int[32];
		GameScreen.historyY = new int[32];
		GameScreen.towState = GameScreen.towOff;
	}

	private static void launchTowPlane()
	{
		GameScreen.towX = 589824;
		GameScreen.towY = 0;
		GameScreen.historyIndex = 0;

		GameScreen.flags |= 1;
		for (int i = 0; i < 32; i++)
		{
			GameScreen.historyX[i] = GameScreen.towX;
			GameScreen.historyY[i] = GameScreen.towY;
		}
		GameScreen.lineLengthTarget = -20;
		GameScreen.lineLength = -20;
		GameScreen.catchFrames = 0;

		GameScreen.hookLength = 0;
		GameScreen.hookTarget = 0;
		GameScreen.towState = GameScreen.towArriving;

		towTargetVelY = 8192;
	}

	private static void drawHud(Graphics g)
	{
		if (!lessonMode)
		{
			Background.drawText(g, new StringBuffer().append(Util.texts[144]).append(" ").append(playerScore).toString(), 156, 0, 1);
		}
		highlightIndex = 12;
		Sprites.draw(g, Sprites.sprites[25], 157, highlightIndex + 2, 10, -1, null, 20);
		int lives = (livesLeft < 0 ? 0 : livesLeft);
		Background.drawText(g, String.valueOf(lives), 157 + 7, highlightIndex - 2, 0);
		highlightIndex += 20;
		Sprites.draw(g, Sprites.sprites[25], 157, highlightIndex + 2, 7, -1, null, 20);
		Background.drawText(g, String.valueOf(missileCount), 157 + 7, highlightIndex - 2, 0);
		highlightIndex += 20;
		Sprites.draw(g, Sprites.sprites[25], 157, highlightIndex + 2, 6, -1, null, 20);
		Background.drawText(g, String.valueOf(escortCount), 157 + 7, highlightIndex - 2, 0);
		highlightIndex += 20;
		Sprites.draw(g, Sprites.sprites[25], 157, highlightIndex + 2, 9, -1, null, 20);
		Background.drawText(g, String.valueOf(bombs), 157 + 7, highlightIndex - 2, 0);

		if ((level == 0) && !lessonMode)
		{
			Background.setTextStyle(55);
			if ((Background.frameCount & 31) > 15)
			{
				int charGap = 92 / (Util.texts[34].length() - 1);
				for (int charIndex = 0; charIndex < Util.texts[34].length(); charIndex++)
				{
					Background.drawText(g, String.valueOf(Util.texts[34].charAt(charIndex)), 30 + charIndex * charGap, 55, 0);
				}
			}
			Background.setTextStyle(56);
		}

		Background.resetClip(g);

		int healthBars;
		healthBars = player.health / 10;
		if ((healthBars == 0) & ((Background.frameCount & 15) > 2))
		{
			healthBars = 1;
		}

		int barWidth = healthBars * 4;

		Background.setClip(g, 1, 1, barWidth + 4, 2);
		Sprites.draw(g, Sprites.sprites[36], 1, 1, 0, -1, null, 20);

		Background.setClip(g, 1, 3, barWidth + 3, 2);
		Sprites.draw(g, Sprites.sprites[36], 1, 1, 0, -1, null, 20);

		Background.setClip(g, 1, 5, barWidth + 2, 2);
		Sprites.draw(g, Sprites.sprites[36], 1, 1, 0, -1, null, 20);

		Background.setClip(g, 1, 7, barWidth + 1, 2);
		Sprites.draw(g, Sprites.sprites[36], 1, 1, 0, -1, null, 20);

		Background.resetClip(g);
		if (maxEnergy == 100)
		{
			// Scales the playerEnergy to a cell count by max magic: with 100 max and a full playerEnergy of
			// 100 << 12, 100 * 13 / 100 = 13 cells.
			drawBar(g, (playerEnergy >> 12) * 13 / maxEnergy, 2, 14, 2, 2, 0xFF00FF00);
		}
		else
			if (maxEnergy == 120)
			{
				drawBar(g, (playerEnergy >> 12) * 18 / maxEnergy, 2, 14, 2, 2, 0xFF00FF00);
			}
			else
			{
				drawBar(g, (playerEnergy >> 12) * 22 / maxEnergy, 2, 14, 2, 2, 0xFF00FF00);
			}

		if (((level == 2) || (level == 5) || (level == 7)) && (friendlyCraft != null) && friendlyCraft.onScreen && (friendlyCraft.health > 0))
		{
			drawBar(g, friendlyCraft.health >> 4, 2, 40, 2, 2, 0xFFFFFF00);
		}

		if (isTimerActive)
		{
			messageTimer++;
			if (messageTimer < 20)
			{
				Background.setTextStyle(55);
				Background.drawText(g, messageText, 88, 110, 2);
				Background.setTextStyle(56);
			}
			Background.setTextStyle(55);
			Background.drawText(g, messageText, 176, 0, 1);
			Background.setTextStyle(56);
		}

		if (bossReady && !blocked && !exitPending)
		{
			drawBar(g, bossBarCells, 2, 30, 3, 2, 0xFF0000);

			if (level == 6)
			{
				drawEdgeBar(g, 0, 0, 0, 176, edgeBarHeight, 0);
				drawEdgeBar(g, 1, 0, 220, 176, edgeBarHeight, 0);
				// When paused the bars are drawn but edgeBarHeight stays frozen.
				if (paused)
				{
					return;
				}
				if (doorOpen)
				{
					if (edgeBarHeight > 0)
					{
						edgeBarHeight--;
						return;
					}
				}
				else
				{
					if (edgeBarHeight < 30)
					{
						edgeBarHeight++;
					}
				}
			}
		}
	}

	private static void drawBar(Graphics g, int count, int x, int y, int cellWidth, int cellHeight, int color)
	{
		int startX = x;
		int[] tint = {
			0, -13, 18
		};
		int[] shift = new int[tint.length];
		for (int segment = 0; segment < count; segment++)
		{
			// Cells from the 14th on use the base colour shifted by tint times (segment - 13) / 2,
			// so the shift grows every second cell.
			if (segment > 12)
			{
				for (int t = 0; t < tint.length; t++)
				{
					shift[t] = tint[t] * ((segment - 13) / 2);
				}
				setTintedColor(g, 7053967, shift);
			}
			else
			{
				g.setColor(color);
			}

			g.fillRect(x, y, cellWidth, cellHeight);
			g.setColor(0xFF000000);
			g.drawLine(x + cellWidth, y, x + cellWidth, y + cellHeight);
			x += cellWidth + 1;
		}
		g.drawRect(startX - 1, y, count * (cellWidth + 1), cellHeight);
	}

	private static void drawEdgeBar(Graphics g, int side, int x, int baseY, int width, int height, int color)
	{
		g.setColor(color);

		g.fillRect(x, side == 0 ? baseY : (baseY - height), width, height);
	}

	private static void setTintedColor(Graphics graphics, int color, int[] tint)
	{
		int[] channels = new int[3];
		for (int c = 0; c < 3; c++)
		{
			channels[c] = (color >> (c * 8)) & 0xFF;
			channels[c] += tint[c];
			channels[c] = Math.min(255, Math.max(0, channels[c]));

		}

		graphics.setColor(channels[2], channels[1], channels[0]);
	}

	private static void drawTowPlane(Graphics graphics)
	{
		if (towState == towOff)
		{
			return;
		}
		if (!paused && !snappedToHook)
		{
			updateTowPlane();
		}

		int towScreenX = towX - baseX >> 12;
		int towScreenY = towY >> 12;
		highlightIndex = historyIndex;
		if (towState == towArriving)
		{
			--highlightIndex;
			if (highlightIndex == -1)
			{
				highlightIndex = 31;
			}
		}
		int tipX = historyX[highlightIndex] - baseX >> 12;
		int tipY = (historyY[highlightIndex] >> 12) + lineLength;

		if (snappedToHook)
		{
			tipX = lastTipX;
			tipY = lastTipY;
		}
		else
		{
			lastTipX = tipX;
			lastTipY = tipY;
		}

		grabX = player.posX - baseX + 4096;
		// 106496 is 26 pixels in fixed point and is subtracted so the grab point sits above the
		// player's origin; the hold below adds it back.
		grabY = player.posY - 106496;
		Background.resetClip(graphics);

		boolean isOnTarget = false;
		if ((towState != towLeaving) && !paused)
		{
			isOnTarget = checkHookCatch(tipX, tipY, grabX >> 12, grabY >> 12);
		}

		int lineColor = -1;
		if (isOnTarget & ((Background.frameCount & 3) == 0))
		{
			lineColor = 0xFF00FF00;
		}
		graphics.setColor(~0x3f3f3f & lineColor);
		graphics.drawLine(tipX, tipY, tipX - 6, tipY + 12);
		graphics.setColor(~0x5f3f5f & lineColor);
		graphics.drawLine(tipX, tipY, tipX - 3, tipY + 12);
		graphics.setColor(~0x7f7f7f & lineColor);
		graphics.drawLine(tipX, tipY, tipX, tipY + 12);
		graphics.setColor(~0x9f9f9f & lineColor);
		graphics.drawLine(tipX, tipY, tipX + 3, tipY + 12);
		graphics.setColor(~0xbfbfbf & lineColor);
		graphics.drawLine(tipX, tipY, tipX + 6, tipY + 12);

		graphics.setColor(~0x7f7f7f & lineColor);
		graphics.drawLine(tipX + 6, tipY + 12, tipX - 6, tipY + 12);
		if (isOnTarget)
		{
			// The outer outline closes in as catchFrames rises toward 15.
			highlightIndex = 15 - catchFrames;
			graphics.drawLine(tipX, tipY - highlightIndex, tipX - 6 - (highlightIndex * 5 >> 2), tipY + 12 + highlightIndex);
			graphics.drawLine(tipX, tipY - highlightIndex, tipX + 6 + (highlightIndex * 5 >> 2), tipY + 12 + highlightIndex);
			graphics.drawLine(tipX + 6 + (highlightIndex * 5 >> 2), tipY + 12 + highlightIndex, tipX - 6 - (highlightIndex * 5 >> 2), tipY + 12 + highlightIndex);
		}

		graphics.setColor(0xFFC0C0C0);
		graphics.drawLine(towScreenX - 1, towScreenY, tipX - 1, tipY);

		graphics.setColor(0xFF404040);
		graphics.drawLine(towScreenX + 1, towScreenY, tipX + 1, tipY);
		graphics.setColor(0xFF808080);
		graphics.drawLine(towScreenX, towScreenY, tipX, tipY);
		if (isOnTarget && ((Background.frameCount & 3) == 0))
		{
			graphics.setColor(0xFFe0e0e0);
		}
		graphics.drawRect(grabX >> 12, (grabY >> 12) + hookMax - hookLength, 1, hookLength);
		Background.resetClip(graphics);
		Util.drawSprite(graphics, 116, towX - baseX >> 12, towY >> 12);

		player.render(graphics, false);

		if (paused)
		{
			return;
		}

		// catchFrames only goes past 15 after checkHookCatch latches it at 16; from then on the
		// player is held at the tip, using the recorded grab offset.
		if (catchFrames > 15)
		{
			int worldX = tipX << 12;
			int worldY = tipY << 12;

			player.posX = worldX + ((-catchOffsetX) << 12) + baseX - 4096;
			player.posY = worldY + ((-catchOffsetY) << 12) + 106496;

			// Energy rises by one whole unit per frame while held; going past maxEnergy << 12 ends
			// the lift and sends the tow plane into its exit state.
			playerEnergy += 4096;
			if (playerEnergy > (maxEnergy << 12))
			{
				catchFrames = 0;
				lineLengthTarget = 0;
				hookTarget = 0;
				towState = towLeaving;
				snappedToHook = false;
				towTargetVelY = -2048;

				flags &= ~1;
				if (exitPending)
				{
					exitPending = false;
					endLevel((byte) 2);
					return;
				}

				showBanner((short) 0, 0);
			}
		}
	}

	private static void updateTowPlane()
	{
		if (towState == towOff)
		{
			return;
		}
		historyX[historyIndex] = towX;
		historyY[historyIndex] = towY;
		historyIndex++;
		if (historyIndex == 32)
		{
			historyIndex = 0;
		}

		if (hookLength < hookTarget)
		{
			hookLength++;
		}
		else
			if (hookLength > hookTarget)
			{
				hookLength--;
			}

		if (lineLength < lineLengthTarget)
		{
			highlightIndex = lineLengthTarget - lineLength >> 5;
			if (highlightIndex > 3)
			{
				highlightIndex = 3;
			}
			if (highlightIndex == 0)
			{
				highlightIndex = 1;
			}
			lineLength += highlightIndex;
		}
		else
			if (lineLength > lineLengthTarget)
			{
				lineLength--;
			}

		if (towVelX > towTargetVelX)
		{
			towVelX -= 64;
		}
		else
			if (towVelX < towTargetVelX)
			{
				towVelX += 64;
			}
		towX += towVelX;
		// Level 0 never picks random targets, so its tow plane moves in a straight line.
		if (Util.random(0, 100) < 8 && level != 0)
		{
			towTargetVelX = Util.random(-12288, 12288);
		}
		if ((towX < 393216) && (towTargetVelX < 0))
		{
			towTargetVelX = -towTargetVelX;
			towVelX >>= 2;
		}
		if ((towX > 638976) && (towTargetVelX > 0))
		{
			towTargetVelX = -towTargetVelX;
			towVelX >>= 2;
		}

		if (towVelY > towTargetVelY)
		{
			towVelY -= 48;
		}
		else
			if (towVelY < towTargetVelY)
			{
				towVelY += 48;
			}
		towY += towVelY;
		if (towState != towLeaving)
		{
			if (towState == towArriving)
			{
				towY += 2048;
				// Once past 10 pixels (40960) while entering, the tow line's length and the hook
				// head for their targets.
				if (towY > 40960)
				{
					lineLengthTarget = 96;
					hookTarget = hookMax;
					towState = towInPlace;
				}
			}
			if (Util.random(0, 100) < 16 && level != 0)
			{
				towTargetVelY = Util.random(-4096, 4096);
			}
			if ((towY < 0) && (towTargetVelY < 0))
			{
				towTargetVelY = -towTargetVelY;
				towVelY >>= 1;
			}
			if ((towY > 81920) && (towTargetVelY > 0))
			{
				towTargetVelY = -towTargetVelY;
				towVelY >>= 1;
			}
		}
		else
			if ((lineLength < 50) && (towY < -163840))
			{
				towState = towOff;
			}
	}

	private static boolean checkHookCatch(int x, int y, int targetX, int targetY)
	{
		// After 15 hits in a row the grab is latched: catchFrames is pinned at 16 and every later
		// call counts as a hit.
		if (catchFrames >= 15)
		{
			catchFrames = 16;
			return true;
		}

		if ((y < targetY) && (y + 12 > targetY) && (x >= targetX - 6) && (x <= targetX + 6))
		{
			highlightIndex = Math.abs(x - targetX);
			if ((targetY - y >> 1) > highlightIndex)
			{
				catchFrames++;
				if (catchFrames == 15)
				{
					catchOffsetX = x - targetX;
					catchOffsetY = y - targetY;
				}
				return true;
			}
		}

		catchFrames = 0;
		return false;
	}

	private static void handleInput()
	{
		if (!pageSwitching)
		{
			int length = pageDefs[currentPage].length;
			if (instance.hasFlag(MENU_UP_MASK) && pageDefs[currentPage][1] == 3)
			{
				blinkOneOn = true;

				if (menuStep > 0)
				{
					menuStep--;
				}
				else
				{
					menuStep = (byte) (length - 4 - 1);
					menuTopRow = (byte) (length - 4 - 4);
				}

				if (menuStep < menuTopRow)
				{
					menuTopRow--;
					if (menuTopRow < 0)
					{
						menuTopRow = 0;
					}
				}
			}
			else if (instance.hasFlag(MENU_DOWN_MASK) && pageDefs[currentPage][1] == 3)
			{
				blinkTwoOn = true;

				if ((menuStep + 1) < (length - 4))
				{
					menuStep++;
				}
				else
				{
					menuStep = 0;
					menuTopRow = 0;
				}

				if (menuStep > (menuTopRow + 4 - 1))
				{
					menuTopRow = (byte) (menuStep - 4 + 1);
				}
			}

			if (pageDefs[currentPage][1] == 1)
			{
				if (instance.hasFlag(MENU_UP_MASK))
				{
					if (firstTextLine > 0)
					{
						firstTextLine -= (visibleLines + 1);
						if (firstTextLine < 0)
						{
							firstTextLine = 0;
						}
					}
				}
				else
					if (instance.hasFlag(MENU_DOWN_MASK))
					{
						// The text scrolls by visibleLines + 1 lines, stopping when two lines are
						// left.
						if (firstTextLine + visibleLines < (lineCount - 2))
						{
							firstTextLine += (visibleLines + 1);
						}
					}
			}

			if ((currentPage == 5) || (currentPage == 38))
			{
				updateScroll(4);
			}

			if (instance.hasFlag(MENU_LEFT_MASK) || instance.hasFlag(MENU_RIGHT_MASK))
			{
				if (currentPage == 3)
				{
					Util.soundEnabled = !Util.soundEnabled;
					if (!Util.soundEnabled)
					{
						Util.stopMusic();
					}
					else
						if ((instance.screenId != 9) && (instance.screenId != 10))
						{
							Util.playSound(0);
						}
					enableSound(Util.soundEnabled);
				}

				if (currentPage == 4)
				{
					Util.vibrationEnabled = !Util.vibrationEnabled;
					Util.saveSettings();
					enableVibration(Util.vibrationEnabled);
					if (Util.vibrationEnabled)
					{
						instance.vibrate(500);
					}
				}

				if (currentPage == 35)
				{
					Util.directMissiles = !Util.directMissiles;
					Util.saveSettings();
				}
			}

			if (instance.hasFlag(538968320L))
			{
				if (currentPage == 32)
				{
					lessonIndex = (short) menuStep;
					lessonMode = true;

					return;
				}
			}
			else
			if (instance.hasFlag(1073741824L))
			{
				if ((currentPage == 28) || (currentPage == 2) || (currentPage == 3) || (currentPage == 4) || (currentPage == 37) || (currentPage == 38) || (currentPage == 5) || (currentPage == 35))
				{
					goToPage(previousPage, true);
					return;
				}
				if ((currentPage == 34) || (currentPage == 43) || (currentPage == 44) || (currentPage == 1) || (currentPage == 51))
				{
					goToPage((short) 0, true);
					return;
				}
				else
					if (currentPage == 36)
					{
						if ((gameMode == 0) || (gameMode == 1))
						{
							goToPage((short) 49, true);
							return;
						}
						else
							if ((gameMode == 3) || (gameMode == 2))
							{
								goToPage(lessonMode ? (short) 46 : (short) 9, true);
								return;
							}
					}

			}
		}
		else
		{
			if ((captionX <= captionHiddenX) && (captionTargetX == captionHiddenX))
			{
				setPage(pendingPage);
				return;
			}

			if ((captionTargetX == captionX) && (captionX == captionShownX))
			{
				pageSwitching = false;
			}
		}
	}

	private static void startNewStory()
	{
		if (Util.storyInProgress)
		{
			goToPage((short) 27, false);
		}
		else
		{
			phase++;
			lastTick = 0L;
			goToPage((short) -1, false);
		}
	}

	private static void goToPage(short pageId, boolean keepCursor)
	{
		beginPageSwitch(pageId, false, keepCursor);
		setPage(pendingPage);
	}

	private static void beginPageSwitch(short newPage, boolean keepTimer, boolean keepPageCursor)
	{
		// Page 0 is swapped for 39 while a WAP link is present.
		if ((newPage == 0) && wapLinkPresent)
		{
			newPage = 39;
		}
		previousPage = currentPage;
		pageCursors[previousPage][0] = menuStep;
		pageCursors[previousPage][1] = menuTopRow;

		restoreCursor = keepPageCursor;
		pendingPage = newPage;
		pageSwitching = true;
		captionTargetX = captionHiddenX;
		if (!keepTimer)
		{
			boardTargetX = boardHiddenX;
		}
		firstTextLine = 0;
		leftSoftkey = -1;
		rightSoftkey = -1;
		shownRightSoftkey = -1;
		shownLeftSoftkey = -1;
	}

    // Resets all per-level state and places the player at the start position.
    private static void resetLevel(boolean reload) {
        Background.fadeStep = 0;
        steerSpeed = 16384;
        friendlyCraft = null;
        driftX = 0;
        passNextCheck = false;
        pageTextId = 0;
        flyRetargeted = false;
        bannerShowing = false;
        capturedByCraft = false;
        snappedToHook = false;
        lessonPlanesLeave = false;
        isBossBattle = false;
        exitPending = false;
        blocked = false;
        bannerId = -1;
        flags &= ~1;
        flags &= ~2;
        flags &= ~4;
        killStreak = 0;
        isTimerActive = false;
        messageTimer = 0;
        player = Actor.actors[0];
        player.flags |= 0x400;
        player.inUse = true;
        player.hidden = false;
        player.state = 0;
        player.posX = baseX + 360448;
        player.posY = 1097728;
        player.health = 100;
        player.setBounds(-8, -16, 8, 16);
        player.frame = -1;
        player.velY = player.targetVelY = -16384;
        entryBrakeFrames = 50;
        boostActive = false;
        bulletHits = 0;
        bossScriptStep = 0;
        blockActions = false;
        escortPair[0] = null;
        escortPair[1] = null;
        lockedTarget = null;
        finisherTarget = null;
        airKills = 0;
        airTotal = 0;
        groundKills = 0;
        groundTotal = 0;
        if (reload) {
            initForMode();
        }
        gunCooldown = 0;
        comboCount = 0;
        tapWindow = 0;
        tapDirection = 0;
        bossReady = false;
        finisherWindow = false;
        godMode = false;
        edgeBarHeight = 0;
        bossBarCells = 0;
        allocSpawns();
        bombOnTarget = false;
        bombArmed = false;
        controlsEnabled = true;
        if (lessonMode) {
            gunEnabled = lessonIndex == 0;
            for (int i = 0; i < lessonMoves.length; i++) {
                lessonMoves[i] = false;
            }
        }
        levelCleared = false;
        targetScroll = -8192;
        currentScroll = -8192;
        scrollUnit = 8192;
        gunInterval = 13;
        if (level != 0) {
            Actor.spawn((short) 29, player.posX + 98304, player.posY + 98304);
            Actor.spawn((short) 29, player.posX - 98304, player.posY + 98304);
            Actor.spawn((short) 29, player.posX + 196608, player.posY + 196608);
            Actor.spawn((short) 29, player.posX - 196608, player.posY + 196608);
        }
        savedWeaponLevel = 0;
    }

    // Steers the player towards the tow line's tip and snaps the grab point onto it once close enough.
    private static void steerToTowHook() {
        // Runs only below y 90, once per tow, and while flags bit 1 is set; resetLevel
        // clears both that bit and snappedToHook.
        if (lastTipY > 90 && !snappedToHook && (flags & 1) != 0) {
            // grabX/grabY are 20.12 fixed point; lastTipX/lastTipY are pixels
            if ((grabY >> 12) - lastTipY < 7 && Math.abs((grabX >> 12) - lastTipX) < 7) {
                snappedToHook = true;
                // Lands 1 px right of the tip (-4096 + 8192 = +4096) and 32 px
                // below it (24576 + 106496 = 131072 = 32 << 12).
                player.posX = (lastTipX << 12) + baseX - 4096 + 8192;
                player.posY = (lastTipY << 12) + 24576 + 106496;
                return;
            }
            // Each axis moves by 2 px per call until the capture box is reached; the returns
            // above mean no step is taken on the snapping call.
            if (grabY >> 12 > lastTipY) {
                player.posY -= 8192;
            }
            if (grabY >> 12 < lastTipY) {
                player.posY += 8192;
            }
            if (grabX >> 12 > lastTipX) {
                player.posX -= 8192;
            }
            if (grabX >> 12 < lastTipX) {
                player.posX += 8192;
            }
        }
    }

    // Feeds scripted key presses by scroll distance on the first level, or spawns the boss burst on level 6.
    private static void updateDemoScript() {
        if (level == 0 && !lessonMode) {
            if (mapScrollY <= levelStartY - 33 * scrollUnit && mapScrollY >= levelStartY - 50 * scrollUnit) {
                forcedActions[3] = true;
                return;
            }
            if (mapScrollY <= levelStartY - 51 * scrollUnit && mapScrollY > levelStartY - 80 * scrollUnit) {
                forcedActions[0] = true;
                return;
            }
            if (mapScrollY == levelStartY - 80 * scrollUnit) {
                forcedActions[0] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 81 * scrollUnit && mapScrollY > levelStartY - 118 * scrollUnit) {
                forcedActions[1] = true;
                return;
            }
            if (mapScrollY == levelStartY - 118 * scrollUnit) {
                forcedActions[1] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 119 * scrollUnit && mapScrollY > levelStartY - 145 * scrollUnit) {
                forcedActions[0] = true;
                return;
            }
            if (mapScrollY == levelStartY - 145 * scrollUnit) {
                forcedActions[0] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 146 * scrollUnit && mapScrollY > levelStartY - 179 * scrollUnit) {
                forcedActions[1] = true;
                return;
            }
            if (mapScrollY == levelStartY - 179 * scrollUnit) {
                forcedActions[1] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 180 * scrollUnit && mapScrollY > levelStartY - 194 * scrollUnit) {
                forcedActions[0] = true;
                return;
            }
            if (mapScrollY == levelStartY - 194 * scrollUnit) {
                forcedActions[0] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 195 * scrollUnit && mapScrollY >= levelStartY - 213 * scrollUnit) {
                forcedActions[2] = true;
                return;
            }
            if (mapScrollY <= levelStartY - 223 * scrollUnit && mapScrollY >= levelStartY - 241 * scrollUnit) {
                forcedActions[3] = true;
                return;
            }
            if (mapScrollY <= levelStartY - 242 * scrollUnit && mapScrollY > levelStartY - 260 * scrollUnit) {
                forcedActions[2] = true;
                return;
            }
            if (mapScrollY == levelStartY - 260 * scrollUnit) {
                forcedActions[7] = true;
                return;
            }
            if (mapScrollY <= levelStartY - 282 * scrollUnit && mapScrollY > levelStartY - 299 * scrollUnit) {
                forcedActions[1] = true;
                return;
            }
            if (mapScrollY == levelStartY - 299 * scrollUnit) {
                forcedActions[1] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 301 * scrollUnit && mapScrollY > levelStartY - 320 * scrollUnit) {
                forcedActions[3] = true;
                return;
            }
            if (mapScrollY == levelStartY - 330 * scrollUnit) {
                forcedActions[10] = true;
                return;
            }
            if (mapScrollY <= levelStartY - 350 * scrollUnit && mapScrollY > levelStartY - 360 * scrollUnit) {
                forcedActions[2] = true;
                return;
            }
            if (mapScrollY == levelStartY - 360 * scrollUnit) {
                forcedActions[2] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 365 * scrollUnit && mapScrollY > levelStartY - 375 * scrollUnit) {
                forcedActions[3] = true;
                return;
            }
            if (mapScrollY == levelStartY - 375 * scrollUnit) {
                forcedActions[3] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 378 * scrollUnit && mapScrollY > levelStartY - 403 * scrollUnit) {
                forcedActions[0] = true;
                return;
            }
            if (mapScrollY == levelStartY - 403 * scrollUnit) {
                forcedActions[0] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 404 * scrollUnit && mapScrollY > levelStartY - 423 * scrollUnit) {
                forcedActions[2] = true;
                return;
            }
            if (mapScrollY <= levelStartY - 424 * scrollUnit && mapScrollY > levelStartY - 444 * scrollUnit) {
                forcedActions[0] = true;
                return;
            }
            if (mapScrollY == levelStartY - 444 * scrollUnit) {
                forcedActions[0] = false;
                return;
            }
            if (mapScrollY <= levelStartY - 446 * scrollUnit && mapScrollY > levelStartY - 468 * scrollUnit) {
                forcedActions[1] = true;
                return;
            }
            if (mapScrollY == levelStartY - 468 * scrollUnit) {
                forcedActions[1] = false;
                forcedActions[6] = true;
                tapWindow = 3;
                return;
            }
            if (mapScrollY <= levelStartY - 544 * scrollUnit && mapScrollY > levelStartY - 561 * scrollUnit) {
                forcedActions[2] = true;
                return;
            }
            if (mapScrollY <= levelStartY - 561 * scrollUnit && mapScrollY > levelStartY - 575 * scrollUnit) {
                forcedActions[1] = true;
                return;
            }
            if (mapScrollY == levelStartY - 575 * scrollUnit) {
                forcedActions[1] = false;
                return;
            }
        } else if (level == 6 && bossReady && !blocked) {
            movePlayerToward(401408, 655360, 8192, 8192);
        }
    }
    
    /**
     * Per-frame player update. On the level-end screen (sceneState 10) input-driven movement, playerEnergy
     * drain and edge clamps are skipped, except where state 6 re-enables them.
     */
    private static void updateScene(int sceneState) {
    	if (paused) return;
    	// Actions are blocked on level 0 until lessonMode is set, on level 6 once bossReady is
    	// set, or whenever blocked is true; the result gates every key-driven branch below.
    	if ((level == 0 && !lessonMode) || (level == 6 && bossReady) || blocked) {
    		blockActions = true;
    	} else {
    		blockActions = false;
    	}
    	updateDemoScript();
    	int blastHalfWidth;
    	if(attackStep > 1) {
    		attackStep++;
    		if(attackStep == 3) {
    			player.state = 4;
    			player.setFrameRange((short)14, (short)14, (short)22, (byte)1, (byte)4, 12);
    			player.velY = -8192;
    			player.targetVelY = -12288;
    			player.accelY = -1024;
    		}
    		
    		// The radius grows one ring every 16 steps. For example, attackStep 35 gives blastRing 3, and
    		// the run ends when blastRing passes 5 (attackStep 80).
    		int blastRing = (attackStep >> 4) + 1;
    		if(blastRing > 5) {
    			attackStep = 0;
    		} else {
    			// Half-width of the square hit box. For example, blastRing 2 gives 196608 on each side of
    			// the blast centre.
    			blastHalfWidth = blastRing * 98304;
    			if((attackStep & 0xF) == 0) {
    				for(int k = 1; k < 22; k++) {
    					if(Actor.overlaps(32, 0, blastX - blastHalfWidth, blastY - blastHalfWidth, blastX + blastHalfWidth, blastY + blastHalfWidth, Actor.actors[k]) && Actor.actors[k].health > 0) {
    						Actor.actors[k].applyDamage(-100);
    					}
    				}
    			}
    		}
    	}
    	// The playerEnergy drains 64 per frame outside the level-end screen (10). When it is empty, the player
    	// takes 1 damage every other tick unless in state 5.
    	if(sceneState != 10) {
    		playerEnergy -= 64;
    	}
    	if(playerEnergy <= 0) {
    		playerEnergy = 0;
    		if(Background.frameCount % 2 == 0 && player.state != 5) {
    			player.applyDamage(-1);
    		}
    	}
    	if(ceasefire && System.currentTimeMillis() - ceasefireStart > 5000L) {
    		ceasefire = false;
    		enemiesHoldFire = true;
    	}
    	
    	// invulnTimer doubles as an invulnerability timer after a hit; no hit can land while it is
    	// non-zero or during states 3 and 4.
    	if(invulnTimer == 0 && player.state != 4 && player.state != 3) {
    		int k;
    		if((k = findBulletHitting(player, (byte)4)) != -1) {
    			if(!bannerShowing && sceneState != 10) {
    				ceasefire = false;
    				enemiesHoldFire = true;
      				clearBullet(k);
    				player.applyDamage(-enemyShotDamage);
    				// Sixteen frames of invulnTimer, decremented on even ticks only, give about 32
    				// frames of invulnerability.
    				invulnTimer = 16;
    			}
    		}
    	}
    	Actor collider;
    	// State -1 is the entry fall. Once the player rises above 802816, it eases to a stop over
    	// entryBrakeFrames frames.
    	if(player.state == -1) {
    		player.inUse = true;
    		if(player.posY < 802816) {
    			player.targetVelY = 0;
    			// entryBrakeFrames is set to 10 on respawn, so this divisor is non-zero after a
    			// respawn.
    			player.accelY = -player.velY / entryBrakeFrames;
    			player.state = 0;
    			if(level != 0 && Actor.actors[1].state == 100) {
    				Actor[] actors = Actor.actors;
    				actors[1].targetVelX = 2048;
    				actors[1].accelX = 128;
    				actors[2].targetVelX = -2048;
    				actors[2].accelX = -128;
    				actors[3].targetVelX = 3072;
    				actors[3].accelX = 192;
    				actors[4].targetVelX = -3072;
    				actors[4].accelX = -192;
    			}
    		}
    	}
    	
    	if((player.state != 3 && player.state != 4 && player.state != -1) && 
    			(collider = player.findCollider(160, 768)) != null) {
    		if((collider.flags & 32) != 0) {
    			if(invulnTimer == 0 && player.state != 3 && player.state != 4 && player.state != -1) {
    				collider.applyDamage(-10);
    				ceasefire = false;
    				enemiesHoldFire = true;
    				player.applyDamage(-10);
    				invulnTimer = 16;
    			}
    		} else {
    			switch(collider.type) {
    			case 43:
    				Util.playSound(2);
    				// Pickup gains are multiplied by pickupSign, so a negative pickupSign subtracts.
    				// Each total is capped at its maximum.
    				escortCount += (pickupSign * escortPickupStep);
    				if(escortCount > maxEscorts)
    					escortCount = maxEscorts;
    				break;
    			case 44:
    			case 50:
    				// Health pickup: fill up to maxPlayerHealth, otherwise add 10% of it. For example,
    				// with maxPlayerHealth 100 the gain is 10.
    				if(player.health + (maxPlayerHealth / 10) > maxPlayerHealth) {
    					player.applyDamage(maxPlayerHealth - player.health);
    				} else {
    					player.applyDamage((maxPlayerHealth * 10) / 100);
    				}
    				Util.playSound(2);
    				break;
    			case 45:
    				Util.playSound(8);
    				if(weaponLevel < 9) {
    					weaponLevel++;
    				}
    				break;
    			case 46:
    				Util.playSound(2);
    				// The playerEnergy is stored shifted by 12 bits. The gain is a tenth of maxEnergy,
    				// capped at maxEnergy << 12.
    				if(playerEnergy + (((maxEnergy / 10) << 12)) > (maxEnergy << 12)) {
    					playerEnergy += ((((maxEnergy) << 12)) - playerEnergy);
    				} else {
    					playerEnergy += (((maxEnergy / 10) << 12));
    				}
    				break;
    			case 47:
    				Util.playSound(2);
    				missileCount += (pickupSign * ammoStep);
    				if(missileCount > maxMissiles)
    					missileCount = maxMissiles;
    				break;
    			case 48:
    				Util.playSound(2);
    				bombs += (pickupSign * bombPickupStep);
    				if(bombs > maxBombs)
    					bombs = maxBombs;
    				break;
    			case 49:
    				Util.playSound(2);
    				blastCharges++;
    				break;
    			}
    			cancelEffectsOwnedBy(Actor.indexOf(collider));
    			collider.inUse = false;
    		}
    	}
    	
    	if(invulnTimer != 0 && (Background.frameCount & 1) == 0) {
    		invulnTimer--;
    	}
    	
    	// Horizontal bounds keep a 47104 margin from 0 and from worldWidth.
    	if(player.posX < 47104 && sceneState != 10) {
    		player.posX = 47104;
    		player.accelX = 0;
    		player.velX = 0;
    		player.targetVelX = 0;
    	} else if(player.posX > worldWidth - 47104 && sceneState != 10) {
    		player.posX = worldWidth - 47104;
    		player.accelX = 0;
    		player.velX = 0;
    		player.targetVelX = 0;
    	}
    	
    	if((sceneState != 10 || player.state == 6) && player.state != -1) {
    		if(player.posY < 98304) {
    			player.posY = 98304;
    			player.accelY = 0;
    			player.velY = 0;
    			player.targetVelY = 0;
    		} else if(player.posY > 831488) {
    			player.posY = 831488;
    			player.accelY = 0;
    			player.velY = 0;
    			player.targetVelY = 0;
    		}
    	}
    	
    	if(tapWindow > 0) {
    		--tapWindow;
    	}
    	
    	if(respawnGrace > 0) {
    		--respawnGrace;
    	}
    	
    	switch(player.state) {
	    	case 8:
	    		// State 8 lasts 2 s (timed by shotDownTime) before turning into state 5, with random
	    		// spawns on about 20% of frames.
	    		if(System.currentTimeMillis() - shotDownTime > 2000L) {
	    			player.state = 5;
	    		} else if(player.state == 8) {
	    			int spawnRoll = Util.random(0, 10);
	    			if(spawnRoll < 2) {
	    				spawnSimple(1, player.posX, player.posY);
	    			}
	    		}
	    		break;
	    		
	    	case 1:
	    		if (!instance.hasGameFlag(KEY_LEFT_MASK) || sceneState == 10) {
		            if (!forcedActions[0]) {
		                player.state = 0;
		                player.setFrameRange((short)2, (short)2, (short)0, (byte)1, (byte)2, 12);
		                player.targetVelX = 0;
		                player.accelX = 2560;
		                if (player.velX > 0) {
		                    player.velX = 0;
		                }
		            }
	        	}
	        	break;
	        case 2:
	        	if (!instance.hasGameFlag(KEY_RIGHT_MASK) || sceneState == 10) {
	                if (!forcedActions[1]) {
	                    player.state = 0;
	                    player.setFrameRange((short)5, (short)5, (short)3, (byte)1, (byte)2, 12);
	                    player.targetVelX = 0;
	                    player.accelX = -2560;
	                    if (player.velX < 0) {
	                        player.velX = 0;
	                    }
	                }
	            }
	            break;
	        case 3:
	        	if(player.frame == animEndFrame) {
	        		player.state = 0;
	        		manoeuvreTimes[0] = System.currentTimeMillis();
	        		if(!godMode) {
	        			playerEnergy -= rollEnergyCost << 12;
	        		}
	        	}
	        	if (player.targetVelX > 0 && player.frame == 13 || (player.targetVelX < 0 && player.frame == 7)) {
	                player.targetVelX = 0;
	                player.accelX = -player.velX >> 3;
	            }
	        	break;
	        case 4:
	        	switch(player.frame) {
	        		case 16:
	        			player.targetVelY = 2048 << 3;
                    	player.accelY = 1 << 11;
	        			break;
	        		case 18:
	        			player.targetVelY = 1 << 10;
                    	player.accelY = 1 << 10;
	        			break;
                    case 20:
                    	player.targetVelY = -(1 << 13);
                    	player.accelY = -(1 << 9);
                    	break;
                    case 22:
                    	// On level 8 on the level-end screen the loop repeats without cost, looping
                    	// the animation.
                    	if(level != 8 || sceneState != 10) {
                    		if(!godMode) {
                    			playerEnergy -= loopEnergyCost << 12;
                    		}
                    	}
                    	manoeuvreTimes[1] = System.currentTimeMillis();
                    	if(level == 8 && sceneState == 10) {
        	        		player.state = 4;
        	        		player.setFrameRange((short)14, (short)14, (short)22, (byte)1, (byte)2, 12);
        	        		player.velY = -8192;
        	        		player.targetVelY = -12288;
        	        		player.accelY = -1024;
        	        	} else {
        	        		player.state = 0;
        	        		player.targetVelY = 0;
        	        		player.accelY = -(1 << 11);
        	        	}
                    	break;
	        	}
	        	break;
	        case 9:
	        	// The death animation has ended. livesLeft is a lives count: below -1 ends the
	        	// game, -1 gives a continue screen, otherwise the player respawns.
	        	if(player.frame == animEndFrame && sceneState != 10) {
	        		--livesLeft;
	        		if(livesLeft < -1) {
                        endingType = 6;
                        switchScreen(10, false, -1);
                        showBanner((short)2, 0);
                        Util.playSound(7);
                        currentScroll = (targetScroll = 0);
                        livesLeft = 0;
                        break;
                    } else if(livesLeft < 0) {
                        switchScreen(10, false, -1);
                        if (gameMode != 2) {
                            openPausePage((byte)47);
                            endingType = 4;
                            livesLeft = 0;
                        } else {
                            openPausePage((byte)52);
                        }
                        phase = 6;
                        currentScroll = (targetScroll = 0);
                        break;
	        		} else if (level == 6 && capturedByCraft) {
                        switchScreen(10, false, -1);
                        openPausePage((byte)47);
                        endingType = 4;
                        phase = 6;
                        currentScroll = (targetScroll = 0);
                        break;
                    }
	        		livesLost++;
                    // Respawn gives 64 invulnTimer frames of invulnerability and the same number
                    // for the respawnGrace.
                    invulnTimer = 64;
                    player.inUse = true;
                    Actor.actors[0].inUse = true;
                    player.setMaxHealth(maxPlayerHealth);
                    player.setFrameRange((short)0, (short)0, (short)0, (byte)1, (byte)1, 12);
                    bombArmed = false;
                    playerEnergy = maxEnergy << 12;
                    player.state = -1;
                    player.velY = -12288;
                    player.targetVelY = -12288;
                    entryBrakeFrames = 10;
                    player.posX = baseX + 360448;
                    player.posY = 1097728;
                    scrollJumped = false;
                    respawnGrace = invulnTimer;
	        	}
	        	break;
	        case 5:
	        	tapWindow = 0;
	            tapDirection = 0;
	            bossScriptStep = 0;
	            if (--player.timer == 0) {
	                animEndFrame = 194;
	                player.setFrameRange((short)191, (short)191, (short)194, (byte)1, (byte)10, 12);
	                player.state = 9;
	                break;
	            }
	            if ((player.timer & 15) == 0) {
	                spawnSimple(6, player.posX + Util.random(-24, 24), player.posY + Util.random(-24, 24));
	            }
	            break;
	        case 10:
	        case 0:
	        	if(sceneState == 10) {
	        		break;
	        	}
	            // Dash and jump moves need a direction tapped within the last 16 frames
	            // (tapWindow) and bit 1 of flags clear. Each direction has its own cooldown.
	            if (tapWindow > 0 && (flags & 1) == 0) {
	                if ((!blockActions && instance.hasFlag(KEY_RIGHT_MASK) && tapDirection == 2) || forcedActions[5]) {
	                    if (System.currentTimeMillis() - manoeuvreTimes[0] < 5000L && !forcedActions[5]) {
	                        animEndFrame = 6;
	                        player.setFrameRange((short)6, (short)6, (short)6, (byte)1, (byte)4, 12);
	                        break;
	                    }
	                    if (forcedActions[5]) {
	                        forcedActions[5] = false;
	                    }
	                    animEndFrame = 13;
	                    player.state = 3;
	                    player.setFrameRange((short)6, (short)6, (short)13, (byte)1, (byte)4, 12);
	                    player.velX = 2048;
	                    player.targetVelX = 4096;
	                    player.accelX = 512;
	                    flags |= 2;
	                    break;
	                } else if ((!blockActions && instance.hasFlag(KEY_LEFT_MASK) && tapDirection == 1) || forcedActions[4]) {
	                    if (System.currentTimeMillis() - manoeuvreTimes[0] < 5000L && !forcedActions[4]) {
	                        animEndFrame = 13;
	                        player.setFrameRange((short)13, (short)13, (short)13, (byte)1, (byte)4, 12);
	                        break;
	                    }
	                    if (forcedActions[4]) {
	                        forcedActions[4] = false;
	                    }
	                    animEndFrame = 6;
	                    player.state = 3;
	                    player.setFrameRange((short)13, (short)13, (short)6, (byte) - 1, (byte)4, 12);
	                    player.velX = -2048;
	                    player.targetVelX = -4096;
	                    player.accelX = -512;
	                    flags |= 2;
	                    break;
	                } else if ((!blockActions && instance.hasFlag(KEY_DOWN_MASK) && tapDirection == 3) || forcedActions[6]) {
	                    if (System.currentTimeMillis() - manoeuvreTimes[1] < 10000L) {
	                        animEndFrame = 14;
	                        player.setFrameRange((short)14, (short)14, (short)14, (byte)1, (byte)4, 12);
	                        break;
	                    }
	                    if (forcedActions[6]) {
	                        forcedActions[6] = false;
	                    }
	                    player.state = 4;
	                    player.setFrameRange((short)14, (short)14, (short)22, (byte)1, (byte)4, 12);
	                    player.velY = -8192;
	                    player.targetVelY = -12288;
	                    player.accelY = -1024;
	                    flags |= 0x4;
	                    break;
	                }
	            }
	            
	            // This starts the blast with attackStep 1. The bomb actor (type 40) raises it to 2 when
	            // it goes off, and step 3 plays the jump.
	            if (!blockActions && instance.hasFlag(2097152L) && blastCharges > 0 && (flags & 1) == 0) {
	                --blastCharges;
	                attackStep = 1;
	                final Actor bomb = Actor.spawnTable((short)40, player.posX, player.posY);
	                bomb.velY = -12288;
	                bomb.targetVelY = 0;
	                bomb.accelY = -(bomb.velY >> 6);
	                break;
	            }
	            if ((!blockActions && instance.hasGameFlag(KEY_LEFT_MASK)) || forcedActions[0]) {
	                if (forcedActions[0]) {
	                    forcedActions[0] = false;
	                }
	                player.state = 1;
	                player.setFrameRange((short)1, (short)1, (short)2, (byte)1, (byte)2, 12);
	                player.targetVelX = -steerSpeed;
	                player.accelX = -steerSpeed;
	                lessonMoves[2] = true;
	            } else if ((!blockActions && instance.hasGameFlag(KEY_RIGHT_MASK)) || forcedActions[1]) {
	                if (forcedActions[1]) {
	                    forcedActions[1] = false;
	                }
	                player.state = 2;
	                player.setFrameRange((short)4, (short)4, (short)5, (byte)1, (byte)2, 12);
	                player.targetVelX = steerSpeed;
	                player.accelX = steerSpeed;
	                lessonMoves[3] = true;
	            } else if ((!blockActions && instance.hasFlag(1024L) && missileCount > 0 && (flags & 1) == 0 && controlsEnabled) || forcedActions[7]) {
	                ceasefire = false;
	                enemiesHoldFire = true;
	                if (!Util.directMissiles) {
	                    if (forcedActions[7]) {
	                        forcedActions[7] = false;
	                    }
	                    lockedTarget = player.claimTarget();
	                    hasTarget = (lockedTarget != null);
	                } else {
	                    if (forcedActions[7]) {
	                        forcedActions[7] = false;
	                    }
	                    --missileCount;
	                    lessonMoves[9] = true;
	                    Actor.spawnTable((short)38, player.posX, player.posY);
	                }
	            } else if ((!blockActions && hasTarget && instance.hasFlag(8388608L) && missileCount > 0 && (flags & 1) == 0 && controlsEnabled) || forcedActions[8]) {
	                if (forcedActions[8]) {
	                    forcedActions[8] = false;
	                }
	                ceasefire = false;
	                --missileCount;
	                lessonMoves[4] = true;
	                Actor.spawnTable((short)38, player.posX, player.posY);
	            } else if ((!blockActions && !ceasefire && instance.hasFlag(8L) && escortCount > 0 && (flags & 1) == 0 && controlsEnabled) || forcedActions[10]) {
	                if (forcedActions[10]) {
	                    forcedActions[10] = false;
	                }
	                --escortCount;
	                Actor.spawnTable((short)41, player.posX, player.posY);
	                isFacingLeft = true;
	                Actor.spawnTable((short)42, player.posX, player.posY);
	            }
	            // Holding the key arms bombArmed; releasing it drops a bomb, spending one. It is not
	            // available on levels 1 and 4.
	            if ((flags & 1) == 0) {
	                if (!bombArmed) {
	                    if (bombs > 0 && ((!blockActions && instance.hasGameFlag(33554432L) && controlsEnabled) || forcedActions[9]) && level != 1 && level != 4) {
	                        if (forcedActions[9]) {
	                            forcedActions[9] = false;
	                        }
	                        bombArmed = true;
	                    }
	                    break;
	                }
	                if (!instance.hasGameFlag(33554432L) && !forcedActions[9]) {
	                    ceasefire = false;
	                    enemiesHoldFire = true;
	                    --bombs;
	                    bombArmed = false;
	                    final Actor bomb = Actor.spawnTable((short)40, player.posX, player.posY);
	                    bomb.velY = -12288;
	                    bomb.targetVelY = 0;
	                    bomb.accelY = -(bomb.velY >> 6);
	                    break;
	                }
	                // While armed, bombOnTarget reports whether anything lies in a 225280 square
	                // above the player.
	                bombOnTarget = false;
	                int centerX = player.posX;
	                int centerY = player.posY - 294912;
	                if (Actor.findAt(2560, 0, centerX - 225280, centerY - 225280, centerX + 225280, centerY + 225280) != null) {
	                    bombOnTarget = true;
	                }
	                break;
	            }
	            bombArmed = false;
	            break;
	        case 6: {
	        	bombArmed = false;
	        	// depth below the friendlyCraft, clamped to 0..5
	        	int depthStep = (player.posY - (friendlyCraft.posY + 253952)) / 49152;
	        	if (++depthStep < 0) {
	        		depthStep = 0;
	        	}
	        	if (depthStep > 5) {
	        		depthStep = 5;
	        	}
	        	player.frame = (short)(152 + (5 - depthStep) & 0xff);
                player.flags &= ~0xc;
                if (depthStep != 0 && !capturedByCraft) {
                    if ((!blockActions && instance.hasGameFlag(KEY_RIGHT_MASK)) || forcedActions[1]) {
                        if (forcedActions[1]) {
                            forcedActions[1] = false;
                        }
                        player.targetVelX = 14336 / (6 - depthStep);
                        player.velX = player.targetVelX >> 2;
                        player.accelX = player.targetVelX >> 3;
                    }
                    else if ((!blockActions && instance.hasGameFlag(KEY_LEFT_MASK)) || forcedActions[0]) {
                        if (forcedActions[0]) {
                            forcedActions[0] = false;
                        }
                        player.targetVelX = -(14336 / (6 - depthStep));
                        player.velX = player.targetVelX >> 2;
                        player.accelX = player.targetVelX >> 3;
                    }
                    else {
                        player.posX -= driftX * 2;
                        highlightIndex = 8192 / (6 - depthStep);
                        // driftX eases 1/8 of the way toward the target each frame, making a
                        // drift the player must steer against.
                        if (driftX < highlightIndex || driftX > highlightIndex) {
                            driftX += highlightIndex - driftX >> 3;
                        }
                        player.targetVelX = 0;
                        player.accelX = -player.velX >> 4;
                    }
                    capturedVelY = -2048;
                    break;
                }
                // At depth 0 the player is captured: it rides the friendlyCraft, dies if it slips off,
                // and is centred 1024 per frame with a snap inside 2048.
                capturedByCraft = true;
                player.curSpeed = 0;
                player.accelY = 0;
                player.velY = capturedVelY;
                player.targetVelY = capturedVelY;
                player.posY -= currentScroll;
                player.posY += friendlyCraft.velY;
                if (!player.collidesWith(0, 0, friendlyCraft)) {
                    player.applyDamage(-1000);
                    break;
                }
                if (player.posX > friendlyCraft.posX) {
                    player.posX -= 1024;
                    if (Math.abs(player.posX - friendlyCraft.posX) < 2048) {
                        player.posX = friendlyCraft.posX;
                    }
                }
                else if (player.posX < friendlyCraft.posX) {
                    player.posX += 1024;
                    if (Math.abs(player.posX - friendlyCraft.posX) < 2048) {
                        player.posX = friendlyCraft.posX;
                    }
                }
                if (++player.timer == 10) {
                    addEffectOn((byte)12, player, 0, 1024, (byte)4);
                    addEffect((byte)12, player.posX + 4096, player.posY, 0, 1024, (byte)4);
                }
                else if (player.timer == 64) {
                    showBanner((short)0, 0);
                    lastTick = 0L;
                    capturedVelY = 0;
                }
                player.velX = 0;
                player.accelX = 0;
                player.targetVelX = 0;
	        	break;
	        }
	        case 7:
	        	// After this animation, the ceasefire lasts 5 s from ceasefireStart.
	        	if(player.frame == animEndFrame) {
	        		player.state = 0;
	        		ceasefire = true;
	        		ceasefireStart = System.currentTimeMillis();
	        	}
	        	break;
	        default:
	        	break;
    	}
    	if(sceneState != 10 || player.state == 6) {
	    	switch(player.state) {
	    		case 0:
	    		case 1:
	    		case 2: {
	    			if((!blockActions && instance.hasGameFlag(KEY_UP_MASK)) || forcedActions[2]) {
	    				if (forcedActions[2]) {
	                        forcedActions[2] = false;
	                    }
	    				player.targetVelY = -steerSpeed;
	    				if(player.targetVelY < player.velY) {
    						player.accelY = -steerSpeed;
    					} else {
    						player.accelY = steerSpeed;
    					}
	    				lessonMoves[0] = true;
	    			} else {
	    				if(player.targetVelY < 0) {
	    					player.targetVelY = 0;
	    					player.accelY = 2560;
	    				}
	    			}
	    			if((!blockActions && instance.hasGameFlag(KEY_DOWN_MASK)) || forcedActions[3]) {
	    				if (forcedActions[3]) {
                            forcedActions[3] = false;
                        }
	    				player.targetVelY = steerSpeed;
	    				player.accelY = steerSpeed;
	    				lessonMoves[1] = true;
	    			} else {
	    				if(player.targetVelY > 0) {
	    					player.targetVelY = 0;
	    					player.accelY = -2560;
	    				}
	    			}
	    			break;
	    		}
	    		default:
	    			break;
	    	}
	    	 if(!ceasefire) {
		            if (player.state != 5 && player.state != 8 && player.state != 9 && player.state != 4 && towState == towOff && controlsEnabled) {
		                // gunCooldown counts frames between shots, and reloads from gunInterval. Once
		                // lessonMode is set, shots need gunEnabled.
		                if (gunCooldown == 0) {
		                    gunCooldown = gunInterval;
		                    if (lessonMode) {
		                        if (gunEnabled) {
		                            addBulletAt((byte)1, player.posX + 0, player.posY - 57344, 0, 28672, (short)64);
		                        }
		                    }
		                    else {
		                        addBulletAt((byte)1, player.posX + 0, player.posY - 57344, 0, 28672, (short)64);
		                    }
		                }
		                else {
		                    --gunCooldown;
		                }
		            }
		        }
	    }
    	
    	
    	// Any direction press needs playerEnergy above 20480, which is 5 in playerEnergy units, and no blast
    	// running. It records the direction for 16 frames for the dash and jump checks; these
    	// early returns end the frame.
    	if((!blockActions && instance.hasFlag(DOUBLE_TAP_MASK)) && playerEnergy > 20480 && attackStep == 0 && (friendlyCraft == null || friendlyCraft.type != 27)) {
    		tapWindow = 16;
    		if (!instance.hasFlag(131072L) && !instance.hasFlag(LEFT_ACTION_MASK)) {
                if (instance.hasFlag(524288L) || instance.hasFlag(RIGHT_ACTION_MASK)) {
                    tapDirection = 2;
                    return;
                }
                tapDirection = 3;
                return;
            }
            tapDirection = 1;
            return;
    	}
    }

    public static void spawnSimple(int spawnType, int originX, int originY) {
        spawnByType(spawnType, originX, originY, 0);
    }

    // For kinds 2, 3 and 12 the x argument is an index into Actor.actors.
    public static void spawnByType(int eventKind, int x, int y, int angle) {
        int index;

        switch (eventKind) {
            case 0:
                addEffect((byte) 0, x, y, 0, 0, (byte) Util.random(1, 3));
                break;
            case 1:
                addEffect((byte) 1, x, y, 0, 0, (byte) Util.random(1, 3));
                break;
            case 2:
                addEffect((byte) 0, Actor.actors[x].posX, Actor.actors[x].posY, 0, 0, (byte) Util.random(1, 3));
                break;
            case 3:
                addEffect((byte) 1, Actor.actors[x].posX, Actor.actors[x].posY, 0, 0, (byte) Util.random(1, 3));
                break;
            case 4:
                index = addEffect((byte) 4, x, y, Util.velocityX(angle, 0x3000), Util.velocityY(angle, 0x3000), (byte) Util.random(1, 3));
                effectTimer[index] = (byte) ((effectTimer[index] & 255) + Util.random(5, 15));
                break;
            case 5:
                addEffect((byte) 5, x, y, Util.velocityX(angle, 0x2000), Util.velocityY(angle, 0x2000), (byte) 0);
                break;
            case 6:
                spawnSimple(0, x, y);
                break;
            case 7:
                spawnSimple(0, x, y);
                break;
            case 8:
                break;
            case 9:
                addEffect((byte) 7, x, y, Util.velocityX(angle, 0x3000), Util.velocityY(angle, 0x3000), (byte) Util.random(1, 3));
                break;
            case 10:
                addEffect((byte) 8, x, y, Util.velocityX(angle, 0x3000), Util.velocityY(angle, 0x3000), (byte) Util.random(1, 3));
                break;
            case 11:
                addEffect((byte) 9, x, y, 0, 0, (byte) Util.random(1, 3));
                break;
            case 12:
                addEffect((byte) 9, Actor.actors[x].posX, Actor.actors[x].posY, 0, 0, (byte) Util.random(1, 3));
                break;
            case 13:
                addEffect((byte) 6, x, y, 0, 0, (byte) Util.random(1, 3));
                break;
            case 14:
                addEffect((byte) 7, x, y, Util.velocityX(angle, 0x1000), Util.velocityY(angle, 0x1000), (byte) Util.random(1, 3));
                break;
            case 15:
                index = addEffect((byte) 4, x, y, Util.velocityX(angle, 0x800), Util.velocityY(angle, 0x800), (byte) Util.random(0, 2));
                effectTimer[index] = (byte) ((effectTimer[index] & 255) + Util.random(2, 6));
                break;
            case 16:
                addEffect((byte) 5, x, y, Util.velocityX(angle, 0x800), Util.velocityY(angle, 0x800), (byte) 0);
                break;
            case 17:
                addEffect((byte) 24, x, y, 0, 0, (byte) Util.random(1, 3));
                break;
            case 18:
                addEffect((byte) 25, x, y, 0, 0, (byte) Util.random(1, 3));
                break;
            default:
                break;
        }
    }

    private static void allocBullets() {
        bulletX = new int[16];
        bulletY = new int[16];
        bulletVelX = new int[16];
        bulletVelY = new int[16];
        bulletType = new byte[16];
        bulletLife = new short[16];
        bulletDelay = new byte[16];
    }

    private static void freeBullets() {
        bulletX = null;
        bulletY = null;
        bulletVelX = null;
        bulletVelY = null;
        bulletType = null;
        bulletLife = null;
        bulletDelay = null;
    }

    private static void updateBullets() {
        for (int i = 0; i < 16; i++) {
            if (bulletLife[i] != 0) {
                bulletLife[i] = (short) (bulletLife[i] - 1);
                bulletX[i] += bulletVelX[i];
                bulletY[i] += bulletVelY[i];
                if (bulletX[i] < 0 || bulletX[i] > 0xd8000 || bulletY[i] < 0 || bulletY[i] > 0xf4000) {
                    bulletLife[i] = 0;
                }
            }
        }
    }

    public static int findBulletHitting(Actor actor, byte type) {
        debugX = actor.posX;
        debugY = actor.posY;
        if (actor == player) {
            int slot = findBulletAt(debugX - 20480, debugY - 65536, debugX + 20480, debugY + 65536, type);
            if (slot == -1) {
                slot = findBulletAt(debugX - 49152, debugY - 16384, debugX + 49152, debugY + 24576, type);
            }
            return slot;
        } else {
            return findBulletAt(debugX + actor.boxLeft, debugY + actor.boxTop, debugX + actor.boxRight, debugY + actor.boxBottom, type);
        }
    }

    // Only every other slot is tested, alternating with the parity of the tick.
    public static int findBulletAt(int left, int top, int right, int bottom, byte mask) {
        int minX;
        int maxX;
        int slot = Background.frameCount & 1;
        while (slot < 16) {
            minX = bulletX[slot] - (shotWidths[weaponLevel] << 12) / 3;
            maxX = bulletX[slot] + (shotWidths[weaponLevel] << 12) / 4;
            int lift = 20480;
            if (mask == 4) {
                minX = maxX = bulletX[slot];
                lift = 0;
            }
            if (bulletLife[slot] != 0 && ((minX >= left && minX <= right) || (maxX <= right && maxX >= left))) {
                int bulletTop = bulletY[slot] - lift;
                if (bulletTop >= top && bulletTop <= bottom && (mask == -1 || (bulletType[slot] & mask) != 0)) {
                    return slot;
                }
            }
            slot += 2;
        }
        return -1;
    }

    public static void addBulletAt(byte type, int startX, int startY, int angle, int speed, short life) {
        addBullet(type, startX, startY, Util.velocityX(angle, speed), Util.velocityY(angle, speed), life);
    }

    private static void addBullet(byte type, int x, int y, int velocityX, int velocityY, short life) {
        if (type == 1 && player.state == 4 && player.frame > 15 && player.frame < 20) {
            velocityY = -velocityY;
        }

        for (int i = 0; i < 16; i++) {
            if (bulletLife[i] == 0) {
                bulletLife[i] = (short) ((life << 1) & 0xffff);
                bulletType[i] = type;
                bulletX[i] = x;
                bulletY[i] = y;
                bulletVelX[i] = velocityX;
                bulletVelY[i] = velocityY;
                if (type == 4) {
                    bulletDelay[i] = 1;
                }
                return;
            }
        }
    }

    public static void clearBullet(int num) {
        bulletLife[num] = 0;
    }

    private static void drawBullets(Graphics g) {
        try {
            for (int i = 0; i < 16; i++) {
                if (bulletLife[i] != 0) {
                    bulletFrame = 0;
                    switch (bulletType[i]) {
                        case 4:
                            bulletFrame = 26 + bulletLife[i] % 4;
                            break;
                        default:
                            break;
                    }
                    if (bulletDelay[i] > 0) {
                        bulletDelay[i] = (byte) (bulletDelay[i] - 1);
                    } else if (bulletType[i] == 1) {
                        Sprites.draw(g, Sprites.sprites[42], (bulletX[i] - baseX) >> 12, bulletY[i] >> 12, weaponLevel, -1, null, 20);
                    } else {
                        Util.drawActorFrame(g, bulletFrame, 0, (bulletX[i] - baseX) >> 12, bulletY[i] >> 12, null);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("DMGame::drawBullets Exception ").append(e.getMessage()).toString());
        }
    }

    private static void allocEffects() {
        effectX = new int[11];
        effectY = new int[11];
        effectVelX = new int[11];
        effectVelY = new int[11];
        effectKind = new byte[11];
        effectStep = new byte[11];
        effectDelay = new byte[11];
        effectTimer = new byte[11];
        effectOwner = new byte[11];

        for (int i = 0; i < 10; i++) {
            effectStep[i] = -1;
        }
    }

    private static void freeEffects() {
        effectX = null;
        effectY = null;
        effectVelX = null;
        effectVelY = null;
        effectStep = null;
        effectKind = null;
        effectTimer = null;
        effectDelay = null;
        effectOwner = null;
    }

    private static void updateEffects() {
        for (int i = 0; i < 10; i++) {
            if (effectStep[i] != -1) {
                if (effectOwner[i] == -1) {
                    effectY[i] -= currentScroll;
                }

                if (effectTimer[i] <= effectDelay[i]) {
                    effectX[i] += effectVelX[i];
                    effectY[i] += effectVelY[i];
                }

                if (effectTimer[i] == 0) {
                    effectTimer[i] = effectDelay[i];
                    if (effectStep[i] != -1) {
                        effectStep[i]++;
                    }

                    // -1 ends the script, -2 loops it, other negative entries take an extra step
                    if (effectScript[effectKind[i]][effectStep[i]] == -1) {
                        effectStep[i] = -1;
                    } else if (effectScript[effectKind[i]][effectStep[i]] == -2) {
                        effectStep[i] = 0;
                    } else if (effectScript[effectKind[i]][effectStep[i]] != -3 && effectScript[effectKind[i]][effectStep[i]] != -4 && (effectScript[effectKind[i]][effectStep[i]] & ~0x7fff) != 0) {
                        effectStep[i]++;
                    }
                } else {
                    effectTimer[i]--;
                }
            }
        }
    }

    public static void cancelEffectsOwnedBy(int owner) {
        for (int i = 0; i < 10; i++) {
            if (effectOwner[i] == owner) {
                effectStep[i] = -1;
            }
        }
    }

    public static void clearPlayerEffects() {
        for (int i = 2; i < 10; i++) {
            effectStep[i] = -1;
        }
    }

    public static int addEffect(byte id, int x, int y, int velX, int velY, byte speed) {
        return addEffectFull(id, x, y, velX, velY, speed, -1);
    }

    public static int addEffectOn(byte id, Actor actor, int velX, int velY, byte speed) {
        return addEffectFull(id, actor.posX, actor.posY, velX, velY, speed, -1);
    }

    // Effects other than kind 0 may only take the first two slots; 10 means no slot was free.
    public static int addEffectFull(byte id, int x, int y, int velX, int velY, byte speed, int actorId) {
        for (int i = 0; i < 10; i++) {
            if (id == 0 || i < 2) {
                if (effectStep[i] == -1) {
                    effectOwner[i] = (byte) (actorId & 255);
                    if (actorId != -1) {
                        effectX[i] = x >> 12;
                        effectY[i] = y >> 12;
                    } else {
                        effectX[i] = x;
                        effectY[i] = y;
                    }

                    effectVelX[i] = velX;
                    effectVelY[i] = velY;
                    effectStep[i] = 0;
                    effectKind[i] = id;
                    effectTimer[i] = effectDelay[i] = speed;
                    return i;
                }
            } else {
                return 10;
            }
        }

        return 10;
    }

    private static void drawAimMarker(Graphics g) {
        Background.resetClip(g);
        int color = -16777216;
        int step;
        step = Background.frameCount << 4 & 511;
        if (step > 255) {
            step = 511 - step;
        }


        if (!bombOnTarget) {
            // With nothing under the aim point the pulse is grey; over a target it is red only.
            color |= step | step << 8 | step << 16;
        } else {
            color |= step << 16;
        }
        g.setColor(color);
        int px = player.posX - baseX >> 12;
        int py = player.posY >> 12;
        py -= 72;
        g.drawRect((px - 8), py - 1, 5, 2);
        g.drawRect((px + 3), py - 1, 5, 2);
        g.drawRect((px) - 1, py - 8, 2, 5);
        g.drawRect((px) - 1, py + 3, 2, 5);
    }

    private static void drawTargetMarker(Graphics graphics) {
        Background.resetClip(graphics);
        if (lockedTarget == null) {
            return;
        } else {
            int targetX = (lockedTarget.posX >> 12) - (baseX >> 12);
            int targetY = lockedTarget.posY >> 12;
            if (targetX > 166 || targetX < 0 || targetY < 0 || targetY > 210) {
                lockedTarget = player.claimTopmost();
                if (lockedTarget == null) {
                    return;
                }

                targetX = (lockedTarget.posX >> 12) - (baseX >> 12);
                targetY = lockedTarget.posY >> 12;
            }


            if (lockedTarget.type == 30) {
                targetY -= 56;
                targetX -= 6;
            }


            Sprites.draw(graphics, Sprites.sprites[41], targetX, targetY, 0, 0, null, 20);
            return;
        }
    }

    private static void drawEffects(Graphics g, int layerFilter) {
        if (!blocked) {
            try {
                for (int i = 0; i < 10; i++) {
                    if (effectStep[i] != -1 && effectTimer[i] <= effectDelay[i]) {

                        switch (effectKind[i]) {
                            case 6:
                            case 10:
                            case 11:
                                if (layerFilter != 0) {
                                    continue;
                                }
                                break;
                            case 13:
                            case 14:
                            case 16:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                if (layerFilter != 1) {
                                    continue;
                                }
                                break;
                            default:
                                if (layerFilter != 2) {
                                    continue;
                                }
                        }

                        if (effectScript[effectKind[i]][effectStep[i]] == -3) {
                            Background.resetClip(g);
                            g.setColor(-65536 + (i & 15) * 4112);
                            int ex = effectX[i] - baseX >> 12;
                            int ey = effectY[i] >> 12;
                            g.drawLine(ex, ey, ex + (effectVelX[i] >> 10), ey + (effectVelY[i] >> 10));
                        } else if (effectScript[effectKind[i]][effectStep[i]] != -4 && effectStep[i] != -1) {
                            if (effectOwner[i] == -1) {
                                Util.drawSprite(g, effectScript[effectKind[i]][effectStep[i]], effectX[i] - baseX >> 12, effectY[i] >> 12);
                            } else {
                                try {
                                    Util.drawSprite(g, effectScript[effectKind[i]][effectStep[i]], (Actor.actors[effectOwner[i]].posX - baseX >> 12) + effectX[i], (Actor.actors[effectOwner[i]].posY >> 12) + effectY[i]);
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void openFinisherWindow() {
        showBanner((short) 6, 1);
        finisherWindow = true;
        finisherStartTime = System.currentTimeMillis();
    }

    public static void checkFinisherWindow(Actor target, int delay) {
        if (System.currentTimeMillis() - finisherStartTime < delay) {
            if (instance.hasFlag(16777216L) && !boostActive && player.state != 9 && player.state != 5 && player.state != 8) {
                boostActive = true;
                finisherTarget = target;
                Actor.spawnTable((short) 38, player.posX, player.posY);
            }
        } else if (!boostActive) {
            finisherWindow = false;
            if (target.type == 35) {
                if (level == 6) {
                    bossScriptStep = 4;
                    showBanner((short) 9, 1);
                    Actor.spawnTable((short) 39, target.posX, target.posY);
                } else if (level == 7) {
                    target.health += kindHealth[35] / 10;
                    showBanner((short) 9, 1);
                }
            }
        }
    }

    private static void allocSpawns() {
        spawnX = new int[4];
        spawnY = new int[4];
        spawnReload = new byte[4];
        spawnTimer = new byte[4];
        spawnKind = new byte[4];
        spawnRemaining = new byte[4];
        spawnState = new byte[4];
        spawnParam = new byte[4];
        spawnRewardKind = new short[4];

        for (int i = 0; i < 4; i++) {
            spawnState[i] = -1;
        }
    }

    private static void updateSpawns() {
        for (int i = 0; i < 4; i++) {
            if (spawnRemaining[i] > 0) {
                if (spawnTimer[i] == 0) {
                    spawnTimer[i] = spawnReload[i];
                    spawnRemaining[i] = (byte) (spawnRemaining[i] - 1);
                    Actor spawned = Actor.spawnFromTable((short) spawnKind[i], spawnX[i], spawnY[i], (byte) (i & 255));
                    spawned.setAction(spawnParam[i], 0);
                } else {
                    spawnTimer[i] = (byte) (spawnTimer[i] - 1);
                }
            }
        }
    }

    private static void addSpawn(byte type, int x, int y, byte count, byte reloadTime, byte initialDelay, byte param, short flags) {
        if (count == 6) {
            count = 4;
        } else if (count == 4) {
            count = 2;
        }

        for (int i = 0; i < 4; i++) {
            if (spawnState[i] == -1) {
                spawnTimer[i] = initialDelay;
                spawnReload[i] = reloadTime;
                spawnRemaining[i] = count;
                spawnState[i] = count;
                spawnX[i] = x;
                spawnY[i] = y;
                spawnKind[i] = type;
                spawnParam[i] = param;
                spawnRewardKind[i] = flags;
                return;
            }
        }
    }

    private static void loadLevel(int lvl) {
        try {

            System.gc();
            if (mapImage == null) {
                mapImage = Image.createImage(216, 264);
            }

            if (mapGraphics == null) {
                mapGraphics = mapImage.getGraphics();
            }

            bufferRow = -1;
            bufferSrcX = 0;
            ringTopY = 0;
            tileSheet = null;
            System.gc();
            byte[] data = null;
            tileSetIndex = 0;
            String fileString = null;
            if (lvl != 1 && lvl != 4) {
                if (lvl != 2 && lvl != 6) {
                    if (lvl != 3 && lvl != 7) {
                        fileString = "water.png";
                        tileSetIndex = 3;
                    } else {
                        fileString = "desert.png";
                        tileSetIndex = 2;
                    }
                } else {
                    fileString = "city.png";
                    tileSetIndex = 1;
                }
            } else {
                fileString = "sky.png";
                tileSetIndex = 0;
            }

            // Level 0 outside lesson mode, or any level in lesson mode, overrides the background
            // chosen above.
            if (lvl == 0 && !lessonMode) {
                fileString = "water.png";
                tileSetIndex = 3;
            } else if (lessonMode) {
                if (lessonIndex == 1 || lessonIndex == 2) {
                    fileString = "desert.png";
                    tileSetIndex = 2;
                } else {
                    fileString = "water.png";
                    tileSetIndex = 3;
                }
            }

            data = Util.readBytes(fileString);
            tileSheet = Image.createImage(data, 0, data.length);
            // The sheet holds frames 24 pixels wide, so sheetColumns is the number of tiles across
            // it.
            sheetColumns = tileSheet.getWidth() / 24;
            data = null;
            if (lvl == 0 && !lessonMode) {
                data = Util.readBytes("l0");
            } else if (lessonMode) {
                // Bonus maps are named "l9" followed by lessonIndex + 2; lessonIndex 0 gives "l92".
                data = Util.readBytes(new StringBuffer().append("l9").append(lessonIndex + 2).toString());
            } else {
                data = Util.readBytes(new StringBuffer().append("l").append(lvl).toString());
            }

            // Header: map width and height as little-endian shorts, then the tile ids.
            int pos = 0;
            int pos2 = pos + 1;
            mapWidth = data[pos] & 255;
            pos = pos2 + 1;
            mapWidth |= data[pos2] << 8;
            pos2 = pos + 1;
            mapRows = data[pos] & 255;
            pos = pos2 + 1;
            mapRows |= data[pos2] << 8;
            tileIds = new byte[mapWidth * mapRows];
            worldWidth = (mapWidth * 24) << 12;

            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = data[pos];
                pos = pos + 1;
            }

            mapScrollY = ((mapRows - 4) * 24) - 220;
            mapScrollY <<= 12;
            baseX = (((mapWidth * 24) - 176) >> 1) << 12;
            pos2 = pos + 1;
            int eventCount = data[pos] & 255;
            pos = pos2 + 1;
            eventCount |= data[pos2] << 8 & 65280;
            eventPositions = new int[eventCount];
            eventColumns = new byte[eventCount];
            eventIds = new byte[eventCount];
            eventIndex = 0;

            for (int i = 0; i < eventCount; i++) {
                eventColumns[i] = data[pos];
                pos = pos + 1;
                eventPositions[i] = data[pos] & 255;
                pos = pos + 1;
                eventPositions[i] |= data[pos] << 8 & 65280;
                pos = pos + 1;
                eventPositions[i]++;
                eventPositions[i] *= 24;
                eventPositions[i] <<= 12;
                eventIds[i] = data[pos];
                pos = pos + 1;
            }

            initMapView(mapScrollY >> 12);
            levelStartY = mapScrollY;
            return;
        } catch (Exception e) {
        }
    }

    private static void freeLevel() {
        mapImage = null;
        mapGraphics = null;
        tileSheet = null;
        eventPositions = null;
        eventColumns = null;
        eventIds = null;
        tileIds = null;
    }

    /**
     * Ends the level, cleared (state 1, with its sound) or failed (state 2): stops the player and
     * sets the fly-off target on the level-end screen (10). switchScreen runs before player is
     * read.
     */
    private static void endLevel(byte newState) {
        if (newState == 1) {
            Util.playSound(6);
        }
        targetScroll = 0;
        currentScroll = 0;

        switchScreen(10, false, -1);
        // State 6 keeps the player's motion and only resets the friendlyCraft speed and vertical
        // velocity. Any other state stops all movement and returns to the idle frame.
        if (player.state != 6) {
            player.state = 0;
            player.setFrameRange((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 2, 12);
            player.velY = 0;
            player.targetVelY = 0;
            player.accelY = 0;
            player.velX = 0;
            player.targetVelX = 0;
            player.accelX = 0;
        } else if (player.state == 6) {
            friendlyCraft.curSpeed = 1024;
            friendlyCraft.targetSpeed = 1024;
            player.velY = 0;
        }
        if (newState == 1) {
            phase = 1;
            lastTick = 0L;
            levelCleared = true;
        }
        if (newState == 2) {
            phase = 1;
            lastTick = 0L;
            levelCleared = false;
            bannerShowing = false;
            if (towState == towOff) {
                exitPending = true;
            }
            // The fly target and step values differ per branch. Level end uses a fixed camera
            // Y, level 0 outside lesson mode follows the player on both axes, and
            // other levels pin Y at 389120.
            flyToY = 184320;
            flyStepY = 9472;
            flyToX = player.posX;
            flyStepX = 0;
        } else if (level == 0 && !lessonMode) {
            flyToY = player.posY;
            flyStepY = 9472;
            flyToX = player.posX;
            flyStepX = 0;
        } else {
            flyToX = player.posX;
            flyStepX = 0;
            flyStepY = 8192;
            flyToY = 389120;
        }
        endingType = newState;
    }

    /**
     * Map event type 8. No code in the game keeps any wave state, so there is nothing to close
     * here; the event only advances the event cursor like the others.
     */
    private static void endWave() {
    }

    /** Runs every map event the scroll position has reached, then updates the scene. */
    private static void updateEvents() {
        baseX = (worldWidth - 720896 >> 12) * (player.posX / (mapWidth * 24));
        if (player.posX > worldWidth - 47104) {
            baseX = (worldWidth - 720896 >> 12) * ((worldWidth - 47104) / (mapWidth * 24));
        }
        if (!exitPending && !blocked) {
            while (eventIndex < eventPositions.length && eventPositions[eventIndex] > mapScrollY - 98304) {
                highlightIndex = eventIds[eventIndex] & 0xff;
                short[] event = Actor.eventTable[highlightIndex];
                short type = event[0];
                if (forceLevelClear) {
                    forceLevelClear = false;
                    type = 10;
                }
                switch (type) {
                    case 0:
                        {
                            if (level == 5 && event[1] == 33) {
                                event[1] = 34;
                            }
                            if (event[1] != 44) {
                                int[] spawn = Actor.actorDefs[event[1]];
                                Actor actor = Actor.spawn((short) (spawn[0] & 0xffff),
                                        (eventColumns[eventIndex] + event[2]) * 98304, event[3] * 98304 - 98304);
                                if (actor != null) {
                                    actor.setAction((short) (event[4] & 0xffff), 0);
                                    actor.frameMin = (short) (spawn[1] & 0xffff);
                                    actor.frameMax = (short) (spawn[2] & 0xffff);
                                    actor.frameDir = 1;
                                    actor.frame = actor.frameMin;
                                    actor.frameDelay = (byte) (spawn[3] & 0xff);
                                    actor.flags = spawn[4];
                                    actor.posX += spawn[5] * 98304;
                                    actor.posY += spawn[6] * 98304;
                                    actor.setBounds(spawn[7], spawn[8], spawn[9], spawn[10]);
                                    actor.setMaxHealth(spawn[11]);
                                    if (actor.type == 14) {
                                        Actor.actors[actor.findFirstChild()].dropKind = event[5];
                                    } else {
                                        actor.dropKind = event[5];
                                    }
                                }
                            }
                            break;
                        }
                    case 1:
                        addSpawn((byte) (event[1] & 0xff), (eventColumns[eventIndex] + event[2]) * 24 << 12,
                                event[3] * 98304 - 98304, (byte) (event[4] & 0xff), (byte) (event[5] & 0xff),
                                (byte) (event[6] & 0xff), (byte) (event[7] & 0xff), event[8]);
                        break;
                    case 5:
                        if ((flags & event[1]) != 0) {
                            // jump the scroll position and rewind the event cursor to match
                            mapScrollY += event[2] * 98304;
                            while (eventIndex >= 0 && eventPositions[eventIndex] < mapScrollY) {
                                eventIndex--;
                            }
                            eventIndex++;
                            scrollJumped = true;
                            return;
                        }
                        eventIndex++;
                        return;
                    case 6:
                        if ((flags & event[1]) == 0) {
                            mapScrollY += event[2] * 98304;
                            while (eventIndex >= 0 && eventPositions[eventIndex] < mapScrollY) {
                                eventIndex--;
                            }
                            eventIndex++;
                            scrollJumped = true;
                            return;
                        }
                        eventIndex++;
                        return;
                    case 7:
                        if (lessonMode) {
                            showTextPage(lessonTextId(event[1], lessonIndex));
                            break;
                        }
                        showTextPage(event[1]);
                        break;
                    case 8:
                        endWave();
                        break;
                    case 9:
                        {
                            short jump = 0;
                            if (event[1] >= 1 && event[1] <= 5 && lessonCheckFailed(event[1], lessonIndex)) {
                                jump = event[2];
                                if (lessonIndex == 1) {
                                    jump = event[1] == 2 ? (short) 30 : (short) 20;
                                } else if (lessonIndex == 2) {
                                    jump = 22;
                                }
                            }
                            switch (event[1]) {
                                case 7:
                                    {
                                        jump = event[2];
                                        int sequence = 53 + level;
                                        if (level == 2) {
                                            sequence = 63;
                                        } else if (level == 8) {
                                            sequence = 67;
                                        }
                                        showTextPage(sequence);
                                        break;
                                    }
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    {
                                        jump = event[2];
                                        short offset = event[1];
                                        if (level == 2) {
                                            if (event[1] == 8) {
                                                offset = 16;
                                            } else if (event[1] == 9) {
                                                offset = 18;
                                            }
                                        } else if (level == 6) {
                                            if (event[1] == 8) {
                                                offset = 13;
                                            } else if (event[1] == 9) {
                                                offset = 12;
                                            }
                                        }
                                        showTextPage(53 + offset);
                                        if (event[1] == 9) {
                                            controlsEnabled = false;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (jump == 0) {
                                break;
                            }
                            mapScrollY += jump * 98304;
                            while (eventIndex >= 0 && eventPositions[eventIndex] < mapScrollY) {
                                eventIndex--;
                            }
                            eventIndex++;
                            scrollJumped = true;
                            return;
                        }
                    case 10:
                        endLevel((byte) 1);
                        break;
                    case 11:
                        addEffect((byte) (19 + (Util.random(0, 2) << 1) & 0xff),
                                (eventColumns[eventIndex] - Util.random(0, 9)) * 98304, -98304,
                                Util.random(-2048, -4096), 0, (byte) 96);
                        break;
                    case 12:
                        addEffect((byte) (18 + (Util.random(0, 2) << 1) & 0xff),
                                (eventColumns[eventIndex] + Util.random(0, 9)) * 98304, -73728,
                                Util.random(2048, 4096), 0, (byte) 96);
                        break;
                    case 17:
                        bannerTimer = 0;
                        switch (event[1]) {
                            case 0:
                                showBanner((short) 3, 0);
                                break;
                            case 1:
                                showBanner((short) 0, 0);
                                break;
                            case 2:
                                isTransparent = true;
                                if (level == 2 && eventIndex == 37) {
                                    isTransparent = false;
                                }
                                showBanner((short) 4, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                eventIndex++;
            }
            updateSpawns();
            return;
        }
        steerToTowHook();
    }

    private static void initMapView(int scrollPos) {
        colStart = 0;
        rowStart = scrollPos / 24;
        bufferRow = rowStart;
        ringTopY = 0;
        bufferSrcX = 0;
        fillMapBuffer(mapGraphics, 0, 0);
    }

    /** Draws the map from the ring buffer image, whose rows wrap at a height of 264. */
    private static void drawMap(Graphics graphics, int x, int y) {
        try {
            colStart = 0;
            rowStart = y / 24;
            subOffsetX = -(x % 24);
            subOffsetY = -(y % 24);
            if (scrollJumped) {
                scrollJumped = false;
                ringTopY -= 24;
                if (ringTopY < 0) {
                    ringTopY += 264;
                }
            }
            if (rowStart != bufferRow) {
                if (bufferRow > rowStart) {
                    ringTopY -= 24;
                    if (ringTopY < 0) {
                        ringTopY += 264;
                    }
                    scaleFactor = 0;
                }
                bufferRow = rowStart;
                if (scaleFactor > -1) {
                    drawTileRow(0, rowStart + 10 * scaleFactor, 0, ringTopY + 240 * scaleFactor);
                }
            }
            bufferSrcX = x;
            regionW = 216 - bufferSrcX;
            regionH = 264 - ringTopY;
            Background.resetClip(graphics);
            subOffsetX = 0;
            graphics.drawRegion(mapImage, bufferSrcX, ringTopY, regionW, regionH, 0, subOffsetX, subOffsetY, 20);
            graphics.drawRegion(mapImage, bufferSrcX, 0, regionW, ringTopY, 0, subOffsetX, regionH + subOffsetY, 20);
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("DMGame::drawMap Exception ").append(e.getMessage())
                    .toString());
            return;
        }
    }

    private static void drawTileRow(int col, int row, int x, int y) {
        if (y >= 264) {
            y -= 264;
        }
        tileIndex = col + row * mapWidth;
        for (int i = 0; i < 9; i++) {
            debugX = tileIds[tileIndex];
            int transform = applyTileTransform();
            mapGraphics.drawRegion(tileSheet, debugX % sheetColumns * 24, debugX / sheetColumns * 24, 24, 24,
                    transform, x, y, 20);
            x += 24;
            tileIndex++;
        }
    }

    /** Maps an alias tile id to its source tile and returns the transform to draw it with. */
    private static int applyTileTransform() {
        byte transform = 0;
        if (debugX >= tileAliases[tileSetIndex][0][0]) {
            short base = (short) tileAliases[tileSetIndex][0][0];
            transform = tileAliases[tileSetIndex][debugX - base][2];
            debugX = tileAliases[tileSetIndex][debugX - base][1];
        }
        return transform;
    }

    private static void fillMapBuffer(Graphics graphics, int x, int y) {
        int startX = x;
        graphics.setColor(-16777216);
        tileIndex = colStart + rowStart * mapWidth;
        debugHeight = 9;
        debugColor = 11;
        Background.setClip(graphics, 0, 0, 216, 264);
        int row = 0;
        while (row < debugColor) {
            int rowStart = tileIndex;
            if (tileIndex >= tileIds.length) {
                return;
            }
            int col = 0;
            while (col < debugHeight) {
                debugX = tileIds[tileIndex];
                int transform = applyTileTransform();
                tileSrcY = debugX / sheetColumns * 24;
                debugY = debugX % sheetColumns * 24;
                try {
                    graphics.drawRegion(tileSheet, debugY, tileSrcY, 24, 24, transform, x, y, 20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                col++;
                tileIndex++;
                x += 24;
            }
            x = startX;
            tileIndex = rowStart;
            row++;
            tileIndex += mapWidth;
            y += 24;
        }
    }

    private static void drawLoadScreen(Graphics g) {
        Background.setClip(g, 0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(13224393);
        Background.setClip(g, 6, 200, 163, 6);
        g.drawRect(6, 200, 162, 5);
        g.fillRect(7, 202, 162 * Util.loadProgress / 100, 2);
        Background.resetClip(g);
        if (loaderKind == 1) {
            if (level == 0 && !lessonMode) {
                Background.setTextStyle(55);
                int spacing = 76 / (Util.texts[34].length() - 1);
                for (int i = 0; i < Util.texts[34].length(); i++) {
                    Background.drawText(g, String.valueOf(Util.texts[34].charAt(i)), 50 + spacing * i, 135, 2);
                }
                Background.setTextStyle(56);
                Sprites.draw(g, Sprites.sprites[0], 88, 110, 0, 0, null, 0);
            } else if (lessonMode) {
                Sprites.draw(g, Sprites.sprites[0], 88, 110, 0, 0, null, 0);
            } else {
                Background.setClip(g, 0, 0, 176, 189);
                Background.drawLines(g, loadingText, 86, loadTextY, 0, lineCount, 2);
                Background.setClip(g, 0, 0, 176, 220);
            }
        } else if (loaderKind == 2) {
            Background.setClip(g, 0, 0, 176, 220);
            Sprites.draw(g, Sprites.sprites[0], 88, 110, 0, 0, null, 0);
        }
        if (Util.loadProgress == 100 && loaderKind == 1 && (Background.frameCount & 0xf) > 2) {
            Background.drawText(g, Util.texts[126], 88, 190, 2);
        }
        if (loaderKind != 1 || loaderKind == 1 && Util.loadProgress != 100) {
            Background.drawText(g, Util.loadProgress + "%",
                    88, 190, 2);
        }
        if (justShown && Util.loadProgress == 100 && loaderKind == 1) {
            justShown = false;
            Background.drawText(g, Util.texts[126], 88, 190, 2);
        }
    }

    public static void disableFlags() {
        collisionFlags[19] = false;
        collisionFlags[20] = false;
        collisionFlags[21] = false;
        collisionFlags[30] = false;
        collisionFlags[32] = false;
        collisionFlags[66] = false;
        collisionFlags[64] = false;
        collisionFlags[69] = false;
        collisionFlags[71] = false;
        collisionFlags[72] = false;
        collisionFlags[78] = false;
    }

    /**
     * Enables all 100 collision ids, disables a fixed set, then re-enables the id that belongs to
     * this levelNo. States 1 and 4 also disable ids 6, 14, 17, 24 and 27 to 33. Id 28 is always
     * turned back on afterwards.
     */
    private static void setFlagsForLevel(byte levelNo) {
        int id = 0;
        for (/**/; id < 100; id++) {
            collisionFlags[id] = true;
        }
        collisionFlags[7] = false;
        collisionFlags[59] = false;
        collisionFlags[60] = false;
        collisionFlags[61] = false;
        collisionFlags[62] = false;
        collisionFlags[63] = false;
        if (levelNo == 1 || levelNo == 4) {
            collisionFlags[6] = false;
            collisionFlags[14] = false;
            collisionFlags[17] = false;
            collisionFlags[24] = false;
            collisionFlags[27] = false;
            for (id = 27; id <= 33; id++) {
                collisionFlags[id] = false;
            }
        }
        collisionFlags[28] = true;
        switch (levelNo) {
            case 0:
                collisionFlags[61] = true;
                break;
            case 1:
                collisionFlags[7] = true;
                break;
            case 3:
                collisionFlags[59] = true;
                break;
            case 4:
                collisionFlags[60] = true;
                break;
            case 5:
                collisionFlags[61] = true;
                break;
            case 6:
                collisionFlags[62] = true;
                break;
            case 7:
                collisionFlags[62] = true;
                break;
            case 8:
                collisionFlags[63] = true;
                break;
        }
    }

    private static void stepLoad() {
        if (Util.loadProgress >= 0 && Util.loadProgress <= 4 || Util.loadProgress == 25
                || Util.loadProgress >= 43 && Util.loadProgress <= 55 || Util.loadProgress == 66) {
            if (Util.loadProgress != 3 && Util.loadProgress != 50 && Util.loadProgress != 54
                    && Util.loadProgress != 55 && Util.loadProgress != 57 && Util.loadProgress != 66) {
                if (Util.loadProgress == 4) {
                    if (!Util.storyInProgress) {
                        Sprites.load(4, Sprites.sprites[4], false);
                    }
                } else {
                    Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], false);
                }
            } else {
                Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], true);
            }
        } else if (Util.loadProgress == 10) {
            titleImage = null;
            moreGamesUrl = getWapLink();
        } else if (Util.loadProgress == 20) {
            Util.beginTextLoad();
        } else if (Util.loadProgress == 70) {
            Util.loadTextPart(0);
        } else if (Util.loadProgress == 75) {
            Util.loadTextPart(1);
        } else if (Util.loadProgress == 80) {
            Util.loadTextPart(2);
        } else if (Util.loadProgress == 85) {
            Util.loadTextPart(3);
        } else if (Util.loadProgress == 88) {
            Util.loadTextPart(4);
        } else if (Util.loadProgress == 90) {
            Util.cacheSoundSet(false, false);
        } else if (Util.loadProgress == 100) {
            switchScreen(nextScreen, true, -1);
            System.gc();
            return;
        }
        Util.loadProgress++;
    }

    private static void stepLevelLoad() {
        if (Util.loadProgress >= 5 && Util.loadProgress <= 36 || Util.loadProgress >= 39
                && Util.loadProgress <= 42 || Util.loadProgress == 58 || Util.loadProgress >= 59
                && Util.loadProgress <= 72 && Util.loadProgress != 66 && Util.loadProgress != 68
                && Util.loadProgress != 70 && Util.loadProgress != 64 || Util.loadProgress == 78) {
            if (Util.loadProgress != 8 && Util.loadProgress != 13 && Util.loadProgress != 18
                    && Util.loadProgress != 23 && Util.loadProgress != 28 && Util.loadProgress != 32
                    && Util.loadProgress != 36 && Util.loadProgress != 42 && Util.loadProgress != 64
                    && Util.loadProgress != 69 && Util.loadProgress != 67
                    && Util.loadProgress != 72 && Util.loadProgress != 78) {
                Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], false);
            } else {
                Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], true);
            }
        } else if (Util.loadProgress == 0) {
            if (gameOver) {
                gameOver = false;
                unloadAssets();
            }
            languageStrip = null;
            setFlagsForLevel((byte) level);
            Sprites.free(Sprites.sprites[1]);
            Sprites.free(Sprites.sprites[0]);
            Sprites.free(Sprites.sprites[57]);
        } else if (Util.loadProgress == 3) {
            Sprites.free(Sprites.sprites[2]);
            Sprites.cacheA = null;
            Sprites.cacheB = null;
            Sprites.free(Sprites.sprites[3]);
            Sprites.free(Sprites.sprites[4]);
            for (int idx = 43; idx <= 47; idx++) {
                Sprites.free(Sprites.sprites[idx]);
            }
            Sprites.free(Sprites.sprites[66]);
            linkImage = null;
            noLinkImage = null;
            Util.cacheSoundSet(true, true);
            System.gc();
        } else if (Util.loadProgress == 50) {
            curtainPos = 0;
            curtainTarget = 22;
            curtainActive = true;
            Actor.initPool();
        } else if (Util.loadProgress == 81) {
            loadLevel(level);
        } else if (Util.loadProgress == 85) {
            allocEffects();
        } else if (Util.loadProgress == 88) {
            allocBullets();
            clearTowPlane();
        } else if (Util.loadProgress == 90) {
            resetLevel(true);
            livesLost = 0;
        }
        if (Util.loadProgress == 100) {
            if (instance.hasAnyFlag()) {
                tipsBuilt = false;
                switchScreen(nextScreen, false, -1);
                System.gc();
                return;
            }
        } else {
            Util.loadProgress++;
        }
    }

    private static void runPlainSteps() {
        if (Util.loadProgress != 3 && Util.loadProgress != 4 && Util.loadProgress != 25 && Util.loadProgress != 37
                && (Util.loadProgress < 43 || Util.loadProgress > 48)
                && (Util.loadProgress < 51 || Util.loadProgress > 53) && Util.loadProgress != 55 && Util.loadProgress != 66) {
            if (Util.loadProgress == 0) {
                doorOpen = false;
                bossReady = false;
                Sprites.portrait = null;
                Sprites.icon = null;
                Sprites.wordmark = null;
                Sprites.imageSlots[0] = null;
                Sprites.imageSlots[1] = null;

                Sprites.free(Sprites.sprites[64]);
            } else if (Util.loadProgress == 1) {
                Sprites.free(Sprites.sprites[55]);
                Sprites.free(Sprites.sprites[51]);
                Sprites.free(Sprites.sprites[52]);
                Sprites.free(Sprites.sprites[53]);
                Sprites.free(Sprites.sprites[39]);
                Sprites.free(Sprites.sprites[40]);
                Sprites.free(Sprites.sprites[41]);
                Sprites.free(Sprites.sprites[42]);
                Sprites.free(Sprites.sprites[67]);
                Sprites.free(Sprites.sprites[57]);
                Sprites.free(Sprites.sprites[68]);
                Sprites.free(Sprites.sprites[38]);
                Sprites.free(Sprites.sprites[70]);
                Sprites.free(Sprites.sprites[58]);
                Sprites.free(Sprites.sprites[71]);
                Sprites.free(Sprites.sprites[72]);
                Sprites.free(Sprites.sprites[7]);

                for (int i = 59; i <= 63; i++)
                    Sprites.free(Sprites.sprites[i]);

                Sprites.free(Sprites.sprites[78]);
                Sprites.free(Sprites.sprites[73]);
                Sprites.free(Sprites.sprites[74]);
                Sprites.free(Sprites.sprites[75]);
                Sprites.free(Sprites.sprites[76]);
                Sprites.free(Sprites.sprites[77]);

                for (int i = 5; i < 37; i++)
                    Sprites.free(Sprites.sprites[i]);
            } else if (Util.loadProgress == 2) {
                unloadAssets();
            } else if (Util.loadProgress == 80) {
                Util.cacheSoundSet(true, false);
            } else if (Util.loadProgress == 83) {
                Sprites.load(1, Sprites.sprites[1], false);
                Sprites.load(2, Sprites.sprites[2], true);
            } else if (Util.loadProgress == 85) {
                languageStrip = loadImage(4);
                // The strip is cut into one slice per entry of Util.languageFiles; for example, a
                // 400-pixel-wide image with 8 frames gives 50-pixel slices. An empty frames array
                // would divide by zero.
                languageCellWidth = languageStrip.getWidth() / Util.languageFiles.length;
                languageCellHeight = languageStrip.getHeight();
            }
        } else if (Util.loadProgress != 37 && Util.loadProgress != 64 && Util.loadProgress != 55 && Util.loadProgress != 66) {
            if (Util.loadProgress == 4) {
                if (!Util.storyInProgress) {
                    Sprites.load(4, Sprites.sprites[4], false);
                }
            } else
                Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], false);
        } else {
            Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], true);
        }

        if (Util.loadProgress == 100) {
            lessonMode = false;
            switchScreen(nextScreen, false, -1);
            System.gc();
            return;
        }
        Util.loadProgress++;
    }

    private static void stepEndingLoad() {
        if (Util.loadProgress == 10) {
            unloadAssets();
        } else if (Util.loadProgress == 20) {
            Util.texts[44] = Util.wrapText(Util.texts[44], boardWidth - 10);
        } else if (Util.loadProgress == 30) {
            Util.texts[68] = Util.wrapText(Util.texts[68], 166);
        } else if (Util.loadProgress == 50) {
            loadEndingSprites();
        } else if (Util.loadProgress == 100) {
            switchScreen(nextScreen, true, -1);
            System.gc();
            return;
        }
        Util.loadProgress++;
    }

    private static void stepReportLoad() {
        if (Util.loadProgress == 1 ||
                Util.loadProgress == 57 || Util.loadProgress == 64) {
            if (Util.loadProgress != 64 && Util.loadProgress != 57)
                Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], false);
            else
                Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], true);
        }

        if (Util.loadProgress == 0) {
            Sprites.free(Sprites.sprites[67]);

            for (int i = 5; i < 37; i++)
                Sprites.free(Sprites.sprites[i]);
        } else if (Util.loadProgress == 20) {
            Sprites.portrait = null;
            Sprites.icon = null;

            Sprites.free(Sprites.sprites[39]);
            Sprites.free(Sprites.sprites[40]);
            Sprites.free(Sprites.sprites[41]);
            Sprites.free(Sprites.sprites[42]);
        } else if (Util.loadProgress == 40) {
            byte[] bgData = Sprites.applyPalette(readBytes(3, 41), keyBytes(9));
            Sprites.imageSlots[0] = Image.createImage(bgData, 0, bgData.length);
        } else if (Util.loadProgress == 50) {
            byte[] enemyData = Sprites.applyPalette(readBytes(3, 41), keyBytes(10));
            Sprites.imageSlots[1] = Image.createImage(enemyData, 0, enemyData.length);
        } else if (Util.loadProgress == 70) {
            byte[] wordData = Sprites.applyPalette(readBytes(3, 53), keyBytes(6));
            Sprites.wordmark = Image.createImage(wordData, 0, wordData.length);
        } else if (Util.loadProgress == 100) {
            switchScreen(nextScreen, true, -1);
            System.gc();
            return;
        }
        Util.loadProgress++;
    }

    private static void loadLinkImages() {
        if (Util.loadProgress == 10) {
            try {
                // A missing linkImage leaves the field as it was, while a missing background image is
                // explicitly cleared, so later drawing has to allow for either being null.
                linkImage = loadImage("/WapLink1.png");
            } catch (Exception e) {
            }
            try {
                noLinkImage = loadImage("/noWapLink1.png");
            } catch (Exception e) {
                noLinkImage = null;
            }
        }
        if (Util.loadProgress == 1) {
            Sprites.free(Sprites.sprites[2]);
            Sprites.free(Sprites.sprites[3]);

            for (int i = 43; i <= 47; i++)
                Sprites.free(Sprites.sprites[i]);
        } else if (Util.loadProgress == 100) {
            switchScreen(nextScreen, true, -1);
            phase = 1;
            // The action is queued only after switchScreen, which suggests switchScreen may reset any
            // queued state. Phase is set to 1 before the queue call.
            goToPage((short) 41, false);
            System.gc();
            return;
        }
        Util.loadProgress++;
    }

    private static void releaseLinkImages() {
        if ((Util.loadProgress >= 43 && Util.loadProgress <= 47) ||
                Util.loadProgress == 2 || Util.loadProgress == 3) {
            if (Util.loadProgress != 44 && Util.loadProgress != 47)
                Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], false);
            else
                Sprites.load(Util.loadProgress, Sprites.sprites[Util.loadProgress], true);
        }
        if (Util.loadProgress == 1) {
            linkImage = null;
            noLinkImage = null;
        } else if (Util.loadProgress == 100) {
            switchScreen(nextScreen, true, -1);
            phase = 1;
            // The action is taken from previousPage, so that value must still hold what it held
            // before this sequence began.
            goToPage(previousPage, true);
            Util.playSound(0);
            System.gc();
            return;
        }
        Util.loadProgress++;
    }

    private static void runMenuSteps() {
        if (Util.loadProgress == 10) {
            Util.beginTextLoad();
        } else if (Util.loadProgress == 20) {
            Util.loadTextPart(0);
        } else if (Util.loadProgress == 30) {
            Util.loadTextPart(1);
        } else if (Util.loadProgress == 40) {
            Util.loadTextPart(2);
        } else if (Util.loadProgress == 50) {
            Util.loadTextPart(3);
        } else if (Util.loadProgress == 60) {
            Util.loadTextPart(4);
        } else if (Util.loadProgress == 80) {
            Util.cacheSoundSet(false, false);
        } else if (Util.loadProgress == 100) {
            switchScreen(nextScreen, true, -1);
            // The page is set after switchScreen so that the level start does not overwrite it.
            setPage((short) 34);
            Util.playSound(0);
            phase = 1;
            System.gc();
            return;
        }
        Util.loadProgress++;
    }

    private static int maxTextWidth(String lines[]) {
        if (lines == null)
            return 0;
        int w = Background.textWidth(lines[0]), w2;
        for (int i = 1; i < lines.length; i++) {
            w2 = Background.textWidth(lines[i]);
            if (w < w2) {
                w = w2;
            }
        }
        return w;
    }

    private static String[] getMenuLabels() {
        // Entries 0 to 3 of a page definition are not labels; each remaining entry is a string
        // index. A definition of length 7 therefore gives 3 labels.
        String[] lines = new String[pageDefs[currentPage].length - 4];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = Util.texts[pageDefs[currentPage][i + 4]];
        }
        return lines;
    }

    private static void drawMenuList(Graphics g, int y, int maxLines, int lineH) {
        String[] lines = getMenuLabels();
        int index, x = 88;
        if (maxLines <= 0)
            maxLines = lines.length;
        byte start = menuStep;
        if (start < 0)
            start = 0;
        y += 5;
        for (int i = 0; i < maxLines; i++) {
            index = (i + start) % lines.length;
            if (i == 1)
                Background.setTextStyle(55);
            Background.drawText(g, lines[index], x, y, 2);
            Background.setTextStyle(56);
            y += lineH;
        }
    }

    private static void drawMenuBox(Graphics g, int x, int y, int maxLines, int lineH) {
        String[] lines = getMenuLabels();

        int w = maxTextWidth(lines);
        if (maxLines <= 0 || maxLines > lines.length) {
            maxLines = lines.length;
        }
        int h = lineH * maxLines;
        if (x < 0)
            x = (176 - (w)) >> 1;
        if (y < 0)
            y = (220 - (h)) >> 1;
        Sprites.drawPanel(g, Sprites.sprites[53], 30, y - 8, 115, h + 30, 67895, 1, 10, 10, true, 5, 7);
        int rowY = y + 5 + 5;
        int index;
        if (menuTopRow < 0) {
            menuTopRow = 0;
        }
        for (int i = 0; i < maxLines; i++) {
            if ((index = (i + menuTopRow) % lines.length) == menuStep) {
                // On pages 51 and 44 the second-to-last row is greyed out once modeUnlocks[1] is
                // at least 1. On page 42 the last row is greyed out unless the next level can be
                // afforded.
                if ((currentPage != 51 && currentPage != 44 || index != lines.length - 2 || modeUnlocks[1] < 1)
                        && (currentPage != 42 || index != lines.length - 1 || canAffordNext())) {
                    drawTiledRow(g, 51, 33, rowY, 109, 6);
                    // on page 42 the second row only blinks once it can be afforded
                    if (currentPage == 42 && (canAffordNext() && index == 1 && (Background.frameCount & 15) > 2 || index != 1)
                            || currentPage != 42) {
                        Background.setTextStyle(55);
                        Background.drawText(g, lines[index], 87, rowY + 10 - (4) - 1, 2);
                        Background.setTextStyle(56);
                    }
                } else {
                    Background.setTextColor(11);
                    drawTiledRow(g, 51, 33, rowY, 109, 6);
                    Background.setTextColor(0);
                    Background.setTextStyle(55);
                    if (currentPage != 42) Background.setTextColor(5);
                    Background.drawText(g, lines[index], 87, rowY + 10 - (4) - 1, 2);
                    Background.setTextColor(0);
                    Background.setTextStyle(56);
                }
            } else {
                if ((currentPage != 51 && currentPage != 44 || index != lines.length - 2 || modeUnlocks[1] < 1)
                        && (currentPage != 42 || index != 1 || canAffordNext())) {
                    drawTiledRow(g, 52, 38, rowY, 99, 6);
                    if (currentPage == 42 && (canAffordNext() && index == 1 && (Background.frameCount & 15) > 2 || index != 1)
                            || currentPage != 42) {
                        Background.drawText(g, lines[index], 87, rowY + 10 - (4) - 1, 2);
                    }
                } else {
                    Background.setTextColor(11);
                    drawTiledRow(g, 52, 38, rowY, 99, 6);
                    Background.setTextColor(0);
                    Background.drawText(g, lines[index], 87, rowY + 10 - (4) - 1, 2);
                }
            }
            rowY += lineH;
        }
        drawUpArrow(g, x + (w >> 1), y - 2, 1);
        drawDownArrow(g, x + (w >> 1), y + h + 7, 1);
    }

    /**
     * Each point by which healthLeft falls short of maxPlayerHealth counts 20; for example, maxPlayerHealth 100 and
     * healthLeft 90 give 200.
     */
    private static int scaledGap(int healthLeft) {
        return (maxPlayerHealth - healthLeft) * 20;
    }

    /**
     * Fills statRows with rows of the form {string id, value, format}. Format 0 is a plain
     * number, 1 a percentage, 2 money, and 3 a string id. Every call resets lastTick.
     */
    private static void setStatsPage(int statsPage) {
        lastTick = 0;
        switch (statsPage) {
            case 0:
                statRows = new int[5][3];
                statRows[0][0] = 38;
                if (gameMode != 0 && gameMode != 1) {
                    statRows[0][1] = playerScore - savedScore;
                } else {
                    statRows[0][1] = playerScore;
                }
                statRows[1][0] = 37;
                // This throws when groundTotal + airTotal is 0. For example, (30 + 10) * 100 /
                // (50 + 0) gives 80.
                statRows[1][1] = (groundKills + airKills) * 100 /
                        (groundTotal + airTotal);
                statRows[1][2] = 1;
                statRows[2][0] = 79;
                // This throws when maxPlayerHealth is 0. For example, health 45 with maxPlayerHealth 90 gives
                // 50.
                statRows[2][1] = player.health * 100 / maxPlayerHealth;
                statRows[2][2] = 1;
                statRows[3][0] = 90;
                statRows[3][1] = livesLost;
                statRows[4][0] = 133;
                statRows[4][1] = pickRating();
                statRows[4][2] = 3;
                visibleLines = 1;
                lineCount = (byte) statRows.length;
                break;
            case 1:
                statRows = new int[5][3];
                statRows[1][0] = 140;
                statRows[1][1] = -scaledGap(player.health);
                statRows[2][0] = 48;
                statRows[2][1] = -(maxEnergy - (playerEnergy >> 12)) * 10;
                statRows[3][0] = 40;
                statRows[3][1] =
                        (maxEscorts - escortCount +
                                (maxBombs - bombs) +
                                (maxMissiles - missileCount)) * 10 +
                                buttonLayout * 150 >= 0 ?
                                (maxEscorts - escortCount +
                                        (maxBombs - bombs) +
                                        (maxMissiles - missileCount)) * -10 -
                                        buttonLayout * 150 : 0;
                statRows[0][0] = 17;
                statRows[0][1] = playerScore - savedScore;
                statRows[4][0] = 45;
                statRows[4][1] = statRows[0][1] + statRows[1][1] +
                        statRows[2][1] + statRows[3][1];
                if (statRows[4][1] < 0) {
                    statRows[4][1] = 0;
                }
                for (int i = 0; i < statRows.length; i++) {
                    statRows[i][2] = 2;
                }
                // The total is added to the running balance in savedCash, and savedScore takes
                // playerScore so that the next gain is counted from this point. The order
                // matters, because row 0 reads the old savedScore.
                cash = statRows[4][1] + savedCash;
                savedScore = playerScore;
                savedCash = cash;
                visibleLines = 0;
                lineCount = (byte) statRows.length;
                break;
            default:
                break;
        }
    }

    /**
     * Picks a rating string id between 134 and 138 by livesLost, where weak health together with a
     * weak ratio drops one grade. The fourth test repeats livesLost <= 2 and so can never match.
     */
    private static int pickRating() {
        int killPercent = (groundKills + airKills) * 100 / (groundTotal + airTotal);
        if (livesLost <= 0) {
            return (player.health < 90) && (killPercent < 80) ? 135 : 134;
        }
        if (livesLost <= 1) {
            return (player.health < 60) && (killPercent < 70) ? 136 : 135;
        }
        if (livesLost <= 2) {
            return (player.health < 40) && (killPercent < 60) ? 137 : 136;
        }
        if (livesLost <= 2) {
            return (player.health < 20) && (killPercent < 50) ? 138 : 137;
        }
        // Both results are 138, so every livesLost above 2 gives 138.
        return player.health < 1 && killPercent < 40 ? 138 : 138;
    }

    private static void drawStatsTable(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        if (statRows == null)
            return;
        Sprites.drawPanel(g, Sprites.sprites[1], 12, 10, 176 - (12 * 2), 60,
                0, 1, 36, 36, false, 6, 6);
        Background.setClip(g, 15, 13, 176 - (15 * 2), 54);
        g.setColor(0x000000);
        g.fillRect(15, 13, 176 - (15 * 2), 54);
        Background.setClip(g, 0, 0, 176, 220);
        Background.setTextStyle(57);
        Background.setTextColor(6);
        Background.drawLines(g,
                Util.texts[36],
                176 >> 1, 25,
                0, 2, 2);
        Background.setTextStyle(56);
        Background.setTextColor(0);
        int columnSpacing = 0;
        int rowSpacing = 106 / statRows.length;
        for (int i = 0; i < statRows.length; i++) {
            // Only the first firstTextLine + visibleLines rows are shown, which lets the caller reveal the
            // rows one at a time.
            if (i < firstTextLine + visibleLines) {
                if (statRows[i][0] != -1) {
                    Background.drawText(g, Util.texts[statRows[i][0]],
                            16 + columnSpacing,
                            90 + rowSpacing * i, 0);
                }
                if (statRows[i][1] != -1) {
                    if (statRows[i][2] == 0) {
                        if (i == 0 && (gameMode == 0 || gameMode == 1)) {
                            if (statRows[i][1] - bestScores[gameMode][level][0] > 0) {
                                Background.setTextColor(9);
                            } else {
                                Background.setTextColor(10);
                            }
                            Background.drawText(g,
                                    Integer.toString(statRows[i][1]) +
                                            "(" +
                                            (statRows[i][1] - bestScores[gameMode][level][0] > 0 ? "+" : "") +
                                            (statRows[i][1] - bestScores[gameMode][level][0]) +
                                            ")",
                                    160, 90 + rowSpacing * i, 1);
                            Background.setTextColor(0);
                        } else {
                            Background.drawText(g,
                                    Integer.toString(statRows[i][1]),
                                    160, 90 + rowSpacing * i, 1);
                        }
                    } else if (statRows[i][2] == 1) {
                        if (i == 1 && (gameMode == 0 || gameMode == 1)) {
                            if (statRows[i][1] - bestScores[gameMode][level][1] > 0) {
                                Background.setTextColor(9);
                            } else {
                                Background.setTextColor(10);
                            }
                            Background.drawText(g,
                                    statRows[i][1] +
                                            "%" +
                                            "(" +
                                            (statRows[i][1] - bestScores[gameMode][level][1] > 0 ? "+" : "") +
                                            (statRows[i][1] - bestScores[gameMode][level][1]) +
                                            "%)",
                                    160, 90 + rowSpacing * i, 1);
                            Background.setTextColor(0);
                        } else
                            Background.drawText(g,
                                    statRows[i][1] + "%", 160, 90 + rowSpacing * i, 1);
                    } else if (statRows[i][2] == 2) {
                        Background.drawText(g,
                                statRows[i][1] + " $",
                                160, 90 + rowSpacing * i, 1);
                    } else if (i == 4 && (gameMode == 0 || gameMode == 1)) {
                        if (statRows[i][1] - bestScores[gameMode][level][2] < 0) {
                            Background.setTextColor(9);
                        } else {
                            Background.setTextColor(10);
                        }
                        Background.drawText(g, Util.texts[statRows[i][1]] +
                                        "(" +
                                        Util.texts[bestScores[gameMode][level][2]].charAt(0) +
                                        ")",
                                160, 90 + rowSpacing * i, 1);
                        Background.setTextColor(0);
                    } else {
                        Background.drawText(g, Util.texts[statRows[i][1]],
                                160, 90 + rowSpacing * i, 1);
                    }
                }
            }
        }
    }

    /**
     * Keeps topScores as the five largest magnitudes in descending order. A new value moves
     * smaller ones down and drops the last, and a value no larger than all five is discarded.
     */
    private static void recordScore(int finalScore) {
        int magnitude = Math.abs(finalScore);
        for (int i = 0; i < topScores.length; i++) {
            if (magnitude > Math.abs(topScores[i])) {
                for (int j = topScores.length - 1; j > i; j--)
                    topScores[j] = topScores[j - 1];
                topScores[i] = magnitude;
                return;
            }
        }
    }

    private static boolean noUpgradeLeft() {
        for (int i = 0; i < upgradeStates.length; i++)
            if (upgradeStates[i] == 1) return false;
        return true;
    }

    /**
     * True when some open upgrade's price is covered by the balance in cash. upgradeStates
     * and shopPrices must be at least the same length.
     */
    private static boolean canAffordNext() {
        for (int i = 0; i < upgradeStates.length; i++) {
            if (upgradeStates[i] == 1) {
                if (cash >= shopPrices[i]) return true;
            }
        }
        return false;
    }

    /**
     * Moves selectedUpgrade cyclically to the next active entry. When none are active, the selection and
     * its targets are set to -1, which stops the do-loops from spinning forever.
     */
    private static void moveSelection(boolean up) {
        if (!noUpgradeLeft()) {
            if (up) {
                do {
                    selectedUpgrade++;
                    if (selectedUpgrade == (byte) (pageDefs[12].length - 4))
                        selectedUpgrade = 0;
                } while (upgradeStates[selectedUpgrade] != 1);
            } else {
                do {
                    selectedUpgrade--;
                    if (selectedUpgrade == -1) {
                        selectedUpgrade = (byte) (pageDefs[12].length - 4 - 1);
                    }
                } while (upgradeStates[selectedUpgrade] != 1);
            }
        } else {
            selectedUpgrade = -1;
            shownLeftSoftkey = -1;
            leftSoftkey = -1;
        }
    }

    private static void drawUpArrow(Graphics g, int x, int y, int upRestFrame) {
        if (blinkOneOn) {
            Sprites.draw(g, Sprites.sprites[49], x, y, Background.frameCount, -1, null, 0);
            if (Background.frameCount % 2 == 1)
                blinkOneOn = false;
        } else
            Sprites.draw(g, Sprites.sprites[49], x, y, upRestFrame, -1, null, 0);
    }

    private static void drawDownArrow(Graphics g, int x, int y, int downRestFrame) {
        if (blinkTwoOn) {
            Sprites.draw(g, Sprites.sprites[50], x, y, Background.frameCount, -1, null, 0);
            if (Background.frameCount % 2 == 1)
                blinkTwoOn = false;
        } else
            Sprites.draw(g, Sprites.sprites[50], x, y, downRestFrame, -1, null, 0);
    }

    private static void loadEndingSprites() {
        Sprites.load(68, Sprites.sprites[68], false);
        Sprites.load(38, Sprites.sprites[38], false);
        Sprites.load(70, Sprites.sprites[70], true);
    }

   private static void drawEnding(Graphics graphics) {
      if (animPhase == 0) {
         Sprites.draw(graphics, Sprites.sprites[68], 88, 110, 0, -1, null, 0);
         Sprites.draw(graphics, Sprites.sprites[70], 88, 110, animStep, -1, null, 0);
         return;
      } else if(animPhase == 1) {
         Sprites.draw(graphics, Sprites.sprites[68], 88, 110, 0, -1, null, 0);
         Background.setClip(graphics, 0, 20, 176, 200);
         Background.drawLines(graphics, Util.texts[68], 86, 215 - (scrollY >> 8), 0, lineCount, 2);
      } else if(animPhase == 2) {
         Sprites.draw(graphics, Sprites.sprites[68], 88, 110, 0, -1, null, 0);
         paintBanner(graphics);
         return;
      } else if(animPhase == 3) {
         Sprites.draw(graphics, Sprites.sprites[68], 88, 110, 0, -1, null, 0);
         Background.setClip(graphics, 0, 20, 176, 200);
         Background.drawLines(graphics, Util.texts[44], 86, 215 - (scrollY >> 8), 0, lineCount, 2);
      } else if(animPhase == 4) {
         Sprites.draw(graphics, Sprites.sprites[38], 88, 110, 0, -1, null, 20);
         return;
      } else {
         if(animPhase != 5) {
            return;
         }

         Sprites.draw(graphics, Sprites.sprites[38], 88, 77, 0, -1, null, 20);
         paintBanner(graphics);
         // blinking prompt
         if((Background.frameCount & 15) > 2) {
            Background.drawText(graphics, Util.texts[126], 88, 196, 2);
         }
      }

      // restore the full-screen clip
      Background.setClip(graphics, 0, 0, 176, 220);
   }

   private static void initScrollText(int textId) {
      lineCount = countLines(Util.texts[textId]);
      maxScroll = lineCount * 10;
      scrollY = 0;
      scrollDirection = 0;
   }

   // Scrolls the text fast while a key is held, otherwise keeps drifting in the last direction.
   private static void updateScroll(int pullBack) {
      if(instance.hasGameFlag(MENU_UP_MASK)) {
         if(scrollY < maxScroll << 8) {
            scrollY += 2048;
            if(scrollY > maxScroll << 8) {
               scrollY = maxScroll << 8;
            }

            scrollDirection = 0;
            return;
         }
      } else if(instance.hasGameFlag(MENU_DOWN_MASK)) {
         // While backing up, baseY stops at (boardContentHeight - pullBack) << 8; the caller's pullBack sets how far
         // above the resting line the text may be pulled back.
         if(scrollY > boardContentHeight - pullBack << 8) {
            scrollY -= 2048;
            if(scrollY < boardContentHeight - pullBack << 8) {
               scrollY = boardContentHeight - pullBack << 8;
            }

            scrollDirection = 1;
            return;
         }

         scrollDirection = 0;
      } else if(scrollDirection == 0) {
         if(scrollY < maxScroll << 8) {
            scrollY += 512;
            if(scrollY > maxScroll << 8) {
               scrollY = maxScroll << 8;
               return;
            }
         }
      } else if(scrollY > boardContentHeight - pullBack << 8) {
         scrollY -= 512;
         if(scrollY < boardContentHeight - pullBack << 8) {
            scrollY = boardContentHeight - pullBack << 8;
         }
      }
   }

   private static void initForMode() {
      // The current values are copied into savedWeaponLevel, savedCash and savedScore first, so restoreState,
      // backupState and leaveMode can copy them back later.
      savedWeaponLevel = weaponLevel;
      savedCash = cash;
      savedScore = playerScore;
      if(gameMode == 2) {
         maxMissiles = 5;
         maxEscorts = 5;
         maxBombs = 5;
         hasLevelData = 1;
         maxPlayerHealth = 100;
         maxEnergy = 100;
         // each unlocked upgrade pair raises the matching stat
         if(upgradeStates[0] == 0) {
            maxMissiles = 8;
            if(upgradeStates[1] == 0) {
               maxMissiles = 10;
            }
         }

         if(upgradeStates[2] == 0) {
            maxEscorts = 8;
            if(upgradeStates[3] == 0) {
               maxEscorts = 10;
            }
         }

         if(upgradeStates[4] == 0) {
            maxBombs = 8;
            if(upgradeStates[5] == 0) {
               maxBombs = 10;
            }
         }

         if(upgradeStates[6] == 0) {
            maxPlayerHealth = 120;
            if(upgradeStates[7] == 0) {
               maxPlayerHealth = 140;
            }
         }

         if(upgradeStates[8] == 0) {
            maxEnergy = 120;
            if(upgradeStates[9] == 0) {
               maxEnergy = 140;
            }
         }

         livesLeft = savedLives;
         player.setMaxHealth(maxPlayerHealth);
         // playerEnergy keeps 12 fractional bits, so a base of 100 gives 100 << 12 = 409600.
         playerEnergy = maxEnergy << 12;
         missileCount = savedMissiles;
         bombs = savedBombs;
         escortCount = savedEscorts;
         inputMode = keyRepeat;
         blastCharges = 0;
      } else if(gameMode == 4) {
         cash = 0;
         playerScore = 0;
         livesLeft = 3;
         weaponLevel = 8;
         applyBaseLoadout();
      } else if(gameMode == 3) {
         livesLeft = 3;
         // Unlike modes 4, 0 and 1, mode 3 keeps cash and playerScore from before.
         applyBaseLoadout();
         weaponLevel = 8;
      } else if(gameMode == 0) {
         cash = 0;
         playerScore = 0;
         livesLeft = 3;
         applyBaseLoadout();
         // The level number becomes weaponLevel, except that level 8 becomes 9.
         weaponLevel = (byte)level;
         if(level == 8) {
            weaponLevel = (byte)(weaponLevel + 1);
         }

         inputMode = 1;
      } else if(gameMode == 1) {
         cash = 0;
         playerScore = 0;
         livesLeft = 3;
         applyFullLoadout();
         weaponLevel = 9;
      }

   }

   private static void restoreState() {
      if(instance.screenId == 9 || instance.screenId == 10) {
         cash = savedCash;
         playerScore = savedScore;
         weaponLevel = savedWeaponLevel;
         if(gameMode == 2) {
            savedLives = livesLeft;
            savedMissiles = missileCount;
            savedBombs = bombs;
            savedEscorts = escortCount;
            keyRepeat = inputMode;
         }
      }

   }

   private static void backupState() {
      if(gameMode == 2) {
         keyRepeat = hasLevelData;
         savedWeaponLevel = weaponLevel;
         savedMissiles = maxMissiles;
         savedBombs = maxBombs;
         savedEscorts = maxEscorts;
         savedLives = livesLeft;
      } else {
         cash = savedCash;
         playerScore = savedScore;
         weaponLevel = savedWeaponLevel;
      }

   }

   private static void leaveMode() {
      // The delta is only recorded away from level 0, and it uses playerScore before the reload
      // below can change it.
      if(level != 0) {
         recordScore(playerScore);
      }

      if(gameMode == 2) {
         Util.clear();
         Util.loaded = false;
         Util.reload();
      } else {
         cash = savedCash;
         playerScore = savedScore;
         weaponLevel = savedWeaponLevel;
      }

   }

   private static void resetForMode() {
      player.inUse = true;
      Actor.actors[0].inUse = true;
      if(gameMode == 2) {
         player.setMaxHealth(maxPlayerHealth);
         playerEnergy = maxEnergy << 12;
         // Ending type 2 keeps the current run values and only resets health and playerEnergy.
         if(endingType != 2) {
            inputMode = keyRepeat;
            weaponLevel = savedWeaponLevel;
            missileCount = savedMissiles;
            bombs = savedBombs;
            escortCount = savedEscorts;
            cash = savedCash;
            playerScore = savedScore;
         }

         if(endingType == 4) {
            return;
         }

         if(endingType == 2) {
            return;
         }
      } else if(gameMode == 4) {
         cash = savedCash;
         playerScore = savedScore;
         weaponLevel = savedWeaponLevel;
      } else if(gameMode == 3) {
         cash = savedCash;
         playerScore = savedScore;
         weaponLevel = savedWeaponLevel;
         player.setMaxHealth(maxPlayerHealth);
         playerEnergy = maxEnergy << 12;
      } else if(gameMode == 0) {
         cash = 0;
         playerScore = 0;
         player.setMaxHealth(maxPlayerHealth);
         playerEnergy = maxEnergy << 12;
         missileCount = 5;
         bombs = 5;
         escortCount = 5;
         blastCharges = 0;
         inputMode = 1;
         weaponLevel = (byte)level;
         if(level == 8) {
            weaponLevel = (byte)(weaponLevel + 1);
         }
      } else if(gameMode == 1) {
         cash = 0;
         playerScore = 0;
         weaponLevel = savedWeaponLevel;
         inputMode = keyRepeat;
         player.setMaxHealth(maxPlayerHealth);
         playerEnergy = maxEnergy << 12;
         missileCount = 10;
         bombs = 10;
         escortCount = 10;
         blastCharges = 0;
         inputMode = 2;
         weaponLevel = 9;
      }

   }

   private static void applyFullLoadout() {
      maxPlayerHealth = 140;
      maxEnergy = 140;
      player.setMaxHealth(maxPlayerHealth);
      playerEnergy = maxEnergy << 12;
      missileCount = 10;
      bombs = 10;
      escortCount = 10;
      blastCharges = 0;
      maxMissiles = 10;
      maxBombs = 10;
      maxEscorts = 10;
      inputMode = 2;
   }

   private static void applyBaseLoadout() {
      maxPlayerHealth = 100;
      maxEnergy = 100;
      player.setMaxHealth(maxPlayerHealth);
      playerEnergy = maxEnergy << 12;
      missileCount = 5;
      bombs = 5;
      escortCount = 5;
      blastCharges = 0;
      maxMissiles = 5;
      maxBombs = 5;
      maxEscorts = 5;
      inputMode = 1;
   }

   private static void handleMenuInput() {
      if(instance.hasFlag(538968320L)) {
         // the next step is chosen without advancing menuStep itself
         int step = menuStep;
         switch(++step) {
         case 0:
            goToPage((short)3, false);
            break;
         case 1:
            goToPage((short)4, false);
            break;
         case 2:
            goToPage((short)35, false);
            break;
         case 3:
            lineCount = 10;
            goToPage((short)37, false);
            // Start step 3 at 83 pixels of scroll with 10 lines, in the same 8-bit fixed point
            // that drawEnding uses.
            scrollY = 83 << 8;
            break;
         case 4:
            goToPage((short)38, false);
            break;
         case 5:
            goToPage((short)5, false);
            break;
         case 6:
            languageFromOptions = true;
            goToPage((short)-1, false);
            switchScreen(2, true, -1);
         }
      }

   }
}
