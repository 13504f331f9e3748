package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Holds the bullet, effect and spawn pools, the level loader, and the aim and target
// markers drawn over the player.
public final class GameScreen extends BaseScreen implements PlayerListener {
    public static short classType = 0;
    public static final long KEY_BIT_10 = 0x200000L | backKeys;
    public static final long KEY_BIT_13 = 0x80000L | actionKeys;
    public static final long KEY_BIT_11 = 0x100000L | downKeys;
    public static final long KEY_BIT_16 = 0x400000L | actionKeys;
    public static final long KEY_BIT_12 = 0x40000L | fireKeys;
    public static final long KEYS_MOVEMENT_MASK = 0x2a0000L | downKeys | actionKeys | backKeys;
    public static GameScreen instance = null;
    public static boolean isSoundOn;
    public static long frameTime = 0L;
    public static int[] effectTypes = new int[5];
    public static boolean boostActive = false;
    public static int currentScroll = 0;
    public static int level = 0;
    public static boolean bonusUnlocked2 = false;
    public static boolean blocked = false;
    public static int bufferSize = 8192;
    public static int bufferLimit = 614400;
    public static int bulletCount = 0;
    public static int enemyCount = 0;
    public static int cameraX2;
    public static int cameraY2;
    public static int camX;
    public static int historyIndex = 0;
    public static int cameraOffset = 0;
    public static int[] itemValues;
    public static Actor player;
    public static Actor activeItem2;
    public static Actor enemy;
    public static byte comboCount2 = 0;
    public static byte bonusTier = 0;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletVelX;
    public static int[] bulletVelY;
    public static byte[] bulletType;
    public static short[] bulletLife;
    public static byte[] bulletDelay;
    public static int[] animDelays;
    public static int frameDuration;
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
    public static boolean exploding = false;
    public static long lastSaveTime = 0L;
    public static int[] mapRowOffsets;
    public static int[] mapColOffsets;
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
    public static int[] eventPositions;
    public static byte[] eventOffsets;
    public static byte[] eventSprites;
    public static int eventIndex;
    public static int mapWidth;
    public static int itemCountMax;
    public static int coinCountMax;
    public static Image tileSheet;
    public static int frameLimit;
    public static Image mapImage;
    public static Graphics canvasGraphics;
    public static int bgIndex;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static byte bgColorIndex;
    private static int probeX;
    private static int probeY;

    public static void spawnSimple(int i, int i2, int i3) {
        spawnByType(i, i2, i3, 0);
    }

