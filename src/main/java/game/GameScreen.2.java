package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements PlayerListener
{
	private static MainApplication app;
	public static int lastAction = -1;
	public static boolean actionTriggered;
	public static byte pendingKey = (byte) 0;
	public static boolean levelDone = false;
	public static String levelName;
	public static final long FIRE_BIT = 0x40000L | KEY_LEFT;
	public static final long BACK_BIT = 0x200000L | KEY_UP;
	public static final long FLAG_JUMP = 0x80000L | KEY_RIGHT;
	public static final long DOWN_BIT = 0x100000L | KEY_LEFT_ALT;
	public static final long FLAG_BOOST = 0x400000L | KEY_RIGHT;
	public static final long FIRE_ALT_BIT = 0x40000L | KEY_LEFT;
	public static final long BACK_ALT_BIT = 0x1000000L | KEY_UP;
	public static final long ANY_DIRECTION_MASK = 0x2a0000L | KEY_LEFT_ALT | KEY_RIGHT | KEY_UP;
	public static GameScreen instance;
	public static boolean active3;
	public static boolean paused;
	public static long frameTime2;
	public static int phase;
	public static long lastTick;
	public static long currentTime;
	public static int cameraX3;
	public static int cameraY5;
	public static int currentValue;
	public static int displayedScore;
	public static int[][][] bestScores = new int[2][9][3];
	public static byte[] inputBuffer = new byte[5];
	public static byte difficulty3;
	public static Image titleImage;
	public static Image background;
	public static int bgOffset;
	public static int boxHeight;
	public static int currentScroll;
	public static int itemCount;
	public static int hitCount;
	public static boolean dead;
	public static byte endingType = 0;
	public static byte cursorIndex = (byte) 1;
	public static byte lastCursorIndex = (byte) 1;
	public static short bulletY2;
	public static short capacity;
	public static short capacityBonus;
	public static int fps;
	public static int counter;
	public static int attackStep;
	public static int elapsedTicks;
	public static String message = "";
	public static byte heroType;
	public static short bonusPoints;
	public static byte savedSelection;
	public static final byte[][] dialogLines = { { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 },
			{ 8 }, {} };
	public static int level = 0;
	public static boolean bonusUnlocked2;
	public static short jumpVelocity = -10;
	public static short gravity2 = 128;
	public static short menuTimer = 0;
	public static short menuState = 0;
	public static boolean hit = false;
	public static boolean exitPending = false;
	public static boolean blocked = false;
	public static int cameraX = 401408;
	public static int cameraY = 389120;
	public static int cacheSize = 9472;
	public static int bufferSize = 8192;
	public static short curtainPos;
	public static short currentPosition;
	public static boolean curtainActive;
	public static int bulletCount;
	public static int enemyCount;
	public static int cameraY2;
	public static int cameraTarget = 100;
	public static int bossHealth;
	public static int carLiftTarget;
	public static int carLiftMax = 16;
	public static int mapOffsetX;
	public static int mapOffsetY;
	public static int hitStreak = 0;
	public static int bossPhase;
	public static int hitOffsetY;
	public static int bounceFrames = 0;
	public static int flushCounter = 0;
	public static int highlightIndex;
	public static short currentPage = 0;
	public static short lastEnemyX = 0;
	public static boolean isEditMode = false;
	public static byte mode2 = 0;
	public static byte lineCount = 0;
	public static byte rowsAdded = 0;
	public static boolean isRunning = true;
	public static boolean exitRequested = false;
	public static boolean blinkOneOn = false;
	public static boolean blinkTwoOn = false;
	public static int auxValue;
	public static int auxOffset;
	public static int ammo;
	public static int frameDelay;
	public static int auxCount;
	public static int attackTimer;
	public static int actionTimerNow;
	public static int panelPos;
	public static int panelTarget;
	public static int slidePosition;
	public static int slideTarget;
	public static int shopSlide;
	public static int scrollY;
	public static int maxScroll;
	public static byte difficultyLevel;
	public static final int shopSlideStart;
	public static final int slideEnd;
	public static final int actionTimerSet;
	public static final int comboTimer;
	public static int bottomLabel;
	public static int activeItem;
	public static int bottomLabelTarget;
	public static int cameraY3;
	public static final long[] softKeysLeft;
	public static final long[] softKeysRight;
	public static int[] levelCosts;
	public static Actor player;
	public static boolean bossReady;
	public static boolean blockActions;
	public static boolean doorOpen;
	public static byte bonusTier;
	public static boolean exploding;
	public static int scrollX;
	public static int cameraY4;
	public static int baseDistance;
	public static int eventIndex;
	public static int mapTileWidth;
	public static int baseX;
	private static boolean clipped;
	public static Graphics canvasGraphics;
	private static boolean fieldOne;
	public static boolean[] collisionFlags;
	public static byte gameSpeed;
	public static byte menuStep;
	private static int[][] gridCells;
	private static byte animPhase;
	public static byte animStep;

	private void updateState(int state)
	{
		// States 9 and 10 skip adding the frame time once when fieldOne is set, and clear the
		// flag. This keeps one frame out of lastTick without changing any later frame.
		if (fieldOne && (state == 9 || state == 10))
		{
			fieldOne = false;
		}
		else
		{
			// lastTick grows by each frame's length (frameNow minus frameStart), so every
			// "lastTick > N" check below compares against time that has passed.
			lastTick += Background.frameNow - Background.frameStart;
		}
		switch (state)
		{
			case 0:
			{
				if (phase == 0)
				{
					titleImage = loadImage(7);
					phase++;
					lastTick = 0L;
					active3 = true;
					// Sets the first 100 collisionFlags entries, so collisionFlags must already
					// hold at least 100 elements before state 0 runs.
					for (int i = 0; i < 100; i++)
					{
						collisionFlags[i] = true;
					}
				}
				else if (phase == 1)
				{
					// Sprite memory is freed before the two menu sprites load. The true/false
					// argument differs between sprite 37 and sprite 56.
					Util.resetState();
					Sprites.unloadAll();
					Sprites.loadSprite(37, Sprites.frames[37], false);
					Sprites.loadSprite(56, Sprites.frames[56], true);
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
					if (Util.continueAvailable)
					{
						Util.pendingAction = 0;
						pendingKey = 0;
						startLevel(1, true, 4);
					}
					else
					{
						startLevel(2, true, -1);
					}
					// Collects garbage after the second logo image is released and before the menu
					// strip image loads.
					System.gc();
					lastTick = 0L;
					phase = 0;
					background = loadImage(4);
					// The strip holds one cell per menu item side by side, so each cell is the
					// width divided by the item count. For example, 240 px over 6 items gives 40
					// px.
					bgOffset = background.getWidth() / Util.menuItems.length;
					boxHeight = background.getHeight();
				}
			}
				break;
			case 1:
			{
				try
				{
					if (pendingKey == 0)
					{
						updateTitleScreen();
					}
					else if (pendingKey == 1)
					{
						if (!levelDone)
						{
							int index = 0;
							int nameCount = Util.randomRange(2, 3);
							// Holds the tip indices already picked. The -1 entries never match an
							// index from 0 to 8.
							short[] selected =
							{ -1, -1, -1 };
							levelName = "";
							if (level == 0 && !bonusUnlocked2)
							{
								levelName = Util.texts[34];
							}
							else
							{
								// join a few distinct random tip texts
								while (index < nameCount)
								{
									int critIdx = Util.randomRange(0, 8);
									boolean notDup = false;
									// Marks critIdx as rejected if an earlier pick used it. Index
									// 7 (text 98) is always rejected, so it is never shown as a
									// tip.
									for (int i = 0; i < 3; i++)
									{
										if (critIdx == selected[i])
										{
											notDup = true;
											break;
										}
										if ((91 + critIdx) == 98)
										{
											notDup = true;
											break;
										}
									}
									if (notDup == false)
									{
										selected[index] = (short) critIdx;
										levelName = levelName + Util.texts[91 + critIdx] + "||";
										index++;
									}
								}
								// After wrapping to 166 px, each line is 10 px high. maxScroll is
								// the text height minus 5, with a floor of 185. For example, 12
								// lines give 115, which is raised to 185.
								levelName = Util.wrapText(levelName, 166);
								// lineCount is a byte, so text with more than 127 lines would wrap
								// to a negative count.
								lineCount = countLines(levelName);
								maxScroll = (lineCount * 10) - 5;
								if (maxScroll < 185)
								{
									maxScroll = 185;
								}
								scrollY = 0;
								difficultyLevel = 0;
							}
							// levelDone makes the tip text get built only once per visit.
							// updateLoadingTips then runs on every tick.
							levelDone = true;
						}
						updateLoadingTips();
					}
					else if (pendingKey == 2)
					{
						updateMenuTransition();
					}
					else if (pendingKey == 3)
					{
						updateResumeScreen();
					}
					else if (pendingKey == 4)
					{
						updateFinalLevelScreen();
					}
					else if (pendingKey == 5)
					{
						updateLevelClearScreen();
					}
					else if (pendingKey == 6)
					{
						updateExtraScreen();
					}
					else if (pendingKey == 7)
					{
						updateExitScreen();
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
					initMainMenu();
					active3 = true;
					phase++;
					bottomLabelTarget = -1;
					cameraY3 = -2;
					if (exitRequested)
					{
						bottomLabelTarget = 8;
					}
					savedSelection = Util.selectedIndex;
				}
				else if (phase == 1)
				{
					// The selection wraps in both directions. Going up from 0 lands on the last
					// item, and going down past the last item lands on 0.
					if (instance.hasFlag(DOWN_BIT))
					{
						Util.selectedIndex--;
						if (Util.selectedIndex == -1)
						{
							Util.selectedIndex = (byte) (Util.menuItems.length - 1 & 0xFF);
						}
					}
					else if (instance.hasFlag(FLAG_BOOST))
					{
						Util.selectedIndex++;
						if (Util.selectedIndex == Util.menuItems.length)
						{
							Util.selectedIndex = (byte) 0;
						}
					}
					else if (instance.hasFlag(538968320L))
					{
						phase++;
						lastTick = 0L;
						cameraY3 = -1;
						Util.refreshMenu();
					}
					// Back is checked after the other keys. It restores the selection saved on
					// entry before switching to state 5, so moving the cursor and then backing out
					// leaves the choice as it was.
					if (exitRequested && instance.hasFlag(1073741824L))
					{
						Util.selectedIndex = savedSelection;
						startLevel(5, true, -1);
						phase = 1;
						isEditMode = true;
						setPage((short) 34);
						isRunning = false;
						return;
					}
				}
				else
				{
					// The normal path runs a plain continue. With exitRequested set, the same
					// startLevel call runs with the edit flag set and pendingKey 3, which shows
					// the resume screen.
					if (!exitRequested)
					{
						Util.continueAvailable = true;
						Util.pendingAction = 0;
						pendingKey = (byte) 0;
						startLevel(1, true, 4);
						return;
					}
					Util.continueAvailable = true;
					isEditMode = true;
					Util.pendingAction = 0;
					pendingKey = (byte) 3;
					startLevel(1, true, 5);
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
					active3 = true;
				}
				else if (phase == 1)
				{
					if (instance.hasFlag(538968320L))
					{
						Util.musicOn = true;
						setMusic(Util.musicOn);
						phase++;
						lastTick = 0L;
						Util.playSfx(0);
						// Confirming turns music on and plays a sound. Back turns music off and
						// plays nothing. Both then move to phase 2, which enters state 4.
						queueAction((short) -1, true);
					}
					else if (instance.hasFlag(1073741824L))
					{
						Util.musicOn = false;
						setMusic(Util.musicOn);
						phase++;
						lastTick = 0L;
						queueAction((short) -1, false);
					}
					handleInput();
				}
				else if (phase == 2)
				{
					startLevel(4, true, -1);
				}
			}
				break;
			case 4:
			{
				if (instance.hasAnyFlag())
				{
					lastTick = 0L;
					// The first key press after the intro starts the tutorial (level 0 at
					// difficulty 4) once. tutorialDone stops it from starting again.
					if (!Util.tutorialDone)
					{
						difficulty3 = (byte) 4;
						Util.tutorialDone = true;
						level = 0;
						pendingKey = 1;
						Util.pendingAction = 0;
						startLevel(1, true, 9);
					}
					else
					{
						startLevel(5, true, -1);
					}
					Util.refreshMenu();
					active3 = true;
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
					active3 = true;
					if (!Util.hasSaveData())
					{
						Util.playSfx(0);
					}
				}
				else if (phase == 1)
				{
					// Pages 0, 39 and 40 use the top-level menu handling at the end of this block.
					// Pages 43, 44, 1 and 51 share the remapped difficulty menu. All other pages
					// are handled one by one here.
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
										if (message != "")
										{
											getMidlet().platformRequest(message);
										}
									}
									catch (Exception e)
									{
										// The error text is built but never used. The application
										// is destroyed whether or not the platform request worked.
										new StringBuffer().append("error").append(e.toString()).toString();
									}
									app.destroyApp(true);
									app.notifyDestroyed();
								}
								else if (instance.hasFlag(1073741824L))
								{
									pendingKey = 7;
									Util.pendingAction = 0;
									startLevel(1, true, 5);
								}
							}
							else if (currentPage == 6 && instance.hasFlag(538968320L))
							{
								queueAction((short) 28, false);
							}
							else if (currentPage == 28
									&& (instance.hasFlag(538968320L) || instance.hasFlag(1073741824L)))
							{
								if (instance.hasFlag(538968320L))
								{
									lastTick = 0L;
									queueAction((short) -1, false);
									instance.confirmSelection();
								}
								else if (instance.hasFlag(1073741824L))
								{
									queueAction((short) 0, true);
								}
							}
							else if (currentPage == 27
									&& (instance.hasFlag(538968320L) || instance.hasFlag(1073741824L)))
							{
								if (instance.hasFlag(538968320L))
								{
									Util.resetProgress();
									Util.hardMode = true;
									Util.refreshMenu();
									phase++;
									lastTick = 0L;
									queueAction((short) -1, false);
								}
								else if (instance.hasFlag(1073741824L))
								{
									// inputBuffer[0] of 2 or more picks the larger menu page, and
									// hardMode picks its variant. The same four-way choice appears
									// wherever the game returns to the mode menu.
									if (inputBuffer[0] >= 2)
									{
										if (!Util.hardMode)
										{
											queueAction((short) 44, true);
										}
										else
										{
											queueAction((short) 51, true);
										}
									}
									else if (!Util.hardMode)
									{
										queueAction((short) 1, true);
									}
									else
									{
										queueAction((short) 43, true);
									}
								}
							}
							else if (currentPage == 2)
							{
								if (instance.hasFlag(DOWN_BIT))
								{
									heroType--;
									// heroType cycles through 0 to 4 in both directions.
									if (heroType < 0)
									{
										heroType = 4;
									}
									setPage((short) 2);
								}
								else if (instance.hasFlag(FLAG_BOOST))
								{
									heroType++;
									if (heroType >= 5)
									{
										heroType = 0;
									}
									setPage((short) 2);
								}
								updateScroll(20);
							}
							else if (currentPage == 37)
							{
								if (scrollY > 0)
								{
									// Scrolls back by 8 px a tick in 8.8 fixed point (2048 >> 8).
									// Because the check runs before subtracting, scrollY can end
									// just below 0.
									scrollY -= 2048;
								}
							}
							else if (currentPage == 53 && instance.hasFlag(538968320L))
							{
								if (!Util.hardMode)
								{
									queueAction((short) 44, true);
								}
								else
								{
									queueAction((short) 51, true);
								}
							}
							else if (currentPage == 55 && instance.hasFlag(538968320L))
							{
								// inputBuffer entries act as per-mode progress marks. Setting 3
								// here records that this notice page was seen, so case 2 below
								// sends later visits to page 57 instead of page 55.
								inputBuffer[0] = 3;
								cursorIndex = 1;
								phase++;
							}
							else if (currentPage == 56 && instance.hasFlag(538968320L))
							{
								inputBuffer[1] = 3;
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
							// Menus differ in which entries they show, so menuStep is remapped to
							// one shared action id. For example, on page 44 every id moves up by
							// one, and on page 1 step 0 becomes 1 and step 1 becomes 4.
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
									case 0:
									{
										// Ids 0 and 1 both set difficulty 2 and restore the last
										// level cursor. Id 0 goes on to phase 2 and then the level
										// list, while id 1 starts arcade at once.
										difficulty3 = 2;
										cursorIndex = lastCursorIndex;
										phase++;
									}
										break;
									case 1:
									{
										difficulty3 = 2;
										cursorIndex = lastCursorIndex;
										startArcade();
									}
										break;
									case 2:
									{
										difficulty3 = (byte) 0;
										if (inputBuffer[0] == 2)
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
										difficulty3 = (byte) 1;
										if (inputBuffer[1] == 3)
										{
											setPage((short) 58);
										}
										else if (inputBuffer[1] == 2)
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
										difficulty3 = (byte) 3;
										phase++;
										lastTick = 0L;
										startLevel(12, false, -1);
										queueAction((short) -1, false);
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
						// Page 0 has no entry for id 1, so its entries from step 1 onward move up
						// by one.
						if (currentPage == 0 && id >= 1)
						{
							id++;
						}
						switch (id)
						{
							case 0:
							{
								if (inputBuffer[0] >= 2)
								{
									if (!Util.hardMode)
									{
										queueAction((short) 44, false);
									}
									else
									{
										queueAction((short) 51, false);
									}
								}
								else
								{
									if (!Util.hardMode)
									{
										queueAction((short) 1, false);
									}
									else
									{
										queueAction((short) 43, false);
									}
								}
							}
								break;
							case 1:
							{
								pendingKey = 6;
								Util.pendingAction = 0;
								startLevel(1, true, 5);
								Util.stopMusic();
							}
								break;
							case 2:
							{
								queueAction((short) 34, false);
							}
								break;
							case 3:
							{
								heroType = 0;
								queueAction((short) 2, false);
							}
								break;
							case 4:
							{
								level = 0;
								pendingKey = 1;
								Util.pendingAction = 0;
								difficulty3 = (byte) 4;
								startLevel(1, true, 9);
								queueAction((short) -1, false);
							}
								break;
							case 5:
							{
								queueAction((short) 28, false);
							}
								break;
							default:
								break;
						}
					}
					handleInput();
					if (currentPage == 0 || currentPage == 39 || currentPage == 40)
					{
						handleSoftKeys(softKeysLeft[0], softKeysLeft[1], softKeysLeft[2], softKeysLeft[3]);
						handleSoftKeys(softKeysRight[0], softKeysRight[1], softKeysRight[2], softKeysRight[3]);
					}
				}
				else if (phase == 2)
				{
					phase++;
					lastTick = 0L;
				}
				else if (phase == 3)
				{
					if (!Util.hardMode && difficulty3 == 2)
					{
						startLevel(19, false, -1);
					}
					else
					{
						startLevel(6, false, -1);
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
					// The sound plays only when no save data exists, and never in state 7.
					if ((state == 6 || state == 12) && !Util.hasSaveData())
					{
						Util.playSfx(0);
					}
					lastTick = 0L;
					phase++;
					active3 = true;
					mode2 = 0;
					cameraY3 = 113;
					if (state == 6)
					{
						bottomLabelTarget = 8;
						if (difficulty3 == 2)
						{
							if (lastCursorIndex != 0)
							{
								// The remembered cursor is kept only if that level's state is
								// neither 0 nor 2. Otherwise the first level whose state is 1 is
								// chosen.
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
								// The search stops at 8. If no entry from 0 to 7 has state 1, the
								// cursor stays on 8.
								while (cursorIndex < 8 && Util.levelStates[cursorIndex] != 1)
								{
									cursorIndex++;
								}
							}
							// Slot 0 is never shown as a level, so a result of 0 becomes 1.
							if (cursorIndex == 0)
							{
								cursorIndex = 1;
							}
							// Level descriptions are texts 54 to 61, found at 53 plus the cursor.
							lineCount = countLines(Util.texts[53 + cursorIndex]);
						}
						else
						{
							buildStatusText();
							lineCount = countLines(Util.texts[14]);
						}
						maxScroll = (lineCount * 10) - 5;
						scrollY = 0;
						difficultyLevel = 0;
						return;
					}
					if (state == 12)
					{
						bottomLabelTarget = 8;
						return;
					}
					// State 7 starts at phase -1, where stats rows appear one per tick until
					// lineCount rows are shown.
					phase = -1;
					bottomLabelTarget = -1;
					// capacityBonus is raised to at least 1 before the stats page is built.
					if (capacityBonus == 0)
					{
						capacityBonus++;
					}
					setStatsPage(0);
					return;
				}
				if (phase == 1)
				{
					// text scrolls by key, otherwise drifts on its own
					if (instance.hasGameFlag(FIRE_ALT_BIT))
					{
						// scrollY is in 8.8 fixed point. A key press moves 8 px a tick (2048), and
						// idle drift moves 2 px (512). The range is 59 px up to maxScroll - 7. For
						// example, with maxScroll 115 the top limit is 108 << 8, which is 27648.
						if (scrollY < (maxScroll - 7) << 8)
						{
							scrollY += 2048;
							difficultyLevel = 0;
						}
					}
					else if (instance.hasGameFlag(BACK_ALT_BIT))
					{
						if (scrollY > 59 << 8)
						{
							scrollY -= 2048;
							// difficultyLevel holds the drift direction: 0 drifts down and 1
							// drifts up. The last key pressed sets which way the text keeps
							// moving.
							difficultyLevel = 1;
						}
						else
						{
							difficultyLevel = 0;
						}
					}
					else
					{
						if (difficultyLevel == 0)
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
					if (rowsAdded < lineCount)
					{
						lastTick = 0L;
						rowsAdded++;
					}
					if (rowsAdded >= lineCount)
					{
						phase = -2;
					}
				}
				else if (phase == -2)
				{
					if (instance.hasFlag(538968320L))
					{
						if (difficulty3 != 0 && difficulty3 != 1 && difficulty3 != 2)
						{
							phase = -3;
							setStatsPage(1);
						}
						else if (difficulty3 == 2)
						{
							// On the first arcade clear of a level, all three best values are all
							// zero. Both difficulty tables are then seeded with this run's
							// results.
							if (bestScores[0][level][0] == 0
									&& bestScores[0][level][1] == 0
									&& bestScores[0][level][2] == 0)
							{
								for (int i = 0; i <= 1; i++)
								{
									bestScores[i][level][0] = gridCells[0][1];
									bestScores[i][level][1] = gridCells[1][1];
									bestScores[i][level][2] = gridCells[4][1];
								}
							}
							phase = -3;
							setStatsPage(1);
						}
						else
						{
							// The first two columns keep the highest value. The third
							// (gridCells[4]) keeps the lowest, so a smaller number counts as
							// better there.
							backupState();
							if (gridCells[0][1] > bestScores[difficulty3][level][0])
							{
								bestScores[difficulty3][level][0] = gridCells[0][1];
							}
							if (gridCells[1][1] > bestScores[difficulty3][level][1])
							{
								bestScores[difficulty3][level][1] = gridCells[1][1];
							}
							if (gridCells[4][1] < bestScores[difficulty3][level][2])
							{
								bestScores[difficulty3][level][2] = gridCells[4][1];
							}
							phase = -4;
							// The grid is released after scoring. Any later read of gridCells
							// needs setStatsPage to build it again first.
							gridCells = (int[][]) null;
						}
					}
				}
				else if (phase == -3)
				{
					if (rowsAdded < lineCount)
					{
						lastTick = 0L;
						rowsAdded++;
					}
					if (rowsAdded >= lineCount)
					{
						phase = -4;
					}
				}
				if (phase == -4)
				{
					if (instance.hasFlag(538968320L))
					{
						if (state == 7)
						{
							phase = 0;
							lastTick = 0L;
							// Clearing level 8 at difficulty 2 unlocks and orders that level and
							// records the score delta. The game then goes to the final-level
							// screen with the cursor set back to level 1.
							if (level == 8 && dead)
							{
								if (difficulty3 == 2)
								{
									inputBuffer[1] = 2;
									Util.levelFlags[level] = 1;
									Util.levelStates[level] = 1;
									Util.levelOrder[level] = (byte) level;
									recordDelta(currentValue);
								}
								cursorIndex = 1;
								lastCursorIndex = 1;
								level = 1;
								Util.pendingAction = 0;
								pendingKey = 4;
								startLevel(1, true, 18);
							}
							else
							{
								Util.pendingAction = 0;
								pendingKey = 2;
								startLevel(1, true, 6);
							}
							Util.refreshMenu();
							return;
						}
						lastTick = 0L;
						phase = -2;
						// Outside state 7, confirming goes back to phase -2, so the stats pages
						// alternate until state 7 exits.
						actionTimerNow = comboTimer;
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
					else if (difficulty3 != 2)
					{
						// Every level can be chosen unless difficulty is 0. At difficulty 0, only
						// levels whose levelFlags entry is 1 can be chosen.
						byte[] selectableFlags =
						{ 1, 1, 1, 1, 1, 1, 1, 1, 1 };
						if (difficulty3 == 0)
						{
							selectableFlags = Util.levelFlags;
						}
						if (instance.hasFlag(DOWN_BIT))
						{
							// The cursor wraps within 1 to 8 and skips entries that cannot be
							// chosen. At least one entry from 1 to 8 must equal 1, or this loop
							// never ends.
							do
							{
								cursorIndex -= 1;
								if (cursorIndex == 0 || cursorIndex == -1)
								{
									cursorIndex = (byte) 8;
								}
							} while (selectableFlags[cursorIndex] != 1);
							mode2 = 0;
							buildStatusText();
							lineCount = countLines(Util.texts[14]);
							maxScroll = (lineCount * 10) - 5;
							scrollY = 0;
							difficultyLevel = 0;
						}
						if (instance.hasFlag(FLAG_BOOST))
						{
							do
							{
								cursorIndex += 1;
								if (cursorIndex == 9)
								{
									cursorIndex = (byte) 1;
								}
							} while (selectableFlags[cursorIndex] != 1);
							mode2 = 0;
							buildStatusText();
							lineCount = countLines(Util.texts[14]);
							maxScroll = (lineCount * 10) - 5;
							scrollY = 0;
							difficultyLevel = 0;
						}
					}
					// State 6 checks a different confirm mask from states 7 and 12.
					if (instance.hasFlag((state != 6) ? 538968320L : 536871168L))
					{
						lastTick = 0L;
						phase++;
						queueAction((short) -1, false);
						attackTimer = actionTimerSet;
						actionTimerNow = comboTimer;
					}
					else if (instance.hasFlag(1073741824L))
					{
						lastTick = 0L;
						phase = 3;
						queueAction((short) -1, true);
						attackTimer = actionTimerSet;
						actionTimerNow = comboTimer;
					}
				}
				else if (phase == 2)
				{
					level = cursorIndex;
					lastCursorIndex = cursorIndex;
					// Levels above 1 go through the shop state (17) when difficulty is 2 or
					// higher. Level 1 and difficulties 0 and 1 go straight to loading through the
					// curtain phases.
					if (level > 1)
					{
						if (difficulty3 != 1 && difficulty3 != 0)
						{
							startLevel(17, false, -1);
						}
						else
						{
							queueAction((short) -1, false);
							pendingKey = 1;
							Util.pendingAction = 0;
							startLevel(1, true, 9);
						}
					}
					else
					{
						queueAction((short) -1, false);
						phase = 4;
						lastTick = 0L;
					}
				}
				else if (phase == 3)
				{
					Util.pendingAction = 0;
					pendingKey = 2;
					startLevel(5, false, -1);
					phase = 1;
					if (inputBuffer[0] >= 2)
					{
						if (!Util.hardMode)
						{
							queueAction((short) 44, true);
						}
						else
						{
							queueAction((short) 51, true);
						}
					}
					else
					{
						if (!Util.hardMode)
						{
							queueAction((short) 1, true);
						}
						else
						{
							queueAction((short) 43, true);
						}
					}
					active3 = true;
				}
				else if (phase == -5)
				{
					Util.pendingAction = 0;
					pendingKey = 2;
					startLevel(1, true, 6);
				}
				else if (phase == 4)
				{
					// The curtain runs from position 0 toward 22. Phase 5 waits one more tick and
					// then loads.
					curtainPos = 0;
					currentPosition = 22;
					phase++;
					lastTick = 0L;
				}
				else if (phase == 5)
				{
					pendingKey = 1;
					Util.pendingAction = 0;
					startLevel(1, true, 9);
				}
			}
				break;
			case 8:
			{
				if (phase == 0)
				{
					// The counter starts equal to the real amount, so it only animates after money
					// is spent.
					displayedScore = cameraX3;
					lastTick = 0L;
					phase++;
					active3 = true;
					gameSpeed = (byte) -1;
					resetPanels(state);
					setPage((short) 12);
					moveSelection(true);
				}
				else if (phase == 1)
				{
					// Left and right move between items only on pages whose sprite definition type
					// is 3. ammo holds the blink timer, 45056 (176 << 8).
					if (instance.hasFlag(DOWN_BIT) && spriteDefs[currentPage][1] == 3)
					{
						blinkOneOn = true;
						ammo = 45056;
						moveSelection(false);
					}
					else if (instance.hasFlag(FLAG_BOOST) && spriteDefs[currentPage][1] == 3)
					{
						blinkTwoOn = true;
						ammo = 45056;
						moveSelection(true);
					}
					if (instance.hasFlag(538968320L))
					{
						if (currentPage == 26)
						{
							phase = 3;
							lastTick = 0L;
							queueAction((short) -1, false);
							shopSlide = shopSlideStart;
						}
						else if (currentPage == 12 && gameSpeed != -1)
						{
							// An item can be bought only if the money is at least its price.
							// Otherwise the page for not having enough money is shown.
							if (cameraX3 >= levelCosts[gameSpeed])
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
						startLevel(17, false, -1);
						isEditMode = true;
						shopSlide = shopSlideStart;
					}
				}
				else if (phase == 2)
				{
					handleInput();
					if (instance.hasFlag(538968320L) && cameraY3 != -1)
					{
						if (currentPage == 29)
						{
							highlightIndex = gameSpeed;
							if (highlightIndex != -1)
							{
								// The price is taken off and cameraY5 is kept equal to the new
								// total before the layout is applied.
								cameraX3 -= levelCosts[highlightIndex];
								cameraY5 = cameraX3;
								applyLayout(highlightIndex);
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
					if (instance.hasFlag(1073741824L) && bottomLabelTarget != -1)
					{
						if (currentPage != 29 && currentPage != 30)
						{
							phase = 1;
							queueAction((short) 26, true);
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
					currentPosition = 22;
					curtainActive = true;
					dead = false;
				}
				else if (phase == 5)
				{
					startLevel(6, false, -1);
				}
				else if (phase == 6)
				{
					pendingKey = 1;
					Util.pendingAction = 0;
					startLevel(1, true, 9);
				}
				// count the shown amount down toward the real one, one digit place per tick
				if (cameraX3 != displayedScore)
				{
					// Each tick, the largest power of ten that fits in the gap is subtracted. For
					// example, with 12345 shown and 2000 real, the gap is 10345, so 10000 is
					// subtracted and 2345 is shown.
					highlightIndex = displayedScore - cameraX3;
					if (highlightIndex >= 100000)
					{
						displayedScore -= 100000;
					}
					else if (highlightIndex >= 10000)
					{
						displayedScore -= 10000;
					}
					else if (highlightIndex >= 1000)
					{
						displayedScore -= 1000;
					}
					else if (highlightIndex >= 100)
					{
						displayedScore -= 100;
					}
					else if (highlightIndex >= 10)
					{
						displayedScore -= 10;
					}
					else if (highlightIndex >= 1)
					{
						displayedScore -= 1;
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
					cameraY3 = -1;
					bottomLabelTarget = -1;
					phase++;
				}
				else if (phase == 1)
				{
					if (paused)
					{
						return;
					}
					// On level 6, scrolling stops while actions are blocked.
					if (level != 6 || !blockActions)
					{
						cameraY4 += currentScroll;
					}
					// In the tutorial, the view cannot move past a point that moves back 600 units
					// per hit. For example, with 2 hits the limit is baseDistance minus 1200.
					if (level == 0 && !bonusUnlocked2
							&& cameraY4 <= baseDistance - (600 * hitCount))
					{
						cameraY4 = baseDistance - (600 * hitCount);
					}
					// Scroll speed moves toward itemCount by 128 per tick instead of jumping to
					// it.
					if (currentScroll < itemCount)
					{
						currentScroll += 128;
					}
					else if (currentScroll > itemCount)
					{
						currentScroll -= 128;
					}
					updateScene(state);
					processEvents();
					Actor.updateAll();
					updateBullets();
					updateEffects();
					// Menus open only when no curtain is running and menuState is neither 0 nor 2.
					if (level == 0 && instance.hasFlag(536870912L)
							&& state != 10 && !curtainActive && menuState != 0
							&& menuState != 2)
					{
						init(bonusUnlocked2 ? (byte) 33 : (byte) 50);
					}
					if (instance.hasFlag(1073741824L) && state != 10
							&& !curtainActive && menuState != 0 && menuState != 2)
					{
						if (difficulty3 != 0 && difficulty3 != 1)
						{
							if (difficulty3 == 3 || difficulty3 == 2)
							{
								init(bonusUnlocked2 ? (byte) 46 : (byte) 9);
							}
						}
						else
						{
							init((byte) 49);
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
								queueAction((short) -1, false);
							}
							else if (instance.hasFlag(1073741824L))
							{
								if (difficulty3 != 0 && difficulty3 != 1)
								{
									if (difficulty3 == 3 || difficulty3 == 2)
									{
										queueAction(bonusUnlocked2 ? (short) 46 : (short) 9, true);
									}
								}
								else
								{
									queueAction((short) 49, true);
								}
							}
						}
						else if ((currentPage == 33 || currentPage == 50)
								&& instance.hasFlag(538968320L))
						{
							phase++;
							lastTick = 0L;
							actionTriggered = true;
							queueAction((short) -1, false);
						}
						else if ((currentPage == 33 || currentPage == 50)
								&& instance.hasFlag(1073741824L))
						{
							phase++;
							lastTick = 0L;
							actionTriggered = false;
							queueAction((short) -1, true);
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
								// Continuing costs 20000. It clears the boss and door flags and
								// sets exitPending, so state 10 can run its exit sequence.
								if (cameraX3 >= 20000)
								{
									cameraX3 -= 20000;
									cameraY5 = cameraX3;
									queueAction((short) -1, false);
									paused = false;
									phase = 1;
									blockActions = false;
									exploding = false;
									bossReady = false;
									doorOpen = false;
									bonusTier = 0;
									exitPending = true;
									setMenuState((short) 1, 0);
								}
								else
								{
									setPage((short) 30);
								}
							}
							else if (instance.hasFlag(1073741824L))
							{
								queueAction((short) 9, true);
							}
						}
						else if (currentPage == 30 && instance.hasFlag(538968320L))
						{
							queueAction(bonusUnlocked2 ? (short) 46 : (short) 9, true);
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
									lastTick = currentTime;
									queueAction((short) -1, false);
									lastAction = -1;
								}
									break;
								case 1:
								{
									queueAction((short) 36, false);
								}
									break;
								case 2:
								{
									// The menu for entry 2 stays shut while blocked, during an
									// exit, or when the player is in state 5, 8 or 9.
									if (!blocked
											&& !exitPending
											&& player.state != 5
											&& player.state != 8
											&& player.state != 9)
									{
										queueAction((short) 48, true);
										frameDelay = 45056;
									}
								}
									break;
								case 3:
								{
									queueAction(currentPage == 46 ? (short) 33 : (short) 45, false);
								}
									break;
								default:
									break;
							}
						}
						handleSoftKeys(softKeysLeft[0], softKeysLeft[1], softKeysLeft[2], softKeysLeft[3]);
						handleSoftKeys(softKeysRight[0], softKeysRight[1], softKeysRight[2], softKeysRight[3]);
					}
					handleInput();
				}
				else if (phase == 3)
				{
					if (panelPos == panelTarget)
					{
						// This reads as lastEnemyX == 45, or a quit page confirmed with
						// actionTriggered. The && binds tighter than the ||.
						if (lastEnemyX == 45 || (currentPage == 33 || currentPage == 50) && actionTriggered)
						{
							if (!curtainActive)
							{
								// lastTick starts at 500 here and the curtain closes from 0 toward
								// 22. The level is left only once curtainPos reaches
								// currentPosition.
								lastTick = 500L;
								curtainActive = true;
								paused = false;
								currentPosition = 0;
								curtainPos = 22;
								return;
							}
							if (curtainPos == currentPosition)
							{
								pendingKey = 2;
								Util.pendingAction = 0;
								lastTick = 0L;
								if ((currentPage == 33 || currentPage == 50) && actionTriggered)
								{
									if (bonusUnlocked2)
									{
										startLevel(1, true, 12);
									}
									else
									{
										Util.refreshMenu();
										startLevel(1, true, 5);
										queueAction((short) 0, false);
									}
									queueAction((short) -1, true);
								}
								else
								{
									pendingKey = 2;
									Util.pendingAction = 0;
									if (level == 0)
									{
										if (bonusUnlocked2)
										{
											startLevel(1, true, 12);
											queueAction((short) -1, true);
										}
										else
										{
											startLevel(1, true, 5);
											queueAction((short) 0, false);
										}
									}
									else
									{
										startLevel(1, true, 5);
										queueAction((short) 0, false);
									}
								}
								resetRoad();
							}
							return;
						}
						if (lastAction == 6)
						{
							Util.playSfx(lastAction);
							lastAction = -1;
						}
						phase = 1;
						paused = false;
					}
				}
				else if (phase == 4)
				{
					cameraY3 = 113;
					if (instance.hasFlag(538968320L))
					{
						queueAction((short) -1, false);
						phase++;
						lastTick = 0L;
						slideTarget = slideEnd;
						cameraY3 = -1;
						// Only fps values 74 and 75 switch state through setState here.
						if (fps == 74 || fps == 75)
						{
							paused = false;
							setState((byte) 1);
						}
					}
					else
					{
						handleInput();
					}
				}
				else if (phase == 5 && slidePosition >= slideEnd - 5)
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
								// The page sets the ending: 47 gives 4, 52 gives 5, and anything
								// else gives 2. lastTick starts at 4000, so the timed checks below
								// end soon.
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
							currentPosition = 0;
							phase = 7;
							lastTick = 4000L;
							curtainPos = 22;
							paused = false;
							menuTimer = 0;
							jumpVelocity = -10;
							hit = false;
							gravity2 = 128;
							queueAction((short) -1, false);
							return;
						}
						if (instance.hasFlag(1073741824L))
						{
							endingType = 3;
							setMenuState((short) 2, 0);
							Util.playSfx(7);
							phase = 1;
							lastTick = 0L;
							paused = false;
							queueAction((short) -1, false);
							return;
						}
					}
					else if (!paused)
					{
						if (exitPending)
						{
							// Exit sequence: after 2 s the curtain closes. After 2.5 s with the
							// curtain shut, the level reloads and the player is placed at a fixed
							// start.
							if (lastTick > 2000L && !curtainActive)
							{
								curtainActive = true;
								currentPosition = 0;
								curtainPos = 22;
							}
							else if (lastTick > 2500L && curtainPos == currentPosition)
							{
								curtainActive = false;
								blocked = true;
								startLevel(9, false, -1);
								// Actor slots 1 to 21 are freed. Slot 0 is left as it is.
								for (int index = 1; index < 22; index++)
								{
									if (Actor.actors[index].inUse)
									{
										Actor.actors[index].inUse = false;
									}
								}
								initRoad();
								phase = 1;
								lastTick = 0L;
								player.state = -1;
								player.setFrameRange((short) 0, (short) 0, (short) 0, (byte) 1,
										(byte) 2, 12);
								player.posX = 360448;
								player.posY = 1097728;
								// The velocity is set to the same value as its target, so there is
								// no easing on the first frame.
								player.velY = player.targetVelY = -8192;
								player.velX = player.targetVelX = 0;
								bonusPoints = 50;
							}
							active3 = true;
							return;
						}
						// The curtain closes after 3 s. When music is on, the player has died and
						// no save data exists, it waits 5.5 s instead so the sound can finish.
						if (!curtainActive
								&& (Util.musicOn && dead && lastTick > 5500L && !Util.hasSaveData()
										|| !Util.musicOn && dead && lastTick > 3000L
										|| !dead && lastTick > 3000L))
						{
							curtainActive = true;
							currentPosition = 0;
							curtainPos = 22;
							if (level == 0 && !bonusUnlocked2)
							{
								// Leaving the tutorial keeps the player's x position and resets
								// the other camera values to their defaults.
								cameraX = player.posX;
								cacheSize = 0;
								bufferSize = 8192;
								cameraY = 389120;
							}
						}
						// The level is left once the timer has passed and the curtain has finished
						// closing. The times are 0.5 s longer than the matching curtain checks
						// above.
						if ((!dead && lastTick > 3500L
								|| Util.musicOn && dead && lastTick > 5500L && !Util.hasSaveData()
								|| !Util.musicOn && dead && lastTick > 3500L)
								&& curtainPos == currentPosition)
						{
							attackStep = 0;
							if (dead)
							{
								if (difficulty3 != 0 && difficulty3 != 1)
								{
									backupState();
								}
								// bulletY2 is capped at capacity before the game moves on.
								if (bulletY2 > capacity)
								{
									bulletY2 = capacity;
								}
								if (level != 8 && level != 0 && difficulty3 == 2)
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
									byte[] temp = Util.levelOrder;
									index--;
									temp[index] = (byte) (level & 255);

									// Clearing a level changes every level listed in its
									// dialogLines entry from state 0 to state 1. Level 8 has an
									// empty entry.
									if (dialogLines[level].length != 0)
									{
										for (int idx = 0; idx < dialogLines[level].length; idx++)
										{
											highlightIndex = dialogLines[level][idx];
											if (Util.levelStates[highlightIndex] == 0)
											{
												Util.levelStates[highlightIndex] = (byte) 1;
											}
										}
									}
									highlightIndex = 0;
									// Only slots 1 to length-2 are checked. If all of them are
									// cleared, the last level is unlocked.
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
									Util.refreshMenu();
								}
								if (bonusUnlocked2)
								{
									pendingKey = 2;
									Util.pendingAction = 0;
									startLevel(1, true, 12);
									queueAction((short) -1, true);
								}
								else if (level == 0 && !bonusUnlocked2)
								{
									pendingKey = 2;
									Util.pendingAction = 0;
									startLevel(1, true, 5);
									queueAction((short) -1, false);
								}
								else
								{
									Util.pendingAction = 0;
									pendingKey = 5;
									startLevel(1, true, 7);
								}
								// Clearing level 4 at difficulty 2 sets the two progress marks
								// only if they are still 0.
								if (difficulty3 == 2 && level == 4)
								{
									if (inputBuffer[0] == 0)
									{
										inputBuffer[0] = (byte) 2;
									}
									if (inputBuffer[1] == 0)
									{
										inputBuffer[1] = (byte) 1;
									}
								}
							}
							else
							{
								if (endingType == 2 || endingType == 4 || endingType == 5)
								{
									startLevel(9, false, -1);
									// The shift binds last. For example, baseX 20 gives (16 * 24 -
									// 220) << 12, which is 164 << 12.
									cameraY4 = (baseX - 4) * 24 - 220 << 12;
									// This centres the map across 176 px. For example,
									// mapTileWidth 10 gives ((240 - 176) >> 1) << 12, which is 32
									// << 12 = 131072.
									scrollX = mapTileWidth * 24 - 176 >> 1 << 12;
									eventIndex = 0;
									blockActions = false;
									exploding = false;
									bossReady = false;
									doorOpen = false;
									bonusTier = 0;
									bounceFrames = 0;
									clipped = false;
									// The clip is reset to the full 216x264 screen before the view
									// is rebuilt.
									canvasGraphics.setClip(0, 0, 216, 264);
									canvasGraphics.clipRect(0, 0, 216, 264);
									initMapView(cameraY4 >> 12);
									Actor.initPool();
									allocEffects();
									// The map view, actor pool, effects and bullets are rebuilt in
									// this order before the resets, so those resets work on new
									// pools.
									allocBullets();
									resetView();
									reset(false);
									resetForMode();
									phase = 0;
									lastTick = 0L;
									curtainActive = false;
									active3 = true;
									return;
								}
								restoreState();
								pendingKey = 2;
								Util.pendingAction = 0;
								if (difficulty3 == 2)
								{
									startLevel(1, true, 5);
								}
								else
								{
									startLevel(1, true, 6);
								}
							}
							lastTick = 0L;
							return;
						}
					}
				}
				active3 = true;
			}
				break;
			case 17:
			{
				if (phase == 0)
				{
					setPage((short) 42);
					phase++;
					active3 = true;
				}
				else if (phase == 1)
				{
					if (instance.hasFlag(538968320L))
					{
						switch (menuStep)
						{
							case 0:
							{
								queueAction((short) -1, false);
								pendingKey = 1;
								Util.pendingAction = 0;
								startLevel(1, true, 9);
							}
								break;
							case 1:
							{
								// If the player cannot afford the next item, the shop is not
								// entered and the page for not having enough money is shown
								// instead.
								if (!canAffordNext())
								{
									queueAction((short) -1, false);
									setPage((short) 30);
									phase = 2;
								}
								else
								{
									queueAction((short) -1, false);
									startLevel(8, false, -1);
								}
							}
								break;
							default:
								break;
						}
					}
					else if (instance.hasFlag(1073741824L))
					{
						startLevel(6, false, -1);
					}
					handleInput();
				}
				else if (phase == 2 && instance.hasFlag(538968320L))
				{
					phase = 0;
					isEditMode = true;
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
					activeItem = -1;
					bottomLabel = -1;
					cameraY3 = -1;
					bottomLabelTarget = -1;
					animPhase = -1;
				}
				else if (phase == 1)
				{
					animPhase = 0;
					// The intro length is the number of frames in element 1 of sprite 70. animStep
					// moves on only when lastTick is a multiple of 3.
					int length = ((short[]) Sprites.frames[70].elementAt(1)).length;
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
						difficultyLevel = 0;
					}
				}
				else if (phase == 2)
				{
					animPhase = 1;
					// The text scrolls 4 px a tick until all of it plus 210 px has passed, so the
					// last line leaves the screen.
					if (scrollY < (maxScroll + 220 - 10) << 8)
					{
						scrollY += 1024;
					}
					else
					{
						phase++;
						setMenuState((short) 7, 0);
					}
				}
				else if (phase == 3)
				{
					animPhase = 2;
					// This waits until the menu state started by setMenuState(7) clears hit.
					if (!hit)
					{
						phase++;
						lineCount = countLines(Util.texts[44]);
						maxScroll = (lineCount * 10) - 5;
						scrollY = 0;
						difficultyLevel = 0;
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
						setMenuState((short) 8, 0);
					}
				}
				else if (phase == 6)
				{
					animPhase = 5;
					if (instance.hasAnyFlag())
					{
						menuTimer = 0;
						jumpVelocity = -10;
						hit = false;
						gravity2 = 128;
						phase = 0;
						lastTick = 0L;
						Util.pendingAction = 0;
						pendingKey = (byte) 2;
						// Finishing the ending at difficulty 2 turns hardMode back off.
						if (difficulty3 == 2)
						{
							Util.hardMode = false;
						}
						startLevel(1, true, 5);
						queueAction((short) 0, false);
					}
				}
				active3 = true;
			}
				break;
			case 19:
			{
				if (phase == 0)
				{
					Util.resetProgress();
					Util.hardMode = true;
					Util.refreshMenu();
					cameraY3 = 113;
					lastTick = 0L;
					phase++;
					active3 = true;
				}
				else if (phase == 1)
				{
					lineCount = countLines(Util.texts[73]);
					maxScroll = (lineCount * 10) - 5;
					scrollY = 0;
					difficultyLevel = 0;
					phase++;
				}
				else if (phase == 2)
				{
					// The text wraps back to the top instead of stopping, and it keeps scrolling
					// until confirm is pressed.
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
						startLevel(6, false, -1);
					}
				}
			}
				break;
			default:
				break;
		}
	}
}
