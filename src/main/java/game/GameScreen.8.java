package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements PlayerListener {

    public static short classType = 0;
    public static byte pendingKey = 0;
    public static boolean levelDone = false;
    public static String levelName;
    public static byte difficulty2;
    public static boolean gameOver = false;
    public static final long DOWN_BIT = 0x100000L | UP_BIT;
    public static final long FLAG_BOOST = 0x400000L | BOOST_MASK;
    public static final long FIRE_ALT_BIT = 0x40000L | MENU_BIT;
    public static GameScreen instance;
    public static boolean controlsEnabled;
    public static long frameTime2;
    public static short flags;
    public static int phase;
    public static long lastTick;
    public static long currentTime;
    public static int[][][] bestScores = new int[2][9][3];
    public static Image titleImage;
    public static Image background;
    public static int currentScroll;
    public static int itemCount;
    public static boolean dead;
    public static byte endingType = 0;
    public static int counter;
    public static int attackStep;
    public static String message = "";
    private static Image logo;
    private static Image backgroundImage;
    public static int level = 0;
    public static boolean bonusUnlocked2;
    public static short menuTimer = 0;
    public static boolean hit = false;
    public static boolean exitPending = false;
    public static boolean eventsHalted = false;
    public static int cameraX = 401408;
    public static int cameraY = 389120;
    public static int cacheSize = 9472;
    public static int bufferSize = 8192;
    public static short curtainPos;
    public static short currentPosition;
    public static boolean curtainActive;
    public static byte eventCode;
    public static byte eventNone = -1;
    public static int liftTimer;
    public static int liftTarget;
    public static int maxLiftTimer = 100;
    public static int enemyCount;
    public static int enemyTotal;
    public static int eventId;
    public static byte lineCount = 0;
    public static boolean restartPending;
    public static Actor player;
    public static Actor backdrop;
    public static byte contrast;
    public static int parallaxX;
    public static int scrollY;
    public static byte[] tileIds;
    public static int[] eventPositions;
    public static byte[] eventOffsets;
    public static byte[] eventTypes;
    public static int eventIndex;
    public static int mapWidth;
    public static int mapWidthFixed;
    public static Image tileImage;
    public static int tilesetColumns;
    private static boolean scrollJumped;
    public static Image mapBuffer;
    public static Graphics bufferGraphics;
    public static int bufferRow;
    public static int bufferX;
    public static int bufferY;
    public static byte tilesetIndex;
    public static boolean eventFlag;
    public static int tileIndex;
    public static int tileCol;
    public static int tileRow;
    public static int drawX;
    public static int drawY;
    public static int regionWidth;
    public static int regionHeight;
    public static int rowRefresh;
    private static int tileId;
    private static int tileSrcX;
    private static int tileSrcY;
    private static int visibleCols;
    private static int visibleRows;
    public static final byte[][][] animTable;
    public static final int levelNameY;
    private static boolean fieldOne;
    public static boolean[] collisionFlags;

    /**
     * Resets the player and camera for a respawn (state 1) or level end (state 2). State 1 also
     * switches to screen 6. startLevel must run before player is read, since it rebuilds the
     * level.
     */
    private static void setState(byte newState) {
        if (newState == 1) {
            Util.setScreen(6);
        }
        itemCount = 0;
        currentScroll = 0;

        startLevel(10, false, -1);
        // State 6 keeps the player's motion and only resets the backdrop speed and vertical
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
            backdrop.curSpeed = 1024;
            backdrop.targetSpeed = 1024;
            player.velY = 0;
        }
        if (newState == 1) {
            phase = 1;
            lastTick = 0L;
            dead = true;
        }
        if (newState == 2) {
            phase = 1;
            lastTick = 0L;
            dead = false;
            hit = false;
            // With no event code pending, event processing stops after this state until
            // exitPending is cleared.
            if (eventCode == eventNone) {
                exitPending = true;
            }
            // The camera target and buffer values differ per branch. Level end uses a fixed camera
            // Y, the first level before the bonus is unlocked follows the player on both axes, and
            // other levels pin Y at 389120.
            cameraY = 184320;
            bufferSize = 9472;
            cameraX = player.posX;
            cacheSize = 0;
        } else if (level == 0 && !bonusUnlocked2) {
            cameraY = player.posY;
            bufferSize = 9472;
            cameraX = player.posX;
            cacheSize = 0;
        } else {
            cameraX = player.posX;
            cacheSize = 0;
            bufferSize = 8192;
            cameraY = 389120;
        }
        endingType = newState;
    }

    /** Runs every map event the scroll position has reached, then updates the scene. */
    private static void updateEvents() {
        // Parallax offset scales the map's overshoot beyond a 720896-unit view (shifted down to
        // whole units) by how far the player has moved, measured in map widths of 24 units each.
        // The integer division makes the value step rather than slide.
        parallaxX = (mapWidthFixed - 720896 >> 12) * (player.posX / (mapWidth * 24));
        // Past the last 47104 units of the map the player position is clamped, so the parallax
        // stops moving where the scroll ends.
        if (player.posX > mapWidthFixed - 47104) {
            parallaxX = (mapWidthFixed - 720896 >> 12) * ((mapWidthFixed - 47104) / (mapWidth * 24));
        }
        if (!exitPending && !eventsHalted) {
            // Events are ordered along the map. An event fires once its position is within 98304
            // units (one tile of 24 << 12) ahead of scrollY. The loop runs until the next event is
            // still further ahead or the list is exhausted.
            while (eventIndex < eventPositions.length && eventPositions[eventIndex] > scrollY - 98304) {
                eventId = eventTypes[eventIndex] & 0xff;
                short[] event = Actor.eventTable[eventId];
                short type = event[0];
                // A pending restart replaces whatever event is current with type 10, so the
                // restart runs from inside the normal event cursor. The flag is cleared first so
                // it fires only once.
                if (restartPending) {
                    restartPending = false;
                    type = 10;
                }
                switch (type) {
                    case 0:
                        {
                            // On level 5, spawn id 33 is rewritten to 34 in the shared event table
                            // itself. The change therefore persists for every later read of that
                            // event.
                            if (level == 5 && event[1] == 33) {
                                event[1] = 34;
                            }
                            // Spawn id 44 is skipped here and creates no actor.
                            if (event[1] != 44) {
                                int[] spawn = Actor.spawnTable[event[1]];
                                Actor actor = Actor.spawn((short) (spawn[0] & 0xffff),
                                        (eventOffsets[eventIndex] + event[2]) * 98304, event[3] * 98304 - 98304);
                                if (actor != null) {
                                    actor.setAnimation((short) (event[4] & 0xffff), 0);
                                    actor.maxHealth = (short) (spawn[1] & 0xffff);
                                    actor.attack = (short) (spawn[2] & 0xffff);
                                    actor.activeState = 1;
                                    actor.health = actor.maxHealth;
                                    actor.team = (byte) (spawn[3] & 0xff);
                                    actor.points = spawn[4];
                                    actor.posX += spawn[5] * 98304;
                                    actor.posY += spawn[6] * 98304;
                                    actor.setHitBox(spawn[7], spawn[8], spawn[9], spawn[10]);
                                    actor.setBehavior(spawn[11]);
                                    // Kind 14 actors hand their event parameter to their partner
                                    // in the pool rather than keeping it themselves.
                                    if (actor.kind == 14) {
                                        Actor.pool[actor.partnerIndex()].eventParam = event[5];
                                    } else {
                                        actor.eventParam = event[5];
                                    }
                                }
                            }
                            break;
                        }
                    case 1:
                        // (column) * 24 << 12 equals column * 98304, the same tile-to-fixed
                        // conversion used for actor spawns.
                        spawnObject((byte) (event[1] & 0xff), (eventOffsets[eventIndex] + event[2]) * 24 << 12,
                                event[3] * 98304 - 98304, (byte) (event[4] & 0xff), (byte) (event[5] & 0xff),
                                (byte) (event[6] & 0xff), (byte) (event[7] & 0xff), event[8]);
                        break;
                    case 5:
                        // Conditional jump: when any bit of event[1] is set in flags, the scroll
                        // skips ahead by event[2] tiles. The cursor walks back to the first event
                        // not behind the new scroll position, so nothing in the skipped range
                        // fires. The loop is left via return, which skips updateScene for this
                        // frame and tells drawMap to realign its ring buffer.
                        if ((flags & event[1]) != 0) {
                            // jump the scroll position and rewind the event cursor to match
                            scrollY += event[2] * 98304;
                            while (eventIndex >= 0 && eventPositions[eventIndex] < scrollY) {
                                eventIndex--;
                            }
                            eventIndex++;
                            scrollJumped = true;
                            return;
                        }
                        // When the condition fails, the event is consumed and the frame ends
                        // without running updateScene.
                        eventIndex++;
                        return;
                    case 6:
                        // Same jump as type 5 but taken when none of the event[1] bits are set.
                        if ((flags & event[1]) == 0) {
                            scrollY += event[2] * 98304;
                            while (eventIndex >= 0 && eventPositions[eventIndex] < scrollY) {
                                eventIndex--;
                            }
                            eventIndex++;
                            scrollJumped = true;
                            return;
                        }
                        eventIndex++;
                        return;
                    case 7:
                        if (bonusUnlocked2) {
                            startSequence(adjustForClass(event[1], classType));
                            break;
                        }
                        startSequence(event[1]);
                        break;
                    case 8:
                        endWave();
                        break;
                    case 9:
                        {
                            short jump = 0;
                            // Jump types 1 to 5 use per-class distances. Class 1 jumps 30 tiles on
                            // type 2 and 20 otherwise, class 2 always jumps 22, and any other
                            // class uses event[2].
                            if (event[1] >= 1 && event[1] <= 5 && isAllowedForClass(event[1], classType)) {
                                jump = event[2];
                                if (classType == 1) {
                                    jump = event[1] == 2 ? (short) 30 : (short) 20;
                                } else if (classType == 2) {
                                    jump = 22;
                                }
                            }
                            switch (event[1]) {
                                case 7:
                                    {
                                        jump = event[2];
                                        // Sequence ids start at 53 and step by level. Levels 2 and
                                        // 8 use the fixed ids 63 and 67 instead.
                                        int sequence = 53 + level;
                                        if (level == 2) {
                                            sequence = 63;
                                        } else if (level == 8) {
                                            sequence = 67;
                                        }
                                        startSequence(sequence);
                                        break;
                                    }
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    {
                                        jump = event[2];
                                        // Types 8 to 11 map to sequence 53 + type. On levels 2 and
                                        // 6, types 8 and 9 are remapped to other sequence offsets.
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
                                        startSequence(53 + offset);
                                        // Type 9 also removes player control until something
                                        // re-enables it.
                                        if (event[1] == 9) {
                                            controlsEnabled = false;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // A zero jump means no scroll change, so only the event cursor
                            // advances and the loop continues.
                            if (jump == 0) {
                                break;
                            }
                            scrollY += jump * 98304;
                            while (eventIndex >= 0 && eventPositions[eventIndex] < scrollY) {
                                eventIndex--;
                            }
                            eventIndex++;
                            scrollJumped = true;
                            return;
                        }
                    case 10:
                        setState((byte) 1);
                        break;
                    case 11:
                        // Particle id is 19, 21 or 23 (19 + 0/2/4). It starts up to 9 tiles left
                        // of the event column and moves left at a random speed.
                        spawnParticle((byte) (19 + (Util.random(0, 2) << 1) & 0xff),
                                (eventOffsets[eventIndex] - Util.random(0, 9)) * 98304, -98304,
                                Util.random(-2048, -4096), 0, (byte) 96);
                        break;
                    case 12:
                        spawnParticle((byte) (18 + (Util.random(0, 2) << 1) & 0xff),
                                (eventOffsets[eventIndex] + Util.random(0, 9)) * 98304, -73728,
                                Util.random(2048, 4096), 0, (byte) 96);
                        break;
                    case 17:
                        menuTimer = 0;
                        switch (event[1]) {
                            case 0:
                                showScreen((short) 3, 0);
                                break;
                            case 1:
                                showScreen((short) 0, 0);
                                break;
                            case 2:
                                eventFlag = true;
                                // The 37th event on level 2 opens screen 4 with eventFlag cleared
                                // instead of set.
                                if (level == 2 && eventIndex == 37) {
                                    eventFlag = false;
                                }
                                showScreen((short) 4, 0);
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
            updateScene();
            return;
        }
        updateSceneHalted();
    }

    private static void resetMapBuffer(int scrollPos) {
        tileCol = 0;
        tileRow = scrollPos / 24;
        bufferRow = tileRow;
        bufferY = 0;
        bufferX = 0;
        fillMapBuffer(bufferGraphics, 0, 0);
    }

    /** Draws the map from the ring buffer image, whose rows wrap at a height of 264. */
    private static void drawMap(Graphics graphics, int x, int y) {
        try {
            tileCol = 0;
            tileRow = y / 24;
            drawX = -(x % 24);
            drawY = -(y % 24);
            // After a scroll jump, the ring buffer's top row moves up one tile (24 px) and wraps
            // within the 264-px height. This keeps the visible window aligned with the rewound map
            // row.
            if (scrollJumped) {
                scrollJumped = false;
                bufferY -= 24;
                if (bufferY < 0) {
                    bufferY += 264;
                }
            }
            if (tileRow != bufferRow) {
                // Scrolling back up moves the ring's top row up one tile with wraparound.
                // rowRefresh 0 then redraws that new top row. Otherwise the row 10 tiles below is
                // drawn 240 px lower, at the bottom of the ring.
                if (bufferRow > tileRow) {
                    bufferY -= 24;
                    if (bufferY < 0) {
                        bufferY += 264;
                    }
                    rowRefresh = 0;
                }
                bufferRow = tileRow;
                if (rowRefresh > -1) {
                    drawTileRow(0, tileRow + 10 * rowRefresh, 0, bufferY + 240 * rowRefresh);
                }
            }
            bufferX = x;
            regionWidth = 216 - bufferX;
            regionHeight = 264 - bufferY;
            Background.reset(graphics);
            drawX = 0;
            // The ring is drawn in two parts. The first covers bufferY to the bottom of the 264-px
            // image. The second is the wrapped part, from 0 to bufferY, placed right below it.
            graphics.drawRegion(mapBuffer, bufferX, bufferY, regionWidth, regionHeight, 0, drawX, drawY, 20);
            graphics.drawRegion(mapBuffer, bufferX, 0, regionWidth, bufferY, 0, drawX, regionHeight + drawY, 20);
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("DMGame::drawMap Exception ").append(e.getMessage())
                    .toString());
            return;
        }
    }

    private static void drawTileRow(int col, int row, int x, int y) {
        // A single subtraction is enough because y is at most bufferY + 240, and bufferY is below
        // 264.
        if (y >= 264) {
            y -= 264;
        }
        tileIndex = col + row * mapWidth;
        // A row is always 9 tiles of 24 px, 216 px wide, which matches the buffer width.
        for (int i = 0; i < 9; i++) {
            tileId = tileIds[tileIndex];
            int transform = applyTileTransform();
            bufferGraphics.drawRegion(tileImage, tileId % tilesetColumns * 24, tileId / tilesetColumns * 24, 24, 24,
                    transform, x, y, 20);
            x += 24;
            tileIndex++;
        }
    }

    /** Maps an alias tile id to its source tile and returns the transform to draw it with. */
    private static int applyTileTransform() {
        byte transform = 0;
        // Tile ids at or above the table's first base id are aliases. Each alias entry holds [?,
        // source tile, transform]. For example, with base 200, tile 203 reads entry 3 and draws
        // its source tile with that transform.
        if (tileId >= animTable[tilesetIndex][0][0]) {
            short base = (short) animTable[tilesetIndex][0][0];
            transform = animTable[tilesetIndex][tileId - base][2];
            tileId = animTable[tilesetIndex][tileId - base][1];
        }
        return transform;
    }

    /**
     * Redraws the whole 9x11 tile window into the buffer from tileCol/tileRow, overwriting any
     * partial rows left from earlier scrolling.
     */
    private static void fillMapBuffer(Graphics graphics, int x, int y) {
        int startX = x;
        graphics.setColor(-16777216);
        tileIndex = tileCol + tileRow * mapWidth;
        visibleCols = 9;
        visibleRows = 11;
        mapBuffer.getWidth();
        mapBuffer.getHeight();
        Background.fillRect(graphics, 0, 0, 216, 264);
        int row = 0;
        while (row < visibleRows) {
            int rowStart = tileIndex;
            // The bound check runs only at the start of each row. A row that starts within the
            // array but runs past its end can still overflow.
            if (tileIndex > tileIds.length) {
                return;
            }
            int col = 0;
            while (col < visibleCols) {
                tileId = tileIds[tileIndex];
                int transform = applyTileTransform();
                tileSrcY = tileId / tilesetColumns * 24;
                tileSrcX = tileId % tilesetColumns * 24;
                try {
                    graphics.drawRegion(tileImage, tileSrcX, tileSrcY, 24, 24, transform, x, y, 20);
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
        Background.fillRect(g, 0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(13224393);
        Background.fillRect(g, 6, 200, 163, 6);
        g.drawRect(6, 200, 162, 5);
        // The bar's fill width is 162 px scaled by percent. For example, 50% gives 81 px.
        g.fillRect(7, 202, 162 * Util.loadProgress / 100, 2);
        Background.drawOverlay(g);
        if (pendingKey == 1) {
            if (level == 0 && !bonusUnlocked2) {
                Background.select(55);
                // The title characters are spread evenly over 76 px starting at x = 50. A
                // one-character string would divide by zero.
                int spacing = 76 / (Util.strings[34].length() - 1);
                for (int i = 0; i < Util.strings[34].length(); i++) {
                    Background.drawString(g, String.valueOf(Util.strings[34].charAt(i)), 50 + spacing * i, 135, 2);
                }
                Background.select(56);
                Sprites.draw(g, Sprites.sprites[0], 88, 110, 0, 0, null, 0);
            } else if (bonusUnlocked2) {
                Sprites.draw(g, Sprites.sprites[0], 88, 110, 0, 0, null, 0);
            } else {
                Background.fillRect(g, 0, 0, 176, 189);
                Background.drawText(g, levelName, 86, levelNameY, 0, lineCount, 2);
                Background.fillRect(g, 0, 0, 176, 220);
            }
        } else if (pendingKey == 2) {
            Background.fillRect(g, 0, 0, 176, 220);
            Sprites.draw(g, Sprites.sprites[0], 88, 110, 0, 0, null, 0);
        }
        // Once loading is complete, the prompt blinks, visible on 13 of every 16 blink ticks.
        if (Util.loadProgress == 100 && pendingKey == 1 && (Background.blinkTimer & 0xf) > 2) {
            Background.drawString(g, Util.strings[126], 88, 190, 2);
        }
        if (pendingKey != 1 || pendingKey == 1 && Util.loadProgress != 100) {
            Background.drawString(g, new StringBuffer().append("").append(Util.loadProgress).append("%").toString(),
                    88, 190, 2);
        }
        if (fieldOne && Util.loadProgress == 100 && pendingKey == 1) {
            fieldOne = false;
            Background.drawString(g, Util.strings[126], 88, 190, 2);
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
     * this state. States 1 and 4 also disable ids 6, 14, 17, 24 and 27 to 33. Id 28 is always
     * turned back on afterwards.
     */
    private static void setFlagsForState(byte state) {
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
        if (state == 1 || state == 4) {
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
        switch (state) {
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

    /**
     * Performs one load action per frame, keyed by the progress percent, then advances the
     * percent. At 100 it starts the level and stops advancing. Some percents load their sprite
     * with the alternate flag, and percent 4 is skipped while sound is muted.
     */
    private static void stepLoad() {
        if (Util.loadProgress >= 0 && Util.loadProgress <= 4 || Util.loadProgress == 25
                || Util.loadProgress >= 43 && Util.loadProgress <= 55 || Util.loadProgress == 66) {
            if (Util.loadProgress != 3 && Util.loadProgress != 50 && Util.loadProgress != 54
                    && Util.loadProgress != 55 && Util.loadProgress != 57 && Util.loadProgress != 66) {
                if (Util.loadProgress == 4) {
                    if (!Util.soundMuted) {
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
            message = getWapLink();
        } else if (Util.loadProgress == 20) {
            Util.advance();
        } else if (Util.loadProgress == 70) {
            Util.startSound(0);
        } else if (Util.loadProgress == 75) {
            Util.startSound(1);
        } else if (Util.loadProgress == 80) {
            Util.startSound(2);
        } else if (Util.loadProgress == 85) {
            Util.startSound(3);
        } else if (Util.loadProgress == 88) {
            Util.startSound(4);
        } else if (Util.loadProgress == 90) {
            Util.startLoop(false, false);
        } else if (Util.loadProgress == 100) {
            startLevel(difficulty2, true, -1);
            System.gc();
            return;
        }
        Util.loadProgress++;
    }

    /**
     * Per-frame teardown and reload of level assets, keyed by the progress percent. It frees the
     * menu sprites early, rebuilds the pool, level, effects and bullets, and loads the level's
     * sprites. The listed exception percents use the alternate load flag.
     */
    private static void stepTeardown() {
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
            background = null;
            System.out.println(" 66666666666666 ");
            setFlagsForState((byte) level);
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
            logo = null;
            backgroundImage = null;
            StringBuffer str10 = new StringBuffer();
            String str = Util.strings[126];
            str10.append(str).append("\n").append(Util.strings[126]);
            Util.startLoop(true, true);
            System.gc();
        } else if (Util.loadProgress == 50) {
            curtainPos = 0;
            currentPosition = 22;
            curtainActive = true;
            Actor.initPool();
        } else if (Util.loadProgress == 81) {
            loadLevel(level);
        } else if (Util.loadProgress == 85) {
            allocEffects();
        } else if (Util.loadProgress == 88) {
            allocBullets();
            resetRoad();
        } else if (Util.loadProgress == 90) {
            reset(true);
            contrast = 0;
        }
        // At 100 the level starts only once hasAnyFlag reports true. Until then the progress stays
        // at 100 and this check repeats each frame.
        if (Util.loadProgress == 100) {
            if (instance.hasAnyFlag()) {
                levelDone = false;
                startLevel(difficulty2, false, -1);
                System.gc();
                return;
            }
        } else {
            Util.loadProgress++;
        }
    }
}
