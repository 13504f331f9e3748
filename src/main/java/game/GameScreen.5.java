package game;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements PlayerListener {
    private static MainApplication app;
    public static short modeIndex = 0;
    public static final long combinedFlags = 0x100000L | ((game.GameScreen) null).capabilityFlags;
    public static boolean roundEnded;
    public static boolean roundLost;
    public static boolean inputEnabled;
    public static int comboCount = 0;
    public static boolean bossActive = false;
    public static int bossTimer;
    public static short stateBits;
    public static boolean shieldActive;
    public static boolean firstMode;
    public static short hitCounter;
    public static short bonusCounter;
    public static boolean shooting = false;
    public static short spawnMode;
    public static byte spawnTimer;
    public static boolean[] stageFlags = {false, false, false, false, false, false, false, false, false, false};
    public static int driftX;
    public static int driftY;
    public static int scrollSpeed;
    public static boolean scrollPaused;
    public static short shotCount;
    public static short killCount;
    public static short comboTimer;
    public static short killStreak;
    public static short bonusTimer;
    public static int offsetX;
    public static int offsetY;
    public static short health;
    public static int level = 0;
    public static boolean freePlay;
    public static short selectedIndex = 0;
    public static boolean warpActive = false;
    public static boolean dying = false;
    public static boolean bossDefeated = false;
    public static int originX = 389120;
    public static int originY = 9472;
    public static boolean touchActive = false;
    public static boolean landed = false;
    public static boolean jumping = false;
    public static int frameCounter;
    public static int targetX;
    public static int targetY;
    public static int stageTimer = 0;
    public static int exitColumn = 0;
    public static int exitRow = 0;
    public static Actor player;
    public static Actor lockedTarget;
    public static Actor[] companions;
    public static Actor follower;
    public static Actor leader;
    public static short specialCharge;
    public static short ammoCount;
    public static byte bombCount;
    public static byte pickupCount;
    public static boolean invulnerable;
    public static boolean bossPhase;
    public static boolean grabbing;
    public static byte grabState;
    public static int acceleration;
    public static boolean exitReached;
    public static boolean exitOpened;
    public static boolean[] scriptedKeys;
    public static boolean scriptDone;
    public static int levelOffsetX;
    public static int scrollPos;
    public static int scrollStart;

    // Resets all per-level state and places the player at the start position.
    private static void resetLevel(boolean reload) {
        Renderer.fadeStep = 0;
        acceleration = 16384;
        lockedTarget = null;
        offsetY = 0;
        jumping = false;
        offsetX = 0;
        touchActive = false;
        warpActive = false;
        exitOpened = false;
        exitReached = false;
        landed = false;
        shieldActive = false;
        dying = false;
        bossDefeated = false;
        selectedIndex = -1;
        // Clears only the low three state bits; higher bits carry over between levels.
        stateBits &= ~1;
        stateBits &= ~2;
        stateBits &= ~4;
        bonusCounter = 0;
        bossActive = false;
        bossTimer = 0;
        // The player is always actor slot 0, so slot 0 must never be handed out to another spawn.
        player = Actor.actors[0];
        player.flags |= 0x400;
        player.active = true;
        player.flipped = false;
        player.state = 0;
        // Positions are fixed point with 4096 per cell: 360448 is 88 cells right of the level
        // offset and 1097728 is 268 cells down.
        player.x = levelOffsetX + 360448;
        player.y = 1097728;
        player.hitPoints = 100;
        player.setBounds(-8, -16, 8, 16);
        player.animFrame = -1;
        // Both velocities start at -16384, i.e. -4 cells per step.
        player.velocityY = player.velocityX = -16384;
        health = 50;
        shooting = false;
        shotCount = 0;
        grabState = 0;
        grabbing = false;
        companions[0] = null;
        companions[1] = null;
        follower = null;
        leader = null;
        comboTimer = 0;
        bonusTimer = 0;
        killCount = 0;
        killStreak = 0;
        // loadLevel runs only after the player and counters above are reset, and the counters
        // below are cleared after it, so anything it sets for them is overwritten.
        if (reload) {
            loadLevel();
        }
        specialCharge = 0;
        bombCount = 0;
        hitCounter = 0;
        spawnMode = 0;
        spawnTimer = 0;
        bossPhase = false;
        scriptDone = false;
        invulnerable = false;
        stageTimer = 0;
        comboCount = 0;
        resetEnemies();
        roundLost = false;
        roundEnded = false;
        inputEnabled = true;
        // Stage flags and firstMode are reset only in free play; otherwise they persist across
        // levels.
        if (freePlay) {
            firstMode = modeIndex == 0;
            for (int i = 0; i < stageFlags.length; i++) {
                stageFlags[i] = false;
            }
        }
        scrollPaused = false;
        // Drift of -8192 is -2 cells and scroll speed 8192 is 2 cells, in the same 4096-per-cell
        // scale.
        driftY = -8192;
        driftX = -8192;
        scrollSpeed = 8192;
        ammoCount = 13;
        // These four spawns are placed relative to the player, so they must stay after the player
        // position is set; for example 98304 is 24 cells and 196608 is 48 cells away.
        if (level != 0) {
            Actor.spawn((short) 29, player.x + 98304, player.y + 98304);
            Actor.spawn((short) 29, player.x - 98304, player.y + 98304);
            Actor.spawn((short) 29, player.x + 196608, player.y + 196608);
            Actor.spawn((short) 29, player.x - 196608, player.y + 196608);
        }
        pickupCount = 0;
    }

    // Steers the player towards the exit cell and snaps onto it once close enough.
    private static void snapToExit() {
        // Runs only below row 90, once per arrival, and while state bit 1 is set; resetLevel
        // clears both that bit and exitReached.
        if (exitRow > 90 && !exitReached && (stateBits & 1) != 0) {
            // targetX/targetY are 20.12 fixed point; exitColumn/exitRow are whole cells
            if ((targetY >> 12) - exitRow < 7 && Math.abs((targetX >> 12) - exitColumn) < 7) {
                exitReached = true;
                // Lands one cell right of the exit column (-4096 + 8192 = +4096) and 32 cells
                // below the exit row (24576 + 106496 = 131072 = 32 << 12).
                player.x = (exitColumn << 12) + levelOffsetX - 4096 + 8192;
                player.y = (exitRow << 12) + 24576 + 106496;
                return;
            }
            // Each axis moves by 2 cells per call until the capture box is reached; the returns
            // above mean no step is taken on the snapping call.
            if (targetY >> 12 > exitRow) {
                player.y -= 8192;
            }
            if (targetY >> 12 < exitRow) {
                player.y += 8192;
            }
            if (targetX >> 12 > exitColumn) {
                player.x -= 8192;
            }
            if (targetX >> 12 < exitColumn) {
                player.x += 8192;
            }
        }
    }

    // Feeds scripted key presses by scroll distance on the first level, or spawns the boss burst on level 6.
    private static void updateDemoScript() {
        // scrollPos is compared against scrollStart minus a whole number of scrollSpeed steps, so
        // every window scales with scrollSpeed; with scrollSpeed 8192, step 33 is 270336 below
        // scrollStart.
        if (level == 0 && !freePlay) {
            // The checks are ordered and each returns, so only the first matching window acts per
            // call and at most one key changes per call.
            if (scrollPos <= scrollStart - 33 * scrollSpeed && scrollPos >= scrollStart - 50 * scrollSpeed) {
                scriptedKeys[3] = true;
                return;
            }
            if (scrollPos <= scrollStart - 51 * scrollSpeed && scrollPos > scrollStart - 80 * scrollSpeed) {
                scriptedKeys[0] = true;
                return;
            }
            // Keys are released only by these exact-equality checks, which fire only when
            // scrollPos lands exactly on that multiple; a key set in a window with no matching
            // equality check stays held.
            if (scrollPos == scrollStart - 80 * scrollSpeed) {
                scriptedKeys[0] = false;
                return;
            }
            if (scrollPos <= scrollStart - 81 * scrollSpeed && scrollPos > scrollStart - 118 * scrollSpeed) {
                scriptedKeys[1] = true;
                return;
            }
            if (scrollPos == scrollStart - 118 * scrollSpeed) {
                scriptedKeys[1] = false;
                return;
            }
            if (scrollPos <= scrollStart - 119 * scrollSpeed && scrollPos > scrollStart - 145 * scrollSpeed) {
                scriptedKeys[0] = true;
                return;
            }
            if (scrollPos == scrollStart - 145 * scrollSpeed) {
                scriptedKeys[0] = false;
                return;
            }
            if (scrollPos <= scrollStart - 146 * scrollSpeed && scrollPos > scrollStart - 179 * scrollSpeed) {
                scriptedKeys[1] = true;
                return;
            }
            if (scrollPos == scrollStart - 179 * scrollSpeed) {
                scriptedKeys[1] = false;
                return;
            }
            if (scrollPos <= scrollStart - 180 * scrollSpeed && scrollPos > scrollStart - 194 * scrollSpeed) {
                scriptedKeys[0] = true;
                return;
            }
            if (scrollPos == scrollStart - 194 * scrollSpeed) {
                scriptedKeys[0] = false;
                return;
            }
            // Between steps 214 and 222, and in other gaps between windows, nothing changes and
            // held keys keep their last value.
            if (scrollPos <= scrollStart - 195 * scrollSpeed && scrollPos >= scrollStart - 213 * scrollSpeed) {
                scriptedKeys[2] = true;
                return;
            }
            if (scrollPos <= scrollStart - 223 * scrollSpeed && scrollPos >= scrollStart - 241 * scrollSpeed) {
                scriptedKeys[3] = true;
                return;
            }
            if (scrollPos <= scrollStart - 242 * scrollSpeed && scrollPos > scrollStart - 260 * scrollSpeed) {
                scriptedKeys[2] = true;
                return;
            }
            if (scrollPos == scrollStart - 260 * scrollSpeed) {
                scriptedKeys[7] = true;
                return;
            }
            if (scrollPos <= scrollStart - 282 * scrollSpeed && scrollPos > scrollStart - 299 * scrollSpeed) {
                scriptedKeys[1] = true;
                return;
            }
            if (scrollPos == scrollStart - 299 * scrollSpeed) {
                scriptedKeys[1] = false;
                return;
            }
            if (scrollPos <= scrollStart - 301 * scrollSpeed && scrollPos > scrollStart - 320 * scrollSpeed) {
                scriptedKeys[3] = true;
                return;
            }
            if (scrollPos == scrollStart - 330 * scrollSpeed) {
                scriptedKeys[10] = true;
                return;
            }
            if (scrollPos <= scrollStart - 350 * scrollSpeed && scrollPos > scrollStart - 360 * scrollSpeed) {
                scriptedKeys[2] = true;
                return;
            }
            if (scrollPos == scrollStart - 360 * scrollSpeed) {
                scriptedKeys[2] = false;
                return;
            }
            if (scrollPos <= scrollStart - 365 * scrollSpeed && scrollPos > scrollStart - 375 * scrollSpeed) {
                scriptedKeys[3] = true;
                return;
            }
            if (scrollPos == scrollStart - 375 * scrollSpeed) {
                scriptedKeys[3] = false;
                return;
            }
            if (scrollPos <= scrollStart - 378 * scrollSpeed && scrollPos > scrollStart - 403 * scrollSpeed) {
                scriptedKeys[0] = true;
                return;
            }
            if (scrollPos == scrollStart - 403 * scrollSpeed) {
                scriptedKeys[0] = false;
                return;
            }
            if (scrollPos <= scrollStart - 404 * scrollSpeed && scrollPos > scrollStart - 423 * scrollSpeed) {
                scriptedKeys[2] = true;
                return;
            }
            if (scrollPos <= scrollStart - 424 * scrollSpeed && scrollPos > scrollStart - 444 * scrollSpeed) {
                scriptedKeys[0] = true;
                return;
            }
            if (scrollPos == scrollStart - 444 * scrollSpeed) {
                scriptedKeys[0] = false;
                return;
            }
            if (scrollPos <= scrollStart - 446 * scrollSpeed && scrollPos > scrollStart - 468 * scrollSpeed) {
                scriptedKeys[1] = true;
                return;
            }
            // At step 468 one key is released, another is pressed and spawnMode switches to 3 in
            // the same call.
            if (scrollPos == scrollStart - 468 * scrollSpeed) {
                scriptedKeys[1] = false;
                scriptedKeys[6] = true;
                spawnMode = 3;
                return;
            }
            if (scrollPos <= scrollStart - 544 * scrollSpeed && scrollPos > scrollStart - 561 * scrollSpeed) {
                scriptedKeys[2] = true;
                return;
            }
            // Step 561 matches the window above first, so this window effectively covers steps 562
            // to 574.
            if (scrollPos <= scrollStart - 561 * scrollSpeed && scrollPos > scrollStart - 575 * scrollSpeed) {
                scriptedKeys[1] = true;
                return;
            }
            if (scrollPos == scrollStart - 575 * scrollSpeed) {
                scriptedKeys[1] = false;
                return;
            }
        } else if (level == 6 && bossPhase && !bossDefeated) {
            spawnBurst(401408, 655360, 8192, 8192);
        }
    }
}
