package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements PlayerListener {

    public static byte difficulty2;
    public static final long DOWN_BIT = 0x100000L | MASK_COMBO_BIT;
    public static final long FLAG_BOOST = 0x400000L | FLAG_ORDER_BIT;
    public static final long BACK_ALT_BIT = 0x1000000L | MASK_COMBO_FLAG;
    public static final long ANY_DIRECTION_MASK = 0x2a0000L | MASK_COMBO_BIT | FLAG_ORDER_BIT | MASK_COMBO_FLAG;
    public static int phase;
    public static long lastTick;
    public static long timestamp;
    public static int cameraX3;
    public static int cameraY5;
    public static int currentValue;
    public static int mapHeight;
    public static int[] effectTypes = new int[5];
    public static int[][][] bestScores = new int[2][9][3];
    public static byte[] inputBuffer = new byte[5];
    public static byte difficulty3;
    public static short ammo2;
    public static short bombs;
    public static short gearLevel;
    public static Image background;
    public static int bgOffset;
    public static int boxHeight;
    public static short bulletY2;
    public static short bonus;
    public static short capacity;
    public static short capacityBonus;
    private static Image logo;
    private static Image backgroundImage;
    public static int level = 0;
    public static boolean bonusUnlocked2;
    public static int carLiftMax = 16;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int hitStreak = 0;
    public static int bossPhase;
    public static int hitOffsetY;
    public static int bounceFrames = 0;
    public static short currentPage = 0;
    public static short lastEnemyX = 0;
    public static byte mode2 = 0;
    public static byte lineCount = 0;
    public static byte rowsAdded = 0;
    public static boolean bgPulseMode = false;
    public static boolean titlePulseMode = false;
    public static byte[] active;
    public static int boardWidth;
    public static int activeItem;
    public static int targetY;
    public static short baseSpeed;
    public static short baseMagic;
    public static short aRight;
    public static short baseCharm;
    public static short bRight;
    public static int[] levelCosts;
    public static Actor player;
    public static byte contrast;
    public static int budget;
    public static byte buttonLayout;
    public static boolean blinkOneOn;
    public static boolean blinkTwoOn;
    public static byte gameSpeed;
    public static byte menuStep;
    public static byte cameraMode;
    private static int[][] gridCells;

    private static void runPlainSteps() {
        // Steps 3, 4, 25, 37, 43..48, 51..53, 55 and 66 are queued sprites rather than plain
        // loads; every other step falls through to the explicit load list below.
        if (Util.step != 3 && Util.step != 4 && Util.step != 25 && Util.step != 37
                && (Util.step < 43 || Util.step > 48)
                && (Util.step < 51 || Util.step > 53) && Util.step != 55 && Util.step != 66) {
            if (Util.step == 0) {
                blinkOneOn = false;
                blinkTwoOn = false;
                Sprites.portrait = null;
                Sprites.icon = null;
                Sprites.wordmark = null;
                Sprites.imageSlots[0] = null;
                Sprites.imageSlots[1] = null;

                Sprites.loadEntry(Sprites.entries[64]);
            } else if (Util.step == 1) {
                Sprites.loadEntry(Sprites.entries[55]);
                Sprites.loadEntry(Sprites.entries[51]);
                Sprites.loadEntry(Sprites.entries[52]);
                Sprites.loadEntry(Sprites.entries[53]);
                Sprites.loadEntry(Sprites.entries[39]);
                Sprites.loadEntry(Sprites.entries[40]);
                Sprites.loadEntry(Sprites.entries[41]);
                Sprites.loadEntry(Sprites.entries[42]);
                Sprites.loadEntry(Sprites.entries[67]);
                Sprites.loadEntry(Sprites.entries[57]);
                Sprites.loadEntry(Sprites.entries[68]);
                Sprites.loadEntry(Sprites.entries[38]);
                Sprites.loadEntry(Sprites.entries[70]);
                Sprites.loadEntry(Sprites.entries[58]);
                Sprites.loadEntry(Sprites.entries[71]);
                Sprites.loadEntry(Sprites.entries[72]);
                Sprites.loadEntry(Sprites.entries[7]);

                for (int i = 59; i <= 63; i++)
                    Sprites.loadEntry(Sprites.entries[i]);

                Sprites.loadEntry(Sprites.entries[78]);
                Sprites.loadEntry(Sprites.entries[73]);
                Sprites.loadEntry(Sprites.entries[74]);
                Sprites.loadEntry(Sprites.entries[75]);
                Sprites.loadEntry(Sprites.entries[76]);
                Sprites.loadEntry(Sprites.entries[77]);

                for (int i = 5; i < 37; i++)
                    Sprites.loadEntry(Sprites.entries[i]);
            } else if (Util.step == 2) {
                unloadAssets();
            } else if (Util.step == 80) {
                Util.openScreen(true, false);
            } else if (Util.step == 83) {
                Sprites.queueSprite(1, Sprites.entries[1], false);
                Sprites.queueSprite(2, Sprites.entries[2], true);
            } else if (Util.step == 85) {
                background = loadSlotImage(4);
                // The strip is cut into one slice per entry of Util.frames; for example, a
                // 400-pixel-wide image with 8 frames gives 50-pixel slices. An empty frames array
                // would divide by zero.
                bgOffset = background.getWidth() / Util.frames.length;
                boxHeight = background.getHeight();
            }
        } else if (Util.step != 37 && Util.step != 64 && Util.step != 55 && Util.step != 66) {
            if (Util.step == 4) {
                // Step 4 is queued only when the text back image has not already been loaded, so a
                // screen that keeps it does not queue it a second time.
                if (!Util.textBackLoaded) {
                    Sprites.queueSprite(4, Sprites.entries[4], false);
                }
            } else
                Sprites.queueSprite(Util.step, Sprites.entries[Util.step], false);
        } else {
            Sprites.queueSprite(Util.step, Sprites.entries[Util.step], true);
        }

        // Step 100 ends the sequence: the level starts and the method returns before incrementing,
        // so the counter stays at 100 after the hand-off.
        if (Util.step == 100) {
            bonusUnlocked2 = false;
            startLevel(difficulty2, false, -1);
            System.gc();
            return;
        }
        Util.step++;
    }

    /**
     * Work happens only on every tenth step, so the gaps between actions spread the loading over
     * several frames.
     */
    private static void runTimedSteps() {
        if (Util.step == 10) {
            unloadAssets();
        } else if (Util.step == 20) {
            // The wrapped text width follows boardWidth, leaving 10 pixels of margin, so
            // boardWidth must be set before step 20.
            Util.strings[44] = Util.fitText(Util.strings[44], boardWidth - 10);
        } else if (Util.step == 30) {
            Util.strings[68] = Util.fitText(Util.strings[68], 166);
        } else if (Util.step == 50) {
            showIntroSprites();
        } else if (Util.step == 100) {
            startLevel(difficulty2, true, -1);
            System.gc();
            return;
        }
        Util.step++;
    }

    private static void runImageSteps() {
        // Steps 57 and 64 are queued with the final flag true, and step 1 with false. These queue
        // calls run alongside the loads below in the same step.
        if (Util.step == 1 ||
                Util.step == 57 || Util.step == 64) {
            if (Util.step != 64 && Util.step != 57)
                Sprites.queueSprite(Util.step, Sprites.entries[Util.step], false);
            else
                Sprites.queueSprite(Util.step, Sprites.entries[Util.step], true);
        }

        if (Util.step == 0) {
            Sprites.loadEntry(Sprites.entries[67]);

            for (int i = 5; i < 37; i++)
                Sprites.loadEntry(Sprites.entries[i]);
        } else if (Util.step == 20) {
            Sprites.portrait = null;
            Sprites.icon = null;

            Sprites.loadEntry(Sprites.entries[39]);
            Sprites.loadEntry(Sprites.entries[40]);
            Sprites.loadEntry(Sprites.entries[41]);
            Sprites.loadEntry(Sprites.entries[42]);
        } else if (Util.step == 40) {
            // Two images decode the same resource, numbers 3 and 41, each with its own key, so the
            // slot number decides which key applies.
            byte[] bgData = Sprites.decode(readBytes(3, 41), keyBytes(9));
            Sprites.imageSlots[0] = Image.createImage(bgData, 0, bgData.length);
        } else if (Util.step == 50) {
            byte[] enemyData = Sprites.decode(readBytes(3, 41), keyBytes(10));
            Sprites.imageSlots[1] = Image.createImage(enemyData, 0, enemyData.length);
        } else if (Util.step == 70) {
            byte[] wordData = Sprites.decode(readBytes(3, 53), keyBytes(6));
            Sprites.wordmark = Image.createImage(wordData, 0, wordData.length);
        } else if (Util.step == 100) {
            startLevel(difficulty2, true, -1);
            System.gc();
            return;
        }
        Util.step++;
    }

    private static void loadLinkImages() {
        if (Util.step == 10) {
            try {
                // A missing logo leaves the field as it was, while a missing background image is
                // explicitly cleared, so later drawing has to allow for either being null.
                logo = loadImage("/WapLink1.png");
            } catch (Exception e) {
            }
            try {
                backgroundImage = loadImage("/noWapLink1.png");
            } catch (Exception e) {
                backgroundImage = null;
            }
        }
        if (Util.step == 1) {
            Sprites.loadEntry(Sprites.entries[2]);
            Sprites.loadEntry(Sprites.entries[3]);

            for (int i = 43; i <= 47; i++)
                Sprites.loadEntry(Sprites.entries[i]);
        } else if (Util.step == 100) {
            startLevel(difficulty2, true, -1);
            phase = 1;
            // The action is queued only after startLevel, which suggests startLevel may reset any
            // queued state. Phase is set to 1 before the queue call.
            queueAction((short) 41, false);
            System.gc();
            return;
        }
        Util.step++;
    }

    private static void releaseLinkImages() {
        if ((Util.step >= 43 && Util.step <= 47) ||
                Util.step == 2 || Util.step == 3) {
            // Within the range of queued steps, 44 and 47 take the final flag true; 2, 3, 43, 45
            // and 46 take false.
            if (Util.step != 44 && Util.step != 47)
                Sprites.queueSprite(Util.step, Sprites.entries[Util.step], false);
            else
                Sprites.queueSprite(Util.step, Sprites.entries[Util.step], true);
        }
        if (Util.step == 1) {
            logo = null;
            backgroundImage = null;
        } else if (Util.step == 100) {
            startLevel(difficulty2, true, -1);
            phase = 1;
            // The action is taken from lastEnemyX, so that value must still hold what it held
            // before this sequence began.
            queueAction(lastEnemyX, true);
            Util.setMode(0);
            System.gc();
            return;
        }
        Util.step++;
    }

    private static void runMenuSteps() {
        if (Util.step == 10) {
            Util.reset();
        } else if (Util.step == 20) {
            Util.selectItem(0);
        } else if (Util.step == 30) {
            Util.selectItem(1);
        } else if (Util.step == 40) {
            Util.selectItem(2);
        } else if (Util.step == 50) {
            Util.selectItem(3);
        } else if (Util.step == 60) {
            Util.selectItem(4);
        } else if (Util.step == 80) {
            Util.openScreen(false, false);
        } else if (Util.step == 100) {
            startLevel(difficulty2, true, -1);
            // The page is set after startLevel so that the level start does not overwrite it.
            setPage((short) 34);
            // Only these step values issue work; every other step merely advances the counter, so
            // each load runs once on its own frame and the sequence ends at step 100.
            Util.setMode(0);
            phase = 1;
            System.gc();
            return;
        }
        Util.step++;
    }

    /**
     * Returns the widest line in pixels, or 0 for null. An empty non-null array throws, because
     * lines[0] is read without a check.
     */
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
        // Entries 0 to 3 of a sprite definition are not labels; each remaining entry is a string
        // index. A definition of length 7 therefore gives 3 labels.
        String[] lines = new String[spriteDefs[currentPage].length - 4];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = Util.strings[spriteDefs[currentPage][i + 4]];
        }
        return lines;
    }

    /**
     * Draws maxLines rows starting at menuStep and wrapping, with a zero or negative maxLines
     * meaning every label. Only the second row (i == 1) uses the highlight style.
     */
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
            // The index wraps around, so asking for more rows than there are labels repeats the
            // labels; an empty label list divides by zero.
            index = (i + start) % lines.length;
            if (i == 1)
                Background.setTextStyle(55);
            Background.drawText(g, lines[index], x, y, 2);
            Background.setTextStyle(56);
            y += lineH;
        }
    }

    /**
     * A negative x or y centres the box on the 176x220 screen. The panel itself is always drawn at
     * x = 30 with width 115, whatever x is, and x only positions the blink sprites.
     */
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
        Sprites.drawPanel(g, Sprites.entries[53], 30, y - 8, 115, h + 30, 67895, 1, 10, 10, true, 5, 7);
        int rowY = y + 5 + 5;
        int index;
        if (cameraMode < 0) {
            cameraMode = 0;
        }
        for (int i = 0; i < maxLines; i++) {
            if ((index = (i + cameraMode) % lines.length) == menuStep) {
                // On pages 51 and 44 the second-to-last row is greyed out once inputBuffer[1] is
                // at least 1. On page 42 the last row is greyed out unless the next level can be
                // afforded.
                if ((currentPage != 51 && currentPage != 44 || index != lines.length - 2 || inputBuffer[1] < 1)
                        && (currentPage != 42 || index != lines.length - 1 || canAffordNext())) {
                    drawTiledRow(g, 51, 33, rowY, 109, 6);
                    // on page 42 the second row only blinks once it can be afforded
                    if (currentPage == 42 && (canAffordNext() && index == 1 && (Background.tick & 15) > 2 || index != 1)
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
                if ((currentPage != 51 && currentPage != 44 || index != lines.length - 2 || inputBuffer[1] < 1)
                        && (currentPage != 42 || index != 1 || canAffordNext())) {
                    drawTiledRow(g, 52, 38, rowY, 99, 6);
                    if (currentPage == 42 && (canAffordNext() && index == 1 && (Background.tick & 15) > 2 || index != 1)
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
        drawBlinkOne(g, x + (w >> 1), y - 2, 1);
        drawBlinkTwo(g, x + (w >> 1), y + h + 7, 1);
    }

    /**
     * Each point by which delta falls short of baseSpeed counts 20; for example, baseSpeed 100 and
     * delta 90 give 200.
     */
    private static int scaledGap(int delta) {
        int diff = 0;
        diff = baseSpeed - delta;
        return diff * 20;
    }

    /**
     * Fills gridCells with rows of the form {string id, value, format}. Format 0 is a plain
     * number, 1 a percentage, 2 money, and 3 a string id. Every call resets lastTick.
     */
    private static void setStatsPage(int gameStatus) {
        lastTick = 0;
        switch (gameStatus) {
            case 0:
                gridCells = new int[5][3];
                gridCells[0][0] = 38;
                if (difficulty3 != 0 && difficulty3 != 1) {
                    gridCells[0][1] = currentValue - mapHeight;
                } else {
                    gridCells[0][1] = currentValue;
                }
                gridCells[1][0] = 37;
                // This throws when capacity + capacityBonus is 0. For example, (30 + 10) * 100 /
                // (50 + 0) gives 80.
                gridCells[1][1] = (bulletY2 + bonus) * 100 /
                        (capacity + capacityBonus);
                gridCells[1][2] = 1;
                gridCells[2][0] = 79;
                // This throws when baseSpeed is 0. For example, health 45 with baseSpeed 90 gives
                // 50.
                gridCells[2][1] = player.health * 100 / baseSpeed;
                gridCells[2][2] = 1;
                gridCells[3][0] = 90;
                gridCells[3][1] = contrast;
                gridCells[4][0] = 133;
                gridCells[4][1] = pickStatIcon();
                gridCells[4][2] = 3;
                rowsAdded = 1;
                lineCount = (byte) gridCells.length;
                break;
            case 1:
                gridCells = new int[5][3];
                gridCells[1][0] = 140;
                gridCells[1][1] = -scaledGap(player.health);
                gridCells[2][0] = 48;
                gridCells[2][1] = -(baseMagic - (budget >> 12)) * 10;
                gridCells[3][0] = 40;
                // The shortfall penalty is the negated sum of (base - current) * 10 plus
                // buttonLayout * 150, and it is applied only when that sum is zero or more,
                // otherwise it is 0. For example, a shortfall of 3 with buttonLayout 1 gives -180.
                gridCells[3][1] =
                        (bRight - gearLevel +
                                (baseCharm - bombs) +
                                (aRight - ammo2)) * 10 +
                                buttonLayout * 150 >= 0 ?
                                (bRight - gearLevel +
                                        (baseCharm - bombs) +
                                        (aRight - ammo2)) * -10 -
                                        buttonLayout * 150 : 0;
                gridCells[0][0] = 17;
                gridCells[0][1] = currentValue - mapHeight;
                gridCells[4][0] = 45;
                // The total is the row 0 gain plus the three penalties, floored at 0 so that a bad
                // run never takes money away.
                gridCells[4][1] = gridCells[0][1] + gridCells[1][1] +
                        gridCells[2][1] + gridCells[3][1];
                if (gridCells[4][1] < 0) {
                    gridCells[4][1] = 0;
                }
                for (int i = 0; i < gridCells.length; i++) {
                    gridCells[i][2] = 2;
                }
                // The total is added to the running balance in cameraY5, and mapHeight takes
                // currentValue so that the next gain is counted from this point. The order
                // matters, because row 0 reads the old mapHeight.
                cameraX3 = gridCells[4][1] + cameraY5;
                mapHeight = currentValue;
                cameraY5 = cameraX3;
                rowsAdded = 0;
                lineCount = (byte) gridCells.length;
                break;
            default:
                break;
        }
    }

    /**
     * Picks a rating string id between 134 and 138 by contrast, where weak health together with a
     * weak ratio drops one grade. The fourth test repeats contrast <= 2 and so can never match.
     */
    private static int pickStatIcon() {
        int score = (bulletY2 + bonus) * 100 / (capacity + capacityBonus);
        if (contrast <= 0) {
            return (player.health < 90) && (score < 80) ? 135 : 134;
        }
        if (contrast <= 1) {
            return (player.health < 60) && (score < 70) ? 136 : 135;
        }
        if (contrast <= 2) {
            return (player.health < 40) && (score < 60) ? 137 : 136;
        }
        if (contrast <= 2) {
            return (player.health < 20) && (score < 50) ? 138 : 137;
        }
        // Both results are 138, so every contrast above 2 gives 138.
        return player.health < 1 && score < 40 ? 138 : 138;
    }

    private static void drawStatsTable(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        if (gridCells == null)
            return;
        Sprites.drawPanel(g, Sprites.entries[1], 12, 10, 176 - (12 * 2), 60,
                0, 1, 36, 36, false, 6, 6);
        Background.drawFrame(g, 15, 13, 176 - (15 * 2), 54);
        g.setColor(0x000000);
        g.fillRect(15, 13, 176 - (15 * 2), 54);
        Background.drawFrame(g, 0, 0, 176, 220);
        Background.setTextStyle(57);
        Background.setTextColor(6);
        Background.drawTextAligned(g,
                Util.strings[36],
                176 >> 1, 25,
                0, 2, 2);
        Background.setTextStyle(56);
        Background.setTextColor(0);
        int columnSpacing = 0;
        // The 106 pixels of vertical space are shared among the rows; 5 rows gives 21 pixels each.
        int rowSpacing = 106 / gridCells.length;
        for (int i = 0; i < gridCells.length; i++) {
            // Only the first mode2 + rowsAdded rows are shown, which lets the caller reveal the
            // rows one at a time.
            if (i < mode2 + rowsAdded) {
                if (gridCells[i][0] != -1) {
                    Background.drawText(g, Util.strings[gridCells[i][0]],
                            16 + columnSpacing,
                            90 + rowSpacing * i, 0);
                }
                if (gridCells[i][1] != -1) {
                    if (gridCells[i][2] == 0) {
                        if (i == 0 && (difficulty3 == 0 || difficulty3 == 1)) {
                            // Only difficulties 0 and 1 have best scores, and a difference shown
                            // in green or red is relative to bestScores[difficulty][level].
                            if (gridCells[i][1] - bestScores[difficulty3][level][0] > 0) {
                                Background.setTextColor(9);
                            } else {
                                Background.setTextColor(10);
                            }
                            Background.drawText(g,
                                    Integer.toString(gridCells[i][1]) +
                                            "(" +
                                            (gridCells[i][1] - bestScores[difficulty3][level][0] > 0 ? "+" : "") +
                                            (gridCells[i][1] - bestScores[difficulty3][level][0]) +
                                            ")",
                                    160, 90 + rowSpacing * i, 1);
                            Background.setTextColor(0);
                        } else {
                            Background.drawText(g,
                                    Integer.toString(gridCells[i][1]),
                                    160, 90 + rowSpacing * i, 1);
                        }
                    } else if (gridCells[i][2] == 1) {
                        if (i == 1 && (difficulty3 == 0 || difficulty3 == 1)) {
                            if (gridCells[i][1] - bestScores[difficulty3][level][1] > 0) {
                                Background.setTextColor(9);
                            } else {
                                Background.setTextColor(10);
                            }
                            Background.drawText(g,
                                    gridCells[i][1] +
                                            "%" +
                                            "(" +
                                            (gridCells[i][1] - bestScores[difficulty3][level][1] > 0 ? "+" : "") +
                                            (gridCells[i][1] - bestScores[difficulty3][level][1]) +
                                            "%)",
                                    160, 90 + rowSpacing * i, 1);
                            Background.setTextColor(0);
                        } else
                            Background.drawText(g,
                                    gridCells[i][1] + "%", 160, 90 + rowSpacing * i, 1);
                    } else if (gridCells[i][2] == 2) {
                        Background.drawText(g,
                                gridCells[i][1] + " $",
                                160, 90 + rowSpacing * i, 1);
                    } else if (i == 4 && (difficulty3 == 0 || difficulty3 == 1)) {
                        // A lower string id is a better rating here, so the comparison is reversed
                        // compared with the numeric rows.
                        if (gridCells[i][1] - bestScores[difficulty3][level][2] < 0) {
                            Background.setTextColor(9);
                        } else {
                            Background.setTextColor(10);
                        }
                        Background.drawText(g, Util.strings[gridCells[i][1]] +
                                        "(" +
                                        Util.strings[bestScores[difficulty3][level][2]].charAt(0) +
                                        ")",
                                160, 90 + rowSpacing * i, 1);
                        Background.setTextColor(0);
                    } else {
                        Background.drawText(g, Util.strings[gridCells[i][1]],
                                160, 90 + rowSpacing * i, 1);
                    }
                }
            }
        }
    }

    /**
     * Keeps effectTypes as the five largest magnitudes in descending order. A new value moves
     * smaller ones down and drops the last, and a value no larger than all five is discarded.
     */
    private static void recordDelta(int delta) {
        int magnitude = Math.abs(delta);
        for (int i = 0; i < effectTypes.length; i++) {
            if (magnitude > Math.abs(effectTypes[i])) {
                for (int j = effectTypes.length - 1; j > i; j--)
                    effectTypes[j] = effectTypes[j - 1];
                effectTypes[i] = magnitude;
                return;
            }
        }
    }

    private static boolean noneActive() {
        for (int i = 0; i < active.length; i++)
            if (active[i] == 1) return false;
        return true;
    }

    /**
     * True when some active level's cost is covered by the balance in cameraX3. The active array
     * and levelCosts must be at least the same length.
     */
    private static boolean canAffordNext() {
        for (int i = 0; i < active.length; i++) {
            if (active[i] == 1) {
                if (cameraX3 >= levelCosts[i]) return true;
            }
        }
        return false;
    }

    /**
     * Moves gameSpeed cyclically to the next active entry. When none are active, the selection and
     * its targets are set to -1, which stops the do-loops from spinning forever.
     */
    private static void moveSelection(boolean up) {
        if (!noneActive()) {
            if (up) {
                do {
                    gameSpeed++;
                    if (gameSpeed == (byte) (spriteDefs[12].length - 4))
                        gameSpeed = 0;
                } while (active[gameSpeed] != 1);
            } else {
                do {
                    gameSpeed--;
                    if (gameSpeed == -1) {
                        gameSpeed = (byte) (spriteDefs[12].length - 4 - 1);
                    }
                } while (active[gameSpeed] != 1);
            }
        } else {
            gameSpeed = -1;
            activeItem = -1;
            targetY = -1;
        }
    }

    private static void drawBlinkOne(Graphics g, int x, int y, int flip) {
        // Pulsing animates the sprite by tick for a single frame: it switches itself off on the
        // first odd tick.
        if (bgPulseMode) {
            Sprites.drawSprite(g, Sprites.entries[49], x, y, Background.tick, -1, null, 0);
            if (Background.tick % 2 == 1)
                bgPulseMode = false;
        } else
            Sprites.drawSprite(g, Sprites.entries[49], x, y, flip, -1, null, 0);
    }

    private static void drawBlinkTwo(Graphics g, int x, int y, int flip) {
        if (titlePulseMode) {
            Sprites.drawSprite(g, Sprites.entries[50], x, y, Background.tick, -1, null, 0);
            if (Background.tick % 2 == 1)
                titlePulseMode = false;
        } else
            Sprites.drawSprite(g, Sprites.entries[50], x, y, flip, -1, null, 0);
    }

    private static void showIntroSprites() {
        Sprites.queueSprite(68, Sprites.entries[68], false);
        Sprites.queueSprite(38, Sprites.entries[38], false);
        Sprites.queueSprite(70, Sprites.entries[70], true);
    }

}
