package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// Game screen: skill keys, HUD and bar drawing, the road and its movement, and menu page changes.
public final class GameScreen extends BaseScreen implements PlayerListener
{
	public static short classType = 0;
	public static byte screenMode = 0;
	public static String infoText;
	public static final long FLAG_LSOFT = 0x100000L | KEY_LSOFT_BIT;
	public static final long FLAG_RSOFT = 0x400000L | KEY_RSOFT_BIT;
	public static final long FLAG_UP = 0x40000L | KEY_UP_BIT;
	public static final long FLAG_DOWN = 0x1000000L | KEY_DOWN_BIT;
	public static GameScreen instance;
	public static boolean paused;
	public static int score = 0;
	public static long frameTime;
	public static boolean isTimerActive = false;
	public static int messageTimer;
	public static short flags;
	public static int phase;
	public static long lastTick;
	public static int currentValue;
	public static short comboCount;
	public static byte difficulty3;
	public static short ammo2;
	public static short bombs;
	public static short gearLevel;
	public static boolean skillActive;
	public static boolean secondSkillActive = false;
	public static boolean[] skillFlags = {
		false, false, false, false, false, false, false, false, false, false
	};
	public static int stageTextIndex;
	public static int areaLeft;
	public static int areaTop;
	public static int areaRight;
	public static int areaBottom;
	public static boolean bonusUnlocked;
	public static String messageText = "";
	public static int level = 0;
	public static boolean classChosen;
	public static boolean exitPending = false;
	public static boolean blocked = false;
	public static boolean skillFailed = false;
	public static boolean skipNextSkill = false;
	public static byte roadState;
	public static byte roadStateEnter = 0;
	public static byte roadRise = 1;
	public static byte roadStateExit = 3;
	public static byte roadStateOff = -1;
	public static int roadX = 614400;
	public static int roadTargetSpeedX;
	public static int roadSpeedX;
	public static int roadY;
	public static int roadTargetSpeedY;
	public static int roadSpeedY;
	public static int[] historyX = new int[32];
	public static int[] historyY = new int[32];
	public static int historyIndex;
	public static int cameraOffset = 0;
	public static int cameraTarget = 100;
	public static int carLift;
	public static int carLiftTarget;
	public static int carLiftMax = 16;
	public static int playerScreenX;
	public static int playerScreenY;
	public static int hitStreak = 0;
	public static int grabOffsetX;
	public static int grabOffsetY;
	public static int bounceFrames = 0;
	public static int savedTipX = 0;
	public static int savedTipY = 0;
	public static int tmp;
	public static byte[][] rowData = new byte[spriteDefs.length][2];
	public static short nextPage = 0;
	public static short currentPage = 0;
	public static short previousPage = 0;
	public static boolean isEditMode = false;
	public static byte scrollOffset = 0;
	public static byte lineCount = 0;
	public static byte rowsAdded = 0;
	public static boolean actionRead = true;
	public static boolean blinkOneOn = false;
	public static boolean blinkTwoOn = false;
	public static int actionTimer;
	public static int actionTimerNow;
	public static int actionTimerSet;
	public static final int colorSecondary;
	public static final int colorAccent;
	public static final int boxWidth;
	public static int bottomLabel;
	public static int activeItem;
	public static int baseX;
	public static int bottomLabelTarget;
	public static short baseHealth;
	public static short baseMagic;
	public static Actor player;
	public static Actor backdrop;
	public static int budget;
	public static byte deathCounter;
	public static boolean bossReady;
	public static boolean doorOpen;
	public static boolean inMenu;
	public static int scrollX;
	public static byte menuStep;
	public static byte cameraMode;

