package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends BaseCanvas implements PlayerListener {

    public static int lastAction = -1;

    public static final long FIRE_BIT = 0x40000L | HOLD_JUMP;
    public static final long FLAG_JUMP = 0x80000L | HOLD_FLAGS;
    public static final long DOWN_BIT = 0x100000L | HOLD_DOWN;
    public static final long FLAG_BOOST = 0x400000L | HOLD_FLAGS;

    public static MainCanvas instance;
    public static boolean paused;
    public static long frameTime;
    public static int phase;
    public static int cameraX3;
    public static int[] effectTypes = new int[5];
    public static byte[] inputBuffer = new byte[5];
    public static byte difficulty3;
    public static byte cursorIndex = 1;
    public static boolean bonusUnlocked;
    public static byte heroType;
    public static int cameraX = 401408;
    public static int highlightIndex;
    public static byte[][] rowData = new byte[spriteDefs.length][2];
    public static short actionCode = 0;
    public static short currentPage = 0;
    public static boolean isEditMode = false;
    public static byte mode2 = 0;
    public static byte lineCount = 0;
    public static byte rowsAdded = 0;
    public static boolean actionReady = true;
    public static int blinkFrame;
    public static int coinDisplay;
    public static int ammo;
    public static int frameDelay;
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
    public static int maxScroll;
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
    public static boolean flagJ;
    public static boolean debugMode;
    public static int[] levelCosts; // prices checked against the player's money
    private static int debugHeight;
    public static byte gameSpeed;
    public static byte menuStep;
    public static byte cursorAction;
    public static byte cameraMode;
    public static int animTicks;

    private static void setPage(short page) {
        if (page == -1) {
            return;
        }

        // Page 0 is redirected to page 39 while the bonus is unlocked, so everything below runs on
        // the redirected index.
        if (page == 0 && bonusUnlocked) {
            page = 39;
        }

        currentPage = page;

        // Edit mode restores the saved menu step and camera mode for this page once, then clears
        // itself; otherwise both start at zero.
        if (isEditMode) {
            menuStep = rowData[page][0];
            cameraMode = rowData[page][1];
            isEditMode = false;
        } else {
            menuStep = 0;
            cameraMode = 0;
        }

        actionTimerNow = colorAccent;

        if (spriteDefs[currentPage][1] != 0 && spriteDefs[currentPage][1] != 3) {
            actionTimerSet = boardX;
        }

        if (spriteDefs[currentPage][1] == 1) {
            int contentHeight;
            if (currentPage == 37) {
                lineCount = (byte) effectTypes.length;
                contentHeight = lineCount * 17;
            } else if (currentPage == 2) {
                GameData.texts[80] = GameData.heroText(heroType, (byte) 1);
                loadLevelName(80);
                contentHeight = 83;
            } else if (currentPage == 5) {
                loadLevelName(spriteDefs[page][4]);
                contentHeight = maxScroll;
            } else if (currentPage == 38) {
                loadLevelName(spriteDefs[page][4]);
                contentHeight = 83;
            } else {
                lineCount = countLines(GameData.texts[spriteDefs[page][4]]);
                // countLines counts separators, so a text with n lines yields n - 1, and the
                // height uses one less again: three separators give 20 pixels.
                contentHeight = (lineCount - 1) * 10;
            }
            // Scrollable boxes are capped at 83 pixels; longer text scrolls inside that height
            // instead of growing the box.
            blockTimer = contentHeight > 83 ? 83 : contentHeight;
        } else if (spriteDefs[currentPage][1] == 2) {
            blockTimer = 13;
        }

        // Visible rows = box height / font height - 1, kept in a byte; with an 83-pixel box and a
        // 10-pixel font this gives 7.
        rowsAdded = (byte) (blockTimer / Painter.fontHeight() - 1 & 0xff);
        activeItem = cameraY3 = spriteDefs[page][2];
        bottomLabel = bottomLabelTarget = spriteDefs[page][3];

        // Pages 13 to 23 map onto level slots 0 to 10; highlightIndex must stay inside levelCosts.
        if (currentPage >= 13 && currentPage <= 23) {
            GameData.texts[173] = new String(GameData.texts[spriteDefs[currentPage][0] + 1]);
            highlightIndex = currentPage - 13;
            // The left softkey is hidden (cameraY3 = -1) when the player cannot afford the level
            // or debugHeight is -1 or 1.
            if (debugHeight == -1 || debugHeight == 1 || cameraX3 < levelCosts[highlightIndex]) {
                cameraY3 = -1;
            }
        }

        mode2 = 0;
    }

    /**
     * Counts '|' and '\n' separators, not lines; an empty string returns 0. The byte result wraps
     * past 127 separators.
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

    private static void drawCoinScreen(Graphics g) {
        Painter.clip(g, 0, 0, 176, 220);
        g.setColor(11390434);
        g.fillRect(0, 0, 176, 220);
        Sprites.draw(g, Sprites.sprites[43], 88, 110, 0, -1, null, 20);
        drawTiledRow(g, 44, 42, 71, 94, 9);
        drawTiledRow(g, 45, 36, 92, 106, 9);
        drawTiledRow(g, 46, 42, 117, 94, 9);
        // Arrow spacing cycles 54, 55, 56 pixels from the centre, giving a three-frame pulse; "/
        // 1" and "% 1" leave the frame value unchanged.
        int offset = Painter.frame / 1 % 3 + 1 + 53;
        Sprites.draw(g, Sprites.sprites[48], 88 - offset, 98, 0, 0, null, 20);
        Sprites.draw(g, Sprites.sprites[48], 88 + offset, 98, 0, 1, null, 20);
        Sprites.draw(g, Sprites.sprites[47], 88, 192, Painter.frame / 1, -1, null, 20);
        drawBlinkOne(g, 86, 62, 0);
        drawBlinkTwo(g, 86, 136, 0);
        if (Painter.frame % 1 == 0) {
            blinkFrame++;
            if (blinkFrame >= 10) {
                blinkFrame = 0;
            }
            // The shown coin value steps 100, 200, ... 900 and then restarts at 100 every frame,
            // independent of the real balance.
            coinDisplay += 100;
            if (coinDisplay > 900) {
                coinDisplay = 100;
            }
        }
        Painter.drawText(g, "" + coinDisplay, 106, 137, 0);
        Painter.drawText(g, "" + coinDisplay, 58, 137, 0);
        Painter.clip(g, 0, 0, 176, 220);
        drawMenuList(g, 71, 3, 23);
        actionReady = false;
    }

    /**
     * Draws a bar from a left cap (frame 0), repeated middle tiles (frame 2), and a right cap
     * (frame 1), all tileW wide.
     */
    private static void drawTiledRow(Graphics g, int tile, int x0, int y, int width, int tileW) {
        Sprites.draw(g, Sprites.sprites[tile], x0, y, 0, 0, null, 0);
        // Example: width 94 and tileW 9 give 76 / 9 = 8 middle tiles, leaving a remainder of 4.
        int middleTiles = (width - 2 * tileW) / tileW;
        for (int i = 0; i < middleTiles; i++) {
            Sprites.draw(g, Sprites.sprites[tile], x0 + tileW + i * tileW, y, 2, 0, null, 0);
        }
        int remainder;
        // A partial gap is covered by one more middle tile shifted left so it ends flush; with
        // remainder 4 it starts at x0 + 81 - 5.
        if ((remainder = (width - 2 * tileW) % tileW) != 0) {
            Sprites.draw(g, Sprites.sprites[tile], x0 + (middleTiles + 1) * tileW - (tileW - remainder), y, 2, 0, null, 0);
        }
        Sprites.draw(g, Sprites.sprites[tile], x0 + width - tileW, y, 1, 0, null, 0);
    }

    private static void drawItemDetail(Graphics g) {
        String labels[];
        maxTextWidth(labels = getMenuLabels());
        int speedBonus = 0;
        int bonusOffset = 0;
        String speedLabel = "";
        int y = 108;
        Sprites.drawPanel(g, Sprites.sprites[53], 10, 10, 156, 30, 8099487, 1, 10, 10, false, 3, 5);
        Painter.clip(g, 13, 15, 150, 20);
        g.setColor(8099487);
        g.fillRect(13, 15, 150, 20);
        Painter.clip(g, 0, 0, 176, 220);
        Painter.drawText(g, GameData.texts[146], 88, 20, 2);
        Painter.clip(g, 0, 0, 176, 220);
        Sprites.drawPanel(g, Sprites.sprites[53], 40, 100, 96, 50, 67895, 1, 10, 10, true, 5, 7);
        Painter.drawText(g, GameData.texts[16] + " " + cameraX3 + " $", 88, 108, 2);
        y += 12;
        // gameSpeed -1 means no item is selected; every levelCosts and text lookup below is
        // guarded by this check.
        if (gameSpeed != -1) {
            // Overwritten by every case of the switch for indexes 0 to 11; it only stays in effect
            // for values outside that range.
            if (gameSpeed <= 1) {
                speedBonus = gameSpeed / 2;
            }
            switch (gameSpeed) {
                case 0:
                    speedBonus = 7;
                    speedLabel = "x8";
                    break;

                case 1:
                    speedBonus = 7;
                    speedLabel = "x10";
                    break;

                case 2:
                    speedBonus = 6;
                    speedLabel = "x8";
                    break;

                case 3:
                    speedBonus = 6;
                    speedLabel = "x10";
                    break;

                case 4:
                    speedBonus = 9;
                    speedLabel = "x8";
                    break;

                case 5:
                    speedBonus = 9;
                    speedLabel = "x10";
                    break;
                case 6:
                    speedLabel = "20%";
                    speedBonus = 13;
                    break;
                case 7:
                    speedLabel = "40%";
                    speedBonus = 13;
                    break;
                case 8:
                    speedLabel = "20%";
                    speedBonus = 12;
                    break;
                case 9:
                    speedLabel = "40%";
                    speedBonus = 12;
                    break;
                case 10:
                    speedLabel = "X2";
                    speedBonus = 11;
                    break;
                case 11:
                    speedBonus = 14;
                    break;
            }
            // When there is a multiplier label, the icon moves 8 pixels left so the two do not
            // overlap.
            if (!speedLabel.equals("")) {
                bonusOffset = 8;
                Painter.drawText(g, speedLabel, 88, 120, 0);
            }
            if (speedBonus > 0) {
                Sprites.draw(g, Sprites.sprites[25], 88 - bonusOffset, 124, speedBonus, -1, null, 0);
            }
            y += 12;
        }
        if (gameSpeed != -1) {
            Painter.drawText(g, GameData.texts[128] + " " + levelCosts[gameSpeed] + " $", 88, y, 2);
        }
        drawTiledRow(g, 51, 10, 150, 156, 6);
        int arrowOffset = Painter.frame / 1 % 3 + 1 + 70;
        Sprites.draw(g, Sprites.sprites[48], 88 - arrowOffset, 155, 0, 0, null, 0);
        Sprites.draw(g, Sprites.sprites[48], 88 + arrowOffset, 155, 0, 1, null, 0);
        // Affordable items blink, hidden for frame values 0 to 2 out of each 16; unaffordable ones
        // stay steady.
        if (gameSpeed != -1 && (cameraX3 < levelCosts[gameSpeed] || cameraX3 >= levelCosts[gameSpeed] && (Painter.frame & 0xf) > 2)) {
            Painter.drawText(g, labels[gameSpeed], 88, 156, 2);
        }
        Sprites.drawPanel(g, Sprites.sprites[53], 0, 170, 176, 30, 67895, 1, 10, 10, true, 5, 7);
        if (gameSpeed != -1) {
            int width = Painter.textWidth(GameData.texts[gameSpeed + 160]);
            // scrolls the description leftwards in 8.8 fixed point and wraps around
            ammo -= 1280;
            // The shift binds after the unary minus, so this is (-width) << 8: the reset happens
            // only once the whole string has scrolled past x = 0.
            if (ammo < -width << 8) {
                ammo = 45056;
            }
            Painter.clip(g, 8, 170, 160, 30);
            Painter.drawText(g, GameData.texts[gameSpeed + 160], ammo >> 8, 180, 0);
            Painter.clip(g, 0, 0, 176, 220);
        }
    }

    private static void drawEmptyPanel(Graphics g) {
        g.setColor(11390434);
        g.fillRect(0, 0, 176, 220);
        Sprites.draw(g, Sprites.sprites[2], 88, 110, 0, -1, null, 0);
    }

    private static void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        Painter.clearClip(g);
        // The box is enlarged by enemyDamage on every side, so widths and heights grow by twice
        // that value.
        int left = x - enemyDamage;
        int top = y - enemyDamage;
        int right = width + (enemyDamage << 1);
        int bottom = height + (enemyDamage << 1);
        // Fill and bevel colours are given as negative ints (ARGB with a full alpha byte);
        // setColor uses only the RGB part.
        g.setColor(-15198184);
        g.fillRect(left, top, right, bottom);
        g.setColor(-12566464);
        g.drawRect(left, top, right - 1, bottom - 1);
        g.drawRect(left + 2, top + 2, right - 5, bottom - 5);
        g.setColor(-8355712);
        g.drawRect(left + 1, top + 1, right - 3, bottom - 3);
    }

    /**
     * Puts all panel positions back at their resting values and clears labels; the action code
     * chooses the opening page and cursor mode.
     */
    private static void resetPanels(int action) {
        actionTimer = actionTimerNow = colorSecondary;
        attackTimer = actionTimerSet = boxWidth;
        midX = comboTimer = colorShadow;
        // An offsetX of exactly 8 survives a reset, so a panel already slid in stays there.
        if (offsetX != 8) {
            offsetX = dropRate = boardHeight;
        }
        itemX = itemTargetX = barLeft;
        resetLabels();
        actionTimerNow = colorAccent;
        if (action == 8) {
            cursorAction = 5;
            comboTimer = 0;
        } else if (action == 6 || action == 7 || action == 12) {
            itemTargetX = 0;
            dropRate = 8;
        }
        rowsAdded = 0;
        lineCount = 0;
        mode2 = 0;
        if (action == 5) {
            cursorAction = -1;
            setPage((short) 0);
        } else if (action == 12) {
            cursorAction = 3;
            setPage((short) 32);
        } else if (action == 9) {
            cursorAction = 3;
        }
        actionReady = true;
    }

    /**
     * Each current position jumps straight to its target, so panels never animate between frames.
     */
    private static void drawPanels(Graphics g, int i) {
        if (actionTimer < actionTimerNow || actionTimer > actionTimerNow) {
            actionTimer = actionTimerNow;
        }
        if (midX < comboTimer || midX > comboTimer) {
            midX = comboTimer;
        }
        if (itemX < itemTargetX || itemX > itemTargetX) {
            itemX = itemTargetX;
        }
        if (attackTimer < actionTimerSet || attackTimer > actionTimerSet) {
            attackTimer = actionTimerSet;
        }
        if (offsetX < dropRate || offsetX > dropRate) {
            offsetX = dropRate;
        }
        if (i == 6) {
            drawFramedBox(g, offsetX, 23, 160, 84);
            Sprites.draw(g, Sprites.sprites[3], offsetX, 23, 0, 0, null, 20);
            Sprites.drawPanel(g, Sprites.sprites[1], itemX, barTop - 2, 176, 76, 67895, 1, 26, 26, false, 5, 5);
            Sprites.draw(g, Sprites.sprites[1], itemX + 7, barTop + 6, 0, 0, null, 20);
            if (scrollY > 15104) {
                drawBlinkOne(g, itemX + 112 - 3, barTop - 2, 1);
            }
            // The down arrow appears while more text lies below; scrollY is in 8.8 fixed point, so
            // maxScroll is shifted to match.
            if (scrollY < ((maxScroll - 7) << 8)) {
                drawBlinkTwo(g, itemX + 112 - 3, barTop + 72 - 6, 1);
            }
            // Text is drawn only once the panel has reached its target position; during a slide
            // only the frame is shown.
            if (itemX == itemTargetX) {
                Painter.clip(g, itemX, barTop + 7, 176, 58);
                rowsAdded = (byte) (72 / Painter.fontHeight() - 5 & 0xff);
                if (difficulty3 != 2) {
                    Painter.drawLines(g, GameData.texts[14], (itemX - 2) + 112, barTop + 72 - 7 - (scrollY >> 8), 0, lineCount, 2);
                } else {
                    Painter.drawLines(g, GameData.texts[53 + cursorIndex], itemX + 112, barTop + 72 - 7 - (scrollY >> 8), 0, lineCount, 2);
                }
                Painter.restoreClip(g);

                paintRoute(g, i);
                return;
            }
        } else if (i == 12) {
            if (spriteDefs[currentPage][1] == 3) {
                drawMenuBox(g, -1, 72, 4, animTicks);
                return;
            }
        } else {
            if (i == 7) {
                drawStatsTable(g);
                return;
            }

            if (spriteDefs[currentPage][1] == 3) {
                // Both branches draw the same box, so the number of entries has no effect here.
                if (spriteDefs[currentPage].length - 4 > 4) {
                    drawMenuBox(g, -1, 72, 4, animTicks);
                } else {
                    drawMenuBox(g, -1, 72, 4, animTicks);
                }
            } else if (spriteDefs[currentPage][0] != -1) {
                byte lines = countLines(GameData.texts[spriteDefs[currentPage][0]]);
                drawFramedBox(g, actionTimer, 180 - lines * 10, colorPrimary, (lines + 1) * 10);
                if (actionTimer == actionTimerNow) {
                    if (currentPage == 48) {
                        int len = Painter.textWidth(GameData.texts[spriteDefs[currentPage][0]] + " [" + GameData.texts[16] + cameraX3 + " $" + "]");
                        // Same 8.8 ticker as the item description: 5 pixels per frame, restarting
                        // at x = 176 once the full label, price included, has left the box.
                        frameDelay -= 1280;
                        // The width is measured on the exact string drawn below, so both
                        // concatenations must stay identical or the wrap point drifts.
                        if (frameDelay < -(len << 8)) {
                            frameDelay = 45056;
                        }
                        Painter.clip(g, actionTimer, 180 - lines * 10, colorPrimary, (lines + 1) * 10);
                        Painter.drawText(g, GameData.texts[spriteDefs[currentPage][0]] + " [" + GameData.texts[16] + cameraX3 + " $" + "]", frameDelay >> 8, 180, 0);
                        Painter.clip(g, 0, 0, 176, 220);
                    } else if (lines > 1) {
                        Painter.drawLines(g, GameData.texts[spriteDefs[currentPage][0]], actionTimer + (colorPrimary >> 1), 180 - (lines - 1) * 10, 0, lines, 2);
                    } else {
                        Painter.drawText(g, (spriteDefs[currentPage][1] == 3 ? "{ " : "") + GameData.texts[spriteDefs[currentPage][0]] + (spriteDefs[currentPage][1] == 3 ? " }" : ""), actionTimer + (colorPrimary >> 1), 180, 2);
                    }
                }
            }
            drawFramedBox(g, attackTimer, boardY - 3, boardWidth, blockTimer + 2);
            if (attackTimer == actionTimerSet) {
                if (spriteDefs[currentPage][1] == 1) {
                    if (currentPage == 37) {
                        GameData.texts[83] = "";
                        Painter.clip(g, attackTimer, boardY - 3, boardWidth, blockTimer + 2);
                        // Rows are numbered from 1 and show absolute values, so negative effect
                        // entries look the same as positive ones.
                        for (int j = 1; j < effectTypes.length + 1; j++) {
                            Painter.drawText(g, "" + j, attackTimer + 5, boardY + 2 + (j - 1) * (Painter.fontHeight() + 7) - (scrollY >> 8), 0);
                            Painter.drawText(g, "" + Math.abs(effectTypes[j - 1]), attackTimer + boardWidth - 5, boardY + 2 + (j - 1) * (Painter.fontHeight() + 7) - (scrollY >> 8), 1);
                        }
                        Painter.clip(g, 0, 0, 176, 220);
                        if (mode2 > 0) {
                            drawBlinkOne(g, attackTimer + (boardWidth >> 1), boardY - Painter.fontHeight() + 2, 1);
                        }
                        // The down arrow uses a +1 offset here, unlike the generic text page
                        // below.
                        if ((mode2 + rowsAdded) + 1 < lineCount - 2) {
                            drawBlinkTwo(g, attackTimer + (boardWidth >> 1), boardY + blockTimer - 5, 1);
                        }
                        return;
                    }
                    if (currentPage == 2) {
                        int dist = Painter.frame / 1 % 3 + 1 + boardWidth / 2;
                        Sprites.draw(g, Sprites.sprites[48], 88 - dist, boardY + blockTimer - 15, 0, 0, null, 0);
                        Sprites.draw(g, Sprites.sprites[48], 88 + dist, boardY + blockTimer - 15, 0, 1, null, 0);
                        Painter.drawText(g, GameData.heroText(heroType, (byte) 0), 88, boardY + blockTimer - 14, 2);
                        if (scrollY > ((blockTimer - 18) << 8)) {
                            drawBlinkOne(g, attackTimer + (boardWidth >> 1) - 3, boardY - Painter.fontHeight() + 2, 1);
                        }
                        if (scrollY < ((maxScroll) << 8)) {
                            drawBlinkTwo(g, attackTimer + (boardWidth >> 1) - 3, boardY + blockTimer - 5, 1);
                        }
                        Painter.clip(g, 0, boardY + 2, 176, blockTimer - 17);
                        Painter.drawLines(g, GameData.texts[80], 86, boardY + blockTimer - (scrollY >> 8) - 18, 0, lineCount, 2);
                        Painter.clip(g, 0, 0, 176, 220);
                        return;
                    }
                    if (currentPage == 5 || currentPage == 38) {
                        if (scrollY > ((blockTimer - 4) << 8)) {
                            drawBlinkOne(g, attackTimer + (boardWidth >> 1) - 3, boardY - Painter.fontHeight() + 2, 1);
                        }
                        if (scrollY < ((maxScroll) << 8)) {
                            drawBlinkTwo(g, attackTimer + (boardWidth >> 1) - 3, boardY + blockTimer - 5, 1);
                        }
                        Painter.clip(g, 0, boardY, 176, blockTimer - 7);
                        Painter.drawLines(g, GameData.texts[spriteDefs[currentPage][4]], 86, boardY + blockTimer - (scrollY >> 8) - 2, 0, lineCount, 2);
                        Painter.clip(g, 0, 0, 176, 220);
                        return;
                    } else {
                        Painter.drawLines(g, GameData.texts[spriteDefs[currentPage][4]], attackTimer + (boardWidth >> 1), boardY, mode2, mode2 + rowsAdded, 2);
                        if (mode2 > 0) {
                            drawBlinkOne(g, attackTimer + (boardWidth >> 1) - 3, boardY - Painter.fontHeight() + 2, 1);
                        }
                        if ((mode2 + rowsAdded) < lineCount - 2) {
                            drawBlinkTwo(g, attackTimer + (boardWidth >> 1) - 3, boardY + blockTimer - 5, 1);
                        }
                        return;
                    }
                } else if (currentPage == 3 || currentPage == 4 || currentPage == 35) {
                    int dist = Painter.frame / 1 % 3 + 1 + boardWidth / 2;
                    Sprites.draw(g, Sprites.sprites[48], 88 - dist, boardY + 1, 0, 0, null, 0);
                    Sprites.draw(g, Sprites.sprites[48], 88 + dist, boardY + 1, 0, 1, null, 0);
                    if (currentPage == 3) {
                        Painter.drawText(g, GameData.texts[119 + (!GameData.soundEnabled ? 0 : 1)], attackTimer + (boardWidth >> 1), boardY + 2, 2);
                    } else {
                        if (currentPage == 4) {
                            Painter.drawText(g, GameData.texts[119 + (!GameData.vibrationEnabled ? 0 : 1)], attackTimer + (boardWidth >> 1), boardY + 2, 2);
                        } else if (currentPage == 35) {
                            Painter.drawText(g, (!GameData.modeEnabled ? GameData.texts[6] : GameData.texts[174]), attackTimer + (boardWidth >> 1), boardY + 2, 2);
                        }
                    }
                }
            }
        }
    }

    private static void resetLabels() {
        activeItem = -1;
        bottomLabel = -1;
        cameraY3 = 113;
        bottomLabelTarget = -1;
    }

    private static void drawLabels(Graphics g, int softkeyLeft, int softkeyRight) {
        int h = Painter.fontHeight() + 8;
        if (softkeyLeft != -1) {
            activeItem = softkeyLeft;
        }
        if (softkeyRight != -1) {
            bottomLabel = softkeyRight;
        }
        // The left softkey moves left and the right one moves right by enemyDamage, matching the
        // enlarged frame of drawFramedBox.
        int left = -enemyDamage;
        int top = 220 - h - 1;
        if (activeItem != -1) {
            Sprites.draw(g, Sprites.sprites[37], 0, top, 0, -1, null, 0);
        }
        // -1 hides the left softkey, -2 shows a fixed "OK", and any index of 0 or more is looked
        // up in the text table.
        if (activeItem >= 0) {
            Painter.drawText(g, GameData.texts[activeItem], left + 52 >> 1, (top + (h >> 1)) - (Painter.fontHeight() >> 1) + 2, 2);
        } else if (activeItem == -2) {
            Painter.drawText(g, "OK", left + 52 >> 1, (top + (h >> 1)) - (Painter.fontHeight() >> 1) + 2, 2);
        }
        int right = 124 + enemyDamage;
        if (bottomLabel != -1) {
            Sprites.draw(g, Sprites.sprites[37], right, top, 1, -1, null, 0);
            Painter.drawText(g, GameData.texts[bottomLabel], right + 26, (top + (h >> 1)) - (Painter.fontHeight() >> 1) + 2, 2);
        }
    }

    /**
     * Runs only on the first call while not paused; later calls do nothing until paused is cleared
     * elsewhere.
     */
    public static void init(byte page) {
        if (!paused) {
            paused = true;
            setPage((short) page);
            // Written after setPage, so a page 0 to 39 redirect is overridden and currentPage
            // becomes the requested page.
            actionCode = currentPage = (short) page;
            actionReady = true;
            phase = 2;

            // Only pending actions 0 and 6 are remembered; others leave lastAction as it was.
            if (GameData.pendingAction != -1 && (GameData.pendingAction == 0 || GameData.pendingAction == 6)) {
                lastAction = GameData.pendingAction;
            }
        }
    }

    // four-step key sequence; completing it toggles one of two flags
    private static void handleKeys(long up, long down, long left, long right) {
        // Flag 8 resets the sequence at every step, so the four presses must not be broken by it.
        if (instance.hasFlag(8L)) {
            drawOffset = 0;
        }
        switch (drawOffset) {
            case 0:
                if (instance.hasFlag(up)) {
                    drawOffset = 1;
                }
                return;

            case 1:
                if (instance.hasFlag(down)) {
                    drawOffset = 2;
                }
                return;

            case 2:
                if (instance.hasFlag(left)) {
                    drawOffset = 3;
                }
                return;

            case 3:
                if (instance.hasFlag(right)) {
                    drawOffset = 0;
                    // The right-key mask picks which flag gets toggled: 33554432 toggles
                    // debugMode, any other mask toggles flagJ.
                    if (right == 33554432L) {
                        debugMode = !debugMode;
                        if (debugMode) {
                            // The loop body is empty and has no effect.
                            for (int i = 0; i < GameData.entries.length; i++);
                        }
                    } else {
                        flagJ = !flagJ;
                    }
                }
                return;
        }
    }

}