    // For kinds 2, 3 and 12 the x argument is an index into Actor.actors.
    public static void spawnByType(int eventKind, int x, int y, int angle) {
        int index;

        switch (eventKind) {
            case 0:
                addEffect((byte) 0, x, y, 0, 0, (byte) Util.randomRange(1, 3));
                break;
            case 1:
                addEffect((byte) 1, x, y, 0, 0, (byte) Util.randomRange(1, 3));
                break;
            case 2:
                addEffect((byte) 0, Actor.actors[x].posX, Actor.actors[x].posY, 0, 0, (byte) Util.randomRange(1, 3));
                break;
            case 3:
                addEffect((byte) 1, Actor.actors[x].posX, Actor.actors[x].posY, 0, 0, (byte) Util.randomRange(1, 3));
                break;
            case 4:
                index = addEffect((byte) 4, x, y, Util.angleCos(angle, 0x3000), Util.angleSin(angle, 0x3000), (byte) Util.randomRange(1, 3));
                effectTimer[index] = (byte) ((effectTimer[index] & 255) + Util.randomRange(5, 15));
                break;
            case 5:
                addEffect((byte) 5, x, y, Util.angleCos(angle, 0x2000), Util.angleSin(angle, 0x2000), (byte) 0);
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
                addEffect((byte) 7, x, y, Util.angleCos(angle, 0x3000), Util.angleSin(angle, 0x3000), (byte) Util.randomRange(1, 3));
                break;
            case 10:
                addEffect((byte) 8, x, y, Util.angleCos(angle, 0x3000), Util.angleSin(angle, 0x3000), (byte) Util.randomRange(1, 3));
                break;
            case 11:
                addEffect((byte) 9, x, y, 0, 0, (byte) Util.randomRange(1, 3));
                break;
            case 12:
                addEffect((byte) 9, Actor.actors[x].posX, Actor.actors[x].posY, 0, 0, (byte) Util.randomRange(1, 3));
                break;
            case 13:
                addEffect((byte) 6, x, y, 0, 0, (byte) Util.randomRange(1, 3));
                break;
            case 14:
                addEffect((byte) 7, x, y, Util.angleCos(angle, 0x1000), Util.angleSin(angle, 0x1000), (byte) Util.randomRange(1, 3));
                break;
            case 15:
                index = addEffect((byte) 4, x, y, Util.angleCos(angle, 0x800), Util.angleSin(angle, 0x800), (byte) Util.randomRange(0, 2));
                effectTimer[index] = (byte) ((effectTimer[index] & 255) + Util.randomRange(2, 6));
                break;
            case 16:
                addEffect((byte) 5, x, y, Util.angleCos(angle, 0x800), Util.angleSin(angle, 0x800), (byte) 0);
                break;
            case 17:
                addEffect((byte) 24, x, y, 0, 0, (byte) Util.randomRange(1, 3));
                break;
            case 18:
                addEffect((byte) 25, x, y, 0, 0, (byte) Util.randomRange(1, 3));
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
                // Positions are 12-bit fixed point, so 0xd8000 is 216 pixels and 0xf4000 is 244
                // pixels; a bullet that leaves that area is freed at once.
                if (bulletX[i] < 0 || bulletX[i] > 0xd8000 || bulletY[i] < 0 || bulletY[i] > 0xf4000) {
                    bulletLife[i] = 0;
                }
            }
        }
    }

    public static int findTargetSlot(Actor actor, byte type) {
        probeX = actor.posX;
        probeY = actor.posY;
        if (actor == player) {
            // The player is probed with a tall narrow box first and then with a wide flat box; the
            // first slot found wins.
            int slot = findBulletAt(probeX - 20480, probeY - 65536, probeX + 20480, probeY + 65536, type);
            if (slot == -1) {
                slot = findBulletAt(probeX - 49152, probeY - 16384, probeX + 49152, probeY + 24576, type);
            }
            return slot;
        } else {
            return findBulletAt(probeX + actor.boxLeft, probeY + actor.boxTop, probeX + actor.boxRight, probeY + actor.boxBottom, type);
        }
    }

    // Only every other slot is tested, alternating with the parity of the tick.
    public static int findBulletAt(int left, int top, int right, int bottom, byte mask) {
        int minX;
        int maxX;
        // Slot parity follows the tick, so each call scans 8 of the 16 bullets and a bullet can go
        // unnoticed for one frame.
        int slot = Background.tick & 1;
        while (slot < 16) {
            // The bullet's hit span reaches further to the left than to the right: a third of the
            // scaled delay on the left and a quarter on the right, in 12-bit fixed point.
            minX = bulletX[slot] - (animDelays[comboCount2] << 12) / 3;
            maxX = bulletX[slot] + (animDelays[comboCount2] << 12) / 4;
            int lift = 20480;
            // Mask 4 treats the bullet as a single point with no lift, so only its exact position
            // is tested against the box.
            if (mask == 4) {
                minX = maxX = bulletX[slot];
                lift = 0;
            }
            // Only the two ends of the span are tested, so a box lying wholly inside the span does
            // not count as a hit.
            if (bulletLife[slot] != 0 && ((minX >= left && minX <= right) || (maxX <= right && maxX >= left))) {
                int bulletTop = bulletY[slot] - lift;
                // A mask of -1 accepts any bullet type; any other mask needs at least one bit in
                // common with the type.
                if (bulletTop >= top && bulletTop <= bottom && (mask == -1 || (bulletType[slot] & mask) != 0)) {
                    return slot;
                }
            }
            slot += 2;
        }
        return -1;
    }

    public static void addBulletAt(byte type, int startX, int startY, int angle, int speed, short life) {
        addBullet(type, startX, startY, Util.angleCos(angle, speed), Util.angleSin(angle, speed), life);
    }

    private static void addBullet(byte type, int x, int y, int velocityX, int velocityY, short life) {
        // During frames 16 to 19 of player state 4, type 1 bullets are fired with their vertical
        // velocity flipped.
        if (type == 1 && player.state == 4 && player.frame > 15 && player.frame < 20) {
            velocityY = -velocityY;
        }

        // When all 16 slots are in use, the bullet is dropped without any signal.
        for (int i = 0; i < 16; i++) {
            if (bulletLife[i] == 0) {
                // Life is stored doubled, so a life of 30 lasts 60 updates; the 0xffff mask keeps
                // it to 16 bits before the cast to short.
                bulletLife[i] = (short) ((life << 1) & 0xffff);
                bulletType[i] = type;
                bulletX[i] = x;
                bulletY[i] = y;
                bulletVelX[i] = velocityX;
                bulletVelY[i] = velocityY;
                // Type 4 bullets are hidden for their first draw, because drawBullets counts the
                // delay down before it draws anything.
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
                    frameDuration = 0;
                    switch (bulletType[i]) {
                        case 4:
                            // The type 4 frame cycles through 26 to 29 as its life counts down.
                            frameDuration = 26 + bulletLife[i] % 4;
                            break;
                        default:
                            break;
                    }
                    // A bullet with a pending delay is not drawn that frame; the delay is only
                    // decremented here, in the draw pass.
                    if (bulletDelay[i] > 0) {
                        bulletDelay[i] = (byte) (bulletDelay[i] - 1);
                    } else if (bulletType[i] == 1) {
                        Sprites.drawFrame(g, Sprites.frames[42], (bulletX[i] - baseX) >> 12, bulletY[i] >> 12, comboCount2, -1, null, 20);
                    } else {
                        Util.drawSpriteFrame(g, frameDuration, 0, (bulletX[i] - baseX) >> 12, bulletY[i] >> 12, null);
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

        // Only slots 0 to 9 start out free; slot 10 is never marked free, so it is never handed
        // out by addEffectFull.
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
                // Effects without an owner are in world space and move with the scroll, while
                // owned effects stay at an offset from their actor.
                if (effectOwner[i] == -1) {
                    effectY[i] -= currentScroll;
                }

                // A timer above the delay holds the effect still and hidden, which is how
                // spawnByType adds a start delay for kind 4.
                if (effectTimer[i] <= effectDelay[i]) {
                    effectX[i] += effectVelX[i];
                    effectY[i] += effectVelY[i];
                }

                // The step only advances when the timer reaches zero; the timer then reloads from
                // the delay, so each frame lasts delay + 1 updates.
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
        // Slots 0 and 1 are kept.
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
            // Kind 0 can use any of the ten slots. Any other kind reaches slot 2 and returns 10,
            // even when slots 0 and 1 are taken.
            if (id == 0 || i < 2) {
                if (effectStep[i] == -1) {
                    // For an owned effect, x and y are kept as whole-pixel offsets from the owner
                    // rather than fixed-point world positions.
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
                    // Because the timer starts equal to the delay, the first script frame shows
                    // straight away.
                    effectTimer[i] = effectDelay[i] = speed;
                    return i;
                }
            } else {
                // Callers that index effect arrays with the result hit spare slot 10, which is
                // never updated or drawn.
                return 10;
            }
        }

        return 10;
    }

    private static void drawAimMarker(Graphics g) {
        Background.resetClip(g);
        int color = -16777216;
        int step;
        // Sixteen steps per tick over a 512 period give a triangle wave from 0 up to 255 and back,
        // which pulses the marker.
        step = Background.tick << 4 & 511;
        if (step > 255) {
            step = 511 - step;
        }


        if (!isSoundOn) {
            // With sound off the pulse is grey; with sound on it is red only.
            color |= step | step << 8 | step << 16;
        } else {
            color |= step << 16;
        }
        g.setColor(color);
        int px = player.posX - baseX >> 12;
        int py = player.posY >> 12;
        // The crosshair is centred 72 pixels above the player's position.
        py -= 72;
        g.drawRect((px - 8), py - 1, 5, 2);
        g.drawRect((px + 3), py - 1, 5, 2);
        g.drawRect((px) - 1, py - 8, 2, 5);
        g.drawRect((px) - 1, py + 3, 2, 5);
    }

    private static void drawTargetMarker(Graphics graphics) {
        Background.resetClip(graphics);
        if (activeItem2 == null) {
            return;
        } else {
            int targetX = (activeItem2.posX >> 12) - (baseX >> 12);
            int targetY = activeItem2.posY >> 12;
            // A target outside the 166 by 210 view is swapped for the nearest one the player
            // claims; if none is left, no marker is drawn.
            if (targetX > 166 || targetX < 0 || targetY < 0 || targetY > 210) {
                activeItem2 = player.claimNearest();
                if (activeItem2 == null) {
                    return;
                }

                targetX = (activeItem2.posX >> 12) - (baseX >> 12);
                targetY = activeItem2.posY >> 12;
            }


            // Targets of type 30 have their marker moved 56 pixels up and 6 pixels left.
            if (activeItem2.type == 30) {
                targetY -= 56;
                targetX -= 6;
            }


            Sprites.drawFrame(graphics, Sprites.frames[41], targetX, targetY, 0, 0, null, 20);
            return;
        }
    }

    private static void drawEffects(Graphics g, int layerFilter) {
        if (!blocked) {
            try {
                for (int i = 0; i < 10; i++) {
                    if (effectStep[i] != -1 && effectTimer[i] <= effectDelay[i]) {
                        if (effectKind[i] == 4) {
                            effectKind[i] = 4;
                        }

                        // Each kind is drawn in only one layer pass: 0 for 6, 10 and 11, 1 for 13
                        // to 23 as listed, and 2 for all others.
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

                        // A -3 script entry draws a velocity line instead of a sprite, 1/4 of the
                        // velocity in pixels, with the colour set by the slot index.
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
                                // The owner's slot in Actor.actors may be empty or out of range,
                                // so a failed draw for that effect is skipped and the others still
                                // draw.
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

    public static void startRound() {
        setMenuState((short) 6, 1);
        exploding = true;
        lastSaveTime = System.currentTimeMillis();
    }

    public static void checkRoundEvent(Actor target, int delay) {
        // Inside the delay window a boost can start once, if flag 16777216 is set and the player
        // is not in state 5, 8 or 9. After the window, the round event resolves only when no boost
        // is active.
        if (System.currentTimeMillis() - lastSaveTime < delay) {
            if (instance.hasFlag(16777216L) && !boostActive && player.state != 9 && player.state != 5 && player.state != 8) {
                boostActive = true;
                enemy = target;
                Actor.spawnTable((short) 38, player.posX, player.posY);
            }
        } else if (!boostActive) {
            exploding = false;
            if (target.type == 35) {
                if (level == 6) {
                    bonusTier = 4;
                    setMenuState((short) 9, 1);
                    Actor.spawnTable((short) 39, target.posX, target.posY);
                } else if (level == 7) {
                    // On level 7 a type 35 target gets back a tenth of the item value kept at
                    // index 35.
                    target.health += itemValues[35] / 10;
                    setMenuState((short) 9, 1);
                }
            }
        }
    }

    private static void allocSpawns() {
        mapRowOffsets = new int[4];
        mapColOffsets = new int[4];
        spawnReload = new byte[4];
        spawnTimer = new byte[4];
        spawnKind = new byte[4];
        spawnRemaining = new byte[4];
        spawnState = new byte[4];
        spawnParam = new byte[4];
        spawnFlags = new short[4];

        for (int i = 0; i < 4; i++) {
            spawnState[i] = -1;
        }
    }

    private static void updateSpawns() {
        for (int i = 0; i < 4; i++) {
            // Each spawner fires when its timer reaches zero, then reloads, until no spawns
            // remain. spawnState still holds the count, so a finished slot is not reused.
            if (spawnRemaining[i] > 0) {
                if (spawnTimer[i] == 0) {
                    spawnTimer[i] = spawnReload[i];
                    spawnRemaining[i] = (byte) (spawnRemaining[i] - 1);
                    Actor spawned = Actor.spawnFromTable((short) spawnKind[i], mapRowOffsets[i], mapColOffsets[i], (byte) (i & 255));
                    spawned.setAction(spawnParam[i], 0);
                } else {
                    spawnTimer[i] = (byte) (spawnTimer[i] - 1);
                }
            }
        }
    }

    private static void addSpawn(byte type, int x, int y, byte count, byte reloadTime, byte initialDelay, byte param, short flags) {
        // A count of 6 is reduced to 4, and a count of 4 is reduced to 2.
        if (count == 6) {
            count = 4;
        } else if (count == 4) {
            count = 2;
        }

        // When all four spawner slots are taken, the request is dropped.
        for (int i = 0; i < 4; i++) {
            if (spawnState[i] == -1) {
                spawnTimer[i] = initialDelay;
                spawnReload[i] = reloadTime;
                spawnRemaining[i] = count;
                spawnState[i] = count;
                mapRowOffsets[i] = x;
                mapColOffsets[i] = y;
                spawnKind[i] = type;
                spawnParam[i] = param;
                spawnFlags[i] = flags;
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

            if (canvasGraphics == null) {
                canvasGraphics = mapImage.getGraphics();
            }

            bgIndex = -1;
            bgOffsetX = 0;
            bgOffsetY = 0;
            tileSheet = null;
            System.gc();
            byte[] data = null;
            bgColorIndex = 0;
            String fileString = null;
            if (lvl != 1 && lvl != 4) {
                if (lvl != 2 && lvl != 6) {
                    if (lvl != 3 && lvl != 7) {
                        fileString = "water.png";
                        bgColorIndex = 3;
                    } else {
                        fileString = "desert.png";
                        bgColorIndex = 2;
                    }
                } else {
                    fileString = "city.png";
                    bgColorIndex = 1;
                }
            } else {
                fileString = "sky.png";
                bgColorIndex = 0;
            }

            // Level 0 without the bonus, or any level with the bonus, overrides the background
            // chosen above.
            if (lvl == 0 && !bonusUnlocked2) {
                fileString = "water.png";
                bgColorIndex = 3;
            } else if (bonusUnlocked2) {
                if (classType == 1 || classType == 2) {
                    fileString = "desert.png";
                    bgColorIndex = 2;
                } else {
                    fileString = "water.png";
                    bgColorIndex = 3;
                }
            }

            data = Util.readBytes(fileString);
            tileSheet = Image.createImage(data, 0, data.length);
            // The sheet holds frames 24 pixels wide, so frameLimit is the number of tiles across
            // it.
            frameLimit = tileSheet.getWidth() / 24;
            data = null;
            if (lvl == 0 && !bonusUnlocked2) {
                data = Util.readBytes("l0");
            } else if (bonusUnlocked2) {
                // Bonus maps are named "l9" followed by classType + 2; classType 0 gives "l92".
                data = Util.readBytes(new StringBuffer().append("l9").append(classType + 2).toString());
            } else {
                data = Util.readBytes(new StringBuffer().append("l").append(lvl).toString());
            }

            // Header: map width and height as little-endian shorts, then the tile ids.
            int pos = 0;
            int pos2 = pos + 1;
            mapWidth = data[pos] & 255;
            pos = pos2 + 1;
            // The high byte is not masked, so a value of 0x80 or more sign-extends and gives a
            // negative width.
            mapWidth |= data[pos2] << 8;
            pos2 = pos + 1;
            itemCountMax = data[pos] & 255;
            pos = pos2 + 1;
            itemCountMax |= data[pos2] << 8;
            tileIds = new byte[mapWidth * itemCountMax];
            // This is the map width in pixels as fixed point; a width of 10 tiles gives 240 << 12.
            coinCountMax = (mapWidth * 24) << 12;

            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = data[pos];
                pos = pos + 1;
            }

            // The starting camera Y puts the view at 4 rows above the bottom of the map, with a
            // view height of 220; 20 rows give (16*24-220) = 164 pixels.
            cameraY4 = ((itemCountMax - 4) * 24) - 220;
            cameraY4 <<= 12;
            // The map starts centred horizontally in a view 176 pixels wide.
            baseX = (((mapWidth * 24) - 176) >> 1) << 12;
            pos2 = pos + 1;
            int eventCount = data[pos] & 255;
            pos = pos2 + 1;
            eventCount |= data[pos2] << 8 & 65280;
            eventPositions = new int[eventCount];
            eventOffsets = new byte[eventCount];
            eventSprites = new byte[eventCount];
            eventIndex = 0;

            for (int i = 0; i < eventCount; i++) {
                eventOffsets[i] = data[pos];
                pos = pos + 1;
                eventPositions[i] = data[pos] & 255;
                pos = pos + 1;
                eventPositions[i] |= data[pos] << 8 & 65280;
                pos = pos + 1;
                // Event positions are read as row numbers; the stored row plus one times 24
                // pixels, in fixed point, gives where the event fires. Row 3 becomes 96 << 12.
                eventPositions[i]++;
                eventPositions[i] *= 24;
                eventPositions[i] <<= 12;
                eventSprites[i] = data[pos];
                pos = pos + 1;
            }

            initMapView(cameraY4 >> 12);
            baseDistance = cameraY4;
            return;
        } catch (Exception e) {
        }
    }

    private static void freeLevel() {
        mapImage = null;
        canvasGraphics = null;
        tileSheet = null;
        eventPositions = null;
        eventOffsets = null;
        eventSprites = null;
        tileIds = null;
    }
}