	// Returns true when the skill bound to the key is not available.
	private static boolean handleSkillKey(int key, int mode)
	{
		boolean denied = false;
		// Text shown when a skill is refused; class 1 switches it to 188 when tips are off.
		int textIndex = 187;
		int consumed = 0;
		switch (key)
		{
			case 1:
				if (mode == 0)
				{
					// Mode 0 needs all four of flags 0 to 3 set, and consumes all four together.
					if (skillFlags[1] && skillFlags[0] && skillFlags[2] && skillFlags[3])
					{
						skillFlags[1] = false;
						skillFlags[0] = false;
						skillFlags[2] = false;
						skillFlags[3] = false;
						break;
					}
					denied = true;
					break;
				}
				if (classType == 1)
				{
					if (skipNextSkill)
					{
						skipNextSkill = false;
						break;
					}
					// The combo count and flag 9 are reset whether or not the skill goes through,
					// so each attempt uses up the combo.
					if (comboCount < 1 || !skillFlags[9])
					{
						denied = true;
						skillActive = false;
						skillFailed = true;
						if (!Util.tipsEnabled)
						{
							textIndex = 188;
						}
						ammo2 = 5;
					}
					comboCount = 0;
					skillFlags[9] = false;
					break;
				}
				if (classType == 2)
				{
					if (!skillFlags[5])
					{
						denied = true;
						bombs = 5;
						break;
					}
					skillFlags[5] = false;
					break;
				}
				if (classType == 3)
				{
					if (!skillFlags[7])
					{
						denied = true;
						gearLevel = 5;
						break;
					}
					skillFlags[7] = false;
					break;
				}
				if (classType == 4)
				{
					if (!skillFlags[6])
					{
						denied = true;
						secondSkillActive = false;
						break;
					}
					skillFlags[6] = false;
					break;
				}
				if (classType == 5)
				{
					if (!skillFlags[8])
					{
						denied = true;
						break;
					}
					skillFlags[8] = false;
				}
				break;
			case 2:
				if (classType == 0)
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
				if (classType == 1)
				{
					if (comboCount >= 1 && skillFlags[4])
					{
						beginStage(203);
					}
					else
					{
						denied = true;
						skillActive = false;
						// A refused key 2 makes the next class 1 key-1 press return early without
						// checking anything.
						skipNextSkill = true;
						skillFailed = true;
						ammo2 = 5;
					}
					comboCount = 0;
					skillFlags[4] = false;
				}
				break;
			case 3:
				if (classType == 0)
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
		// A refusal also restores player health to baseHealth and refills budget to baseMagic in
		// 12-bit fixed point.
		if (denied)
		{
			beginStage(textIndex);
			player.setHealth(baseHealth);
			budget = baseMagic << 12;
		}
		else if (consumed != 0)
		{
			// Keys 2 and 3 only reach here for class 0 after spending their flag bit, so 197 is
			// key 2's text and 199 is key 3's.
			beginStage(key == 2 ? 197 : 199);
		}
		return denied;
	}

	private static void beginStage(int textIndex)
	{
		// Slot 212 is filled before page 11 is shown, so that page shows the chosen text.
		Util.texts[212] = Util.texts[textIndex];
		setPage((short) 11);
		paused = true;
		actionRead = true;
		phase = 4;
		lastTick = 0L;
		stageTextIndex = textIndex;
	}

	private static void resetRoad()
	{
		// New arrays are made instead of clearing the old ones; initRoad fills them again before
		// drawing.
		GameScreen.historyX = new int[32];
		GameScreen.historyY = new int[32];
		GameScreen.roadState = GameScreen.roadStateOff;
	}

	/**
	 * Positions are 12-bit fixed point: 589824 >> 12 = 144 pixels across, and roadY starts at 0.
	 */
	private static void initRoad()
	{
		GameScreen.roadX = 589824;
		GameScreen.roadY = 0;
		GameScreen.historyIndex = 0;

		GameScreen.flags |= 1;
		// Every history slot is seeded with the start point, so the trailing tip does not jump
		// from 0 on the first frames.
		for (int i = 0; i < 32; i++)
		{
			GameScreen.historyX[i] = GameScreen.roadX;
			GameScreen.historyY[i] = GameScreen.roadY;
		}
		GameScreen.cameraTarget = -20;
		GameScreen.cameraOffset = -20;
		GameScreen.hitStreak = 0;

		GameScreen.carLift = 0;
		GameScreen.carLiftTarget = 0;
		GameScreen.roadState = GameScreen.roadStateEnter;

		// 8192 is 2 pixels per frame downward in fixed point.
		roadTargetSpeedY = 8192;
	}

	private static void drawHud(Graphics g)
	{
		if (!classChosen)
		{
			Background.drawText(g, new StringBuffer().append(Util.texts[144]).append(" ").append(currentValue).toString(), 156, 0, 1);
		}
		tmp = 12;
		Sprites.drawFrame(g, Sprites.sheets[25], 157, tmp + 2, 10, -1, null, 20);
		int lives = (deathCounter < 0 ? 0 : deathCounter);
		Background.drawText(g, new StringBuffer().append("").append(lives).toString(), 157 + 7, tmp - 2, 0);
		tmp += 20;
		Sprites.drawFrame(g, Sprites.sheets[25], 157, tmp + 2, 7, -1, null, 20);
		Background.drawText(g, new StringBuffer().append("").append(ammo2).toString(), 157 + 7, tmp - 2, 0);
		tmp += 20;
		Sprites.drawFrame(g, Sprites.sheets[25], 157, tmp + 2, 6, -1, null, 20);
		Background.drawText(g, new StringBuffer().append("").append(gearLevel).toString(), 157 + 7, tmp - 2, 0);
		tmp += 20;
		Sprites.drawFrame(g, Sprites.sheets[25], 157, tmp + 2, 9, -1, null, 20);
		Background.drawText(g, new StringBuffer().append("").append(bombs).toString(), 157 + 7, tmp - 2, 0);

		if ((level == 0) && !classChosen)
		{
			Background.setTextStyle(55);
			// Blinks by showing the text on 16 of every 32 frames.
			if ((Background.frameCount & 31) > 15)
			{
				int offset = 0;
				// Spreads the characters of text 34 over 92 pixels; that text must have at least
				// two characters, or this divides by zero.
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
		// Below 10 health the bar shows one blinking cell, drawn on 13 of every 16 frames.
		if ((healthBars == 0) & ((Background.frameCount & 15) > 2))
		{
			healthBars = 1;
		}

		int barWidth = healthBars * 4;

		// Four 2-pixel strips, each one pixel narrower than the one above, give the bar a slanted
		// right end.
		Background.setClip(g, 1, 1, barWidth + 4, 2);
		Sprites.drawFrame(g, Sprites.sheets[36], 1, 1, 0, -1, null, 20);

		Background.setClip(g, 1, 3, barWidth + 3, 2);
		Sprites.drawFrame(g, Sprites.sheets[36], 1, 1, 0, -1, null, 20);

		Background.setClip(g, 1, 5, barWidth + 2, 2);
		Sprites.drawFrame(g, Sprites.sheets[36], 1, 1, 0, -1, null, 20);

		Background.setClip(g, 1, 7, barWidth + 1, 2);
		Sprites.drawFrame(g, Sprites.sheets[36], 1, 1, 0, -1, null, 20);

		Background.resetClip(g);
		if (baseMagic == 100)
		{
			// Scales the budget to a cell count by max magic: with 100 max and a full budget of
			// 100 << 12, 100 * 13 / 100 = 13 cells.
			drawBar(g, (budget >> 12) * 13 / baseMagic, 2, 14, 2, 2, 0xFF00FF00);
		}
		else
			if (baseMagic == 120)
			{
				drawBar(g, (budget >> 12) * 18 / baseMagic, 2, 14, 2, 2, 0xFF00FF00);
			}
			else
			{
				drawBar(g, (budget >> 12) * 22 / baseMagic, 2, 14, 2, 2, 0xFF00FF00);
			}

		if (((level == 2) || (level == 5) || (level == 7)) && (backdrop != null) && backdrop.onScreen && (backdrop.health > 0))
		{
			drawBar(g, backdrop.health >> 4, 2, 40, 2, 2, 0xFFFFFF00);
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

		if (doorOpen && !blocked && !exitPending)
		{
			drawBar(g, score, 2, 30, 3, 2, 0xFF0000);

			if (level == 6)
			{
				drawEdgeBar(g, 0, 0, 0, 176, bounceFrames, 0);
				drawEdgeBar(g, 1, 0, 220, 176, bounceFrames, 0);
				// When paused the bars are drawn but bounceFrames stays frozen.
				if (paused)
				{
					return;
				}
				if (bossReady)
				{
					// Once the boss is ready the edge bars shrink by one pixel per frame down to
					// 0; before that they grow to at most 30.
					if (bounceFrames > 0)
					{
						bounceFrames--;
						return;
					}
				}
				else
				{
					if (bounceFrames < 30)
					{
						bounceFrames++;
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
		for (int segment = 0; segment < count; segment++)
		{
			// Cells after the 13th use the tinted base colour; tint is scaled in place, so the
			// scaling carries over from one cell to the next.
			if (segment > 12)
			{
				for (int t = 0; t < tint.length; t++)
				{
					tint[t] *= (segment - 13) / 2;
				}
				setTintedColor(g, 7053967, tint);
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
			// Channel 0 is the low byte (blue) and channel 2 the high byte (red), hence the
			// reversed order passed to setColor.
			channels[c] = (color >> (c * 8)) & 0xFF;
			channels[c] += tint[c];
			// Each channel is clamped to 0..255 after the tint is added.
			channels[c] = Math.min(255, Math.max(0, channels[c]));

		}

		graphics.setColor(channels[2], channels[1], channels[0]);
	}

	private static void drawRoad(Graphics graphics)
	{
		if (roadState == roadStateOff)
		{
			return;
		}
		if (!paused && !inMenu)
		{
			updateRoad();
		}

		// Fixed-point world X minus the scroll, shifted down by 12 to screen pixels.
		int roadScreenX = roadX - scrollX >> 12;
		int roadScreenY = roadY >> 12;
		tmp = historyIndex;
		// While entering, the tip uses the newest stored position (the slot before historyIndex),
		// wrapping from -1 to 31.
		if (roadState == roadStateEnter)
		{
			--tmp;
			if (tmp == -1)
			{
				tmp = 31;
			}
		}
		int tipX = historyX[tmp] - scrollX >> 12;
		int tipY = (historyY[tmp] >> 12) + cameraOffset;

		// In the menu the tip stays where it was last drawn, so it does not move while play is
		// stopped.
		if (inMenu)
		{
			tipX = savedTipX;
			tipY = savedTipY;
		}
		else
		{
			savedTipX = tipX;
			savedTipY = tipY;
		}

		playerScreenX = player.posX - scrollX + 4096;
		// 106496 is 26 pixels in fixed point and is subtracted so the grab point sits above the
		// player's origin; line 571 adds it back.
		playerScreenY = player.posY - 106496;
		Background.resetClip(graphics);

		boolean isOnTarget = false;
		if ((roadState != roadStateExit) && !paused)
		{
			isOnTarget = checkCollision(tipX, tipY, playerScreenX >> 12, playerScreenY >> 12);
		}

		int lineColor = -1;
		if (isOnTarget & ((Background.frameCount & 3) == 0))
		{
			lineColor = 0xFF00FF00;
		}
		// Clearing bits of -1 gives darker greys for each line of the cone; on a flash frame
		// lineColor is green and the masks are applied to it instead.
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
			// The outer outline closes in as hitStreak rises toward 15.
			tmp = 15 - hitStreak;
			graphics.drawLine(tipX, tipY - tmp, tipX - 6 - (tmp * 5 >> 2), tipY + 12 + tmp);
			graphics.drawLine(tipX, tipY - tmp, tipX + 6 + (tmp * 5 >> 2), tipY + 12 + tmp);
			graphics.drawLine(tipX + 6 + (tmp * 5 >> 2), tipY + 12 + tmp, tipX - 6 - (tmp * 5 >> 2), tipY + 12 + tmp);
		}

		graphics.setColor(0xFFC0C0C0);
		graphics.drawLine(roadScreenX - 1, roadScreenY, tipX - 1, tipY);

		graphics.setColor(0xFF404040);
		graphics.drawLine(roadScreenX + 1, roadScreenY, tipX + 1, tipY);
		graphics.setColor(0xFF808080);
		graphics.drawLine(roadScreenX, roadScreenY, tipX, tipY);
		if (isOnTarget && ((Background.frameCount & 3) == 0))
		{
			graphics.setColor(0xFFe0e0e0);
		}
		graphics.drawRect(playerScreenX >> 12, (playerScreenY >> 12) + carLiftMax - carLift, 1, carLift);
		Background.resetClip(graphics);
		Util.drawSprite(graphics, 116, roadX - scrollX >> 12, roadY >> 12);

		player.draw(graphics, false);

		if (paused)
		{
			return;
		}

		// hitStreak only goes past 15 after checkCollision latches it at 16; from then on the
		// player is held at the tip, using the recorded grab offset.
		if (hitStreak > 15)
		{
			int worldX = tipX << 12;
			int worldY = tipY << 12;

			player.posX = worldX + ((-grabOffsetX) << 12) + scrollX + 4096;
			player.posY = worldY + ((-grabOffsetY) << 12) + 106496;

			// Budget rises by one whole unit per frame while held; going past baseMagic << 12 ends
			// the lift and sends the road into its exit state.
			budget += 4096;
			if (budget > (baseMagic << 12))
			{
				hitStreak = 0;
				cameraTarget = 0;
				carLiftTarget = 0;
				roadState = roadStateExit;
				inMenu = false;
				roadTargetSpeedY = -2048;

				flags &= ~1;
				// A pending exit takes priority over going back to menu state 0.
				if (exitPending)
				{
					exitPending = false;
					setState((byte) 2);
					return;
				}

				setMenuState((short) 0, 0);
			}
		}
	}

	private static void updateRoad()
	{
		if (roadState == roadStateOff)
		{
			return;
		}
		// Stores the position before moving, so the ring buffer of 32 frames trails the current
		// point.
		historyX[historyIndex] = roadX;
		historyY[historyIndex] = roadY;
		historyIndex++;
		if (historyIndex == 32)
		{
			historyIndex = 0;
		}

		if (carLift < carLiftTarget)
		{
			carLift++;
		}
		else
			if (carLift > carLiftTarget)
			{
				carLift--;
			}

		if (cameraOffset < cameraTarget)
		{
			// The camera closes 1/32 of the gap per frame, clamped to 1..3 pixels: a gap of 116
			// gives 116 >> 5 = 3. It always moves back down by 1.
			tmp = cameraTarget - cameraOffset >> 5;
			if (tmp > 3)
			{
				tmp = 3;
			}
			if (tmp == 0)
			{
				tmp = 1;
			}
			cameraOffset += tmp;
		}
		else
			if (cameraOffset > cameraTarget)
			{
				cameraOffset--;
			}

		// Speeds move 64 (X) or 48 (Y) fixed-point units per frame toward their targets.
		if (roadSpeedX > roadTargetSpeedX)
		{
			roadSpeedX -= 64;
		}
		else
			if (roadSpeedX < roadTargetSpeedX)
			{
				roadSpeedX += 64;
			}
		roadX += roadSpeedX;
		// Level 0 never picks random targets, so its road moves in a straight line.
		if (Util.random(0, 100) < 8 && level != 0)
		{
			roadTargetSpeedX = Util.random(-12288, 12288);
		}
		// X is bounced between 96 and 156 pixels (393216 and 638976 >> 12); the speed is also cut
		// to a quarter so the turn is soft.
		if ((roadX < 393216) && (roadTargetSpeedX < 0))
		{
			roadTargetSpeedX = -roadTargetSpeedX;
			roadSpeedX >>= 2;
		}
		if ((roadX > 638976) && (roadTargetSpeedX > 0))
		{
			roadTargetSpeedX = -roadTargetSpeedX;
			roadSpeedX >>= 2;
		}

		if (roadSpeedY > roadTargetSpeedY)
		{
			roadSpeedY -= 48;
		}
		else
			if (roadSpeedY < roadTargetSpeedY)
			{
				roadSpeedY += 48;
			}
		roadY += roadSpeedY;
		if (roadState != roadStateExit)
		{
			if (roadState == roadStateEnter)
			{
				roadY += 2048;
				// Once past 10 pixels (40960) while entering, the camera and car lift start
				// rising.
				if (roadY > 40960)
				{
					cameraTarget = 96;
					carLiftTarget = carLiftMax;
					roadState = roadRise;
				}
			}
			if (Util.random(0, 100) < 16 && level != 0)
			{
				roadTargetSpeedY = Util.random(-4096, 4096);
			}
			if ((roadY < 0) && (roadTargetSpeedY < 0))
			{
				roadTargetSpeedY = -roadTargetSpeedY;
				roadSpeedY >>= 1;
			}
			// Y is bounced between 0 and 20 pixels (81920 >> 12), halving the speed at each
			// bounce.
			if ((roadY > 81920) && (roadTargetSpeedY > 0))
			{
				roadTargetSpeedY = -roadTargetSpeedY;
				roadSpeedY >>= 1;
			}
		}
		else
			if ((cameraOffset < 50) && (roadY < -163840))
			{
				roadState = roadStateOff;
			}
	}

	private static boolean checkCollision(int x, int y, int targetX, int targetY)
	{
		// After 15 hits in a row the grab is latched: hitStreak is pinned at 16 and every later
		// call counts as a hit.
		if (hitStreak >= 15)
		{
			hitStreak = 16;
			return true;
		}

		// The target must be inside the 12-pixel-high, 13-pixel-wide cone below the tip, and
		// within a narrowing triangle: its horizontal distance must be less than half its depth.
		if ((y < targetY) && (y + 12 > targetY) && (x >= targetX - 6) && (x <= targetX + 6))
		{
			tmp = Math.abs(x - targetX);
			if ((targetY - y >> 1) > tmp)
			{
				hitStreak++;
				if (hitStreak == 15)
				{
					// The offset is taken on the 15th hit, the frame before the latch.
					grabOffsetX = x - targetX;
					grabOffsetY = y - targetY;
				}
				return true;
			}
		}

		hitStreak = 0;
		return false;
	}

	private static void handleMenuInput()
	{
		if (!actionRead)
		{
			int length = spriteDefs[currentPage].length;
			if (instance.hasFlag(FLAG_UP) && spriteDefs[currentPage][1] == 3)
			{
				blinkOneOn = true;

				if (menuStep > 0)
				{
					menuStep--;
				}
				else
				{
					// Moving up from the first item wraps to the last one and scrolls the window
					// of 4 visible rows to the end; the first four entries of a page definition
					// are not items.
					menuStep = (byte) (length - 4 - 1);
					cameraMode = (byte) (length - 4 - 4);
				}

				if (menuStep < cameraMode)
				{
					cameraMode--;
					if (cameraMode < 0)
					{
						cameraMode = 0;
					}
				}
			}
			else if (instance.hasFlag(FLAG_DOWN) && spriteDefs[currentPage][1] == 3)
			{
				blinkTwoOn = true;

				// Moving down from the last item wraps to the top and resets the window.
				if ((menuStep + 1) < (length - 4))
				{
					menuStep++;
				}
				else
				{
					menuStep = 0;
					cameraMode = 0;
				}

				if (menuStep > (cameraMode + 4 - 1))
				{
					cameraMode = (byte) (menuStep - 4 + 1);
				}
			}

			if (spriteDefs[currentPage][1] == 1)
			{
				if (instance.hasFlag(FLAG_UP))
				{
					if (scrollOffset > 0)
					{
						scrollOffset -= (rowsAdded + 1);
						if (scrollOffset < 0)
						{
							scrollOffset = 0;
						}
					}
				}
				else
					if (instance.hasFlag(FLAG_DOWN))
					{
						// The text scrolls by rowsAdded + 1 lines, stopping when two lines are
						// left.
						if (scrollOffset + rowsAdded < (lineCount - 2))
						{
							scrollOffset += (rowsAdded + 1);
						}
					}
			}

			if ((currentPage == 5) || (currentPage == 38))
			{
				updateScroll(4);
			}

			if (instance.hasFlag(FLAG_LSOFT) || instance.hasFlag(FLAG_RSOFT))
			{
				if (currentPage == 3)
				{
					Util.soundEnabled = !Util.soundEnabled;
					// Turning sound back on does not restart music in screen states 9 and 10.
					if (!Util.soundEnabled)
					{
						Util.stopMusic();
					}
					else
						if ((((BaseScreen) instance).screenState != 9) && (((BaseScreen) instance).screenState != 10))
						{
							Util.playMusic(0);
						}
					onSoundChanged(Util.soundEnabled);
				}

				if (currentPage == 4)
				{
					Util.vibrationEnabled = !Util.vibrationEnabled;
					Util.saveSettings();
					onVibrationChanged(Util.vibrationEnabled);
					if (Util.vibrationEnabled)
					{
						instance.vibrate(500);
					}
				}

				if (currentPage == 35)
				{
					Util.tipsEnabled = !Util.tipsEnabled;
					Util.saveSettings();
				}
			}

			if (instance.hasFlag(538968320L))
			{
				if (currentPage == 32)
				{
					classType = (short) menuStep;
					classChosen = true;

					return;
				}
			}
			else
			if (instance.hasFlag(1073741824L))
			{
				if ((currentPage == 28) || (currentPage == 2) || (currentPage == 3) || (currentPage == 4) || (currentPage == 37) || (currentPage == 38) || (currentPage == 5) || (currentPage == 35))
				{
					queueAction(previousPage, true);
					return;
				}
				if ((currentPage == 34) || (currentPage == 43) || (currentPage == 44) || (currentPage == 1) || (currentPage == 51))
				{
					queueAction((short) 0, true);
					return;
				}
				else
					if (currentPage == 36)
					{
						// Difficulty 0 or 1 goes to page 49; 2 or 3 goes to 46 if a class is
						// chosen, otherwise 9.
						if ((difficulty3 == 0) || (difficulty3 == 1))
						{
							queueAction((short) 49, true);
							return;
						}
						else
							if ((difficulty3 == 3) || (difficulty3 == 2))
							{
								queueAction(classChosen ? (short) 46 : (short) 9, true);
								return;
							}
					}

			}
		}
		else
		{
			// While actionRead is set, input is ignored until the timers line up: first the page
			// switches, then input opens again.
			if ((actionTimer <= colorSecondary) && (actionTimerNow == colorSecondary))
			{
				setPage(nextPage);
				return;
			}

			if ((actionTimerNow == actionTimer) && (actionTimer == colorAccent))
			{
				actionRead = false;
			}
		}
	}

	private static void advanceStage()
	{
		// Trial mode stops here at page 27 instead of moving to the next phase.
		if (Util.trialMode)
		{
			queueAction((short) 27, false);
		}
		else
		{
			phase++;
			lastTick = 0L;
			queueAction((short) -1, false);
		}
	}

	private static void queueAction(short action, boolean editMode)
	{
		setAction(action, false, editMode);
		setPage(nextPage);
	}

	private static void setAction(short action, boolean keepTimer, boolean editMode)
	{
		// Page 0 is swapped for 39 once the bonus is unlocked.
		if ((action == 0) && bonusUnlocked)
		{
			action = 39;
		}
		previousPage = currentPage;
		// The cursor and window of the page being left are stored per page.
		rowData[previousPage][0] = menuStep;
		rowData[previousPage][1] = cameraMode;

		isEditMode = editMode;
		nextPage = action;
		actionRead = true;
		actionTimerNow = colorSecondary;
		if (!keepTimer)
		{
			actionTimerSet = boxWidth;
		}
		scrollOffset = 0;
		bottomLabelTarget = -1;
		baseX = -1;
		bottomLabel = -1;
		activeItem = -1;
	}

}
