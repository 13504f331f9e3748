package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements PlayerListener {
   public static final long DOWN_BIT = 1048576L | ((GameScreen)null).downKeys;
   public static final long FIRE_ALT_BIT = 262144L | ((GameScreen)null).fireKeys;
   public static final long BACK_ALT_BIT = 16777216L | ((GameScreen)null).backKeys;
   public static final long ANY_DIRECTION_MASK = 2752512L | ((GameScreen)null).downKeys | ((GameScreen)null).sideKeys | ((GameScreen)null).backKeys;
   public static GameScreen instance;
   public static long lastTickTime;
   public static long nextTickTime;
   public static int cameraX3;
   public static int cameraY5;
   public static int currentValue;
   public static int mapHeight;
   public static byte difficulty3;
   public static short ammo2;
   public static short bombs;
   public static short hitTimer;
   public static short gearLevel;
   public static byte endingType = 0;
   public static int level = 0;
   public static int menuIndex = 0;
   public static int menuOffset = 0;
   public static int menuCount;
   public static byte lineCount = 0;
   public static boolean exitRequested = false;
   public static int tickCount;
   public static int delayTicks;
   public static int waitTicks;
   public static int holdTicks;
   public static int stepTicks;
   public static byte[] upgradeStates;
   public static int blockTimer;
   public static int baseY;
   public static int maxScroll;
   public static byte difficultyLevel;
   public static short aLeft;
   public static short baseAttack;
   public static short bLeft;
   public static short baseSpeed;
   public static short baseMagic;
   public static short aRight;
   public static short baseCharm;
   public static short bRight;
   public static byte hasLevelData;
   public static Actor player;
   public static byte comboCount2;
   public static byte lifeB;
   public static int budget;
   public static byte inputMode;
   public static byte keyRepeat;
   public static byte deathCounter;
   public static byte controlScheme;
   public static byte menuStep;
   private static byte animPhase;
   public static byte animStep;

   private static void drawCurrentScreen(Graphics graphics) {
      if (animPhase == 0) {
         Animation.draw(graphics, Animation.animations[68], 88, 110, 0, -1, null, 0);
         Animation.draw(graphics, Animation.animations[70], 88, 110, animStep, -1, null, 0);
         return;
      } else if(animPhase == 1) {
         Animation.draw(graphics, Animation.animations[68], 88, 110, 0, -1, null, 0);
         // Clipping to rows 20 through 219 keeps scrolling text off the top strip; the clip is
         // reset after the chain, but the early returns for phases 0, 2 and 4 skip that reset.
         Painter.setClip(graphics, 0, 20, 176, 200);
         // baseY carries 8 fractional bits, so baseY >> 8 is the whole-pixel scroll; at baseY = 0
         // the text starts at y = 215, just above the bottom edge of the 220-pixel screen.
         Painter.drawLines(graphics, Util.texts[68], 86, 215 - (baseY >> 8), 0, lineCount, 2);
      } else if(animPhase == 2) {
         Animation.draw(graphics, Animation.animations[68], 88, 110, 0, -1, null, 0);
         paintMenuSlide(graphics);
         return;
      } else if(animPhase == 3) {
         Animation.draw(graphics, Animation.animations[68], 88, 110, 0, -1, null, 0);
         Painter.setClip(graphics, 0, 20, 176, 200);
         Painter.drawLines(graphics, Util.texts[44], 86, 215 - (baseY >> 8), 0, lineCount, 2);
      } else if(animPhase == 4) {
         Animation.draw(graphics, Animation.animations[38], 88, 110, 0, -1, null, 20);
         return;
      } else {
         if(animPhase != 5) {
            return;
         }

         Animation.draw(graphics, Animation.animations[38], 88, 77, 0, -1, null, 20);
         paintMenuSlide(graphics);
         // blinking prompt
         if((Painter.frameCount & 15) > 2) {
            Painter.drawString(graphics, Util.texts[126], 88, 196, 2);
         }
      }

      // restore the full-screen clip
      Painter.setClip(graphics, 0, 0, 176, 220);
   }

   private static void loadLevelName(int i1) {
      lineCount = countLines(Util.texts[i1]);
      // Ten pixels per line, so a 12-line text gives maxScroll = 120 and scrolling stops once
      // baseY reaches 120 << 8.
      maxScroll = lineCount * 10;
      baseY = 0;
      difficultyLevel = 0;
   }

   // Scrolls the text fast while a key is held, otherwise keeps drifting in the last direction.
   private static void updateScroll(int i1) {
      // baseY is fixed point with 8 fractional bits, so a held key moves 2048 / 256 = 8 pixels per
      // tick and free drift moves 512 / 256 = 2 pixels per tick.
      if(instance.isKeyHeld(FIRE_ALT_BIT)) {
         if(baseY < maxScroll << 8) {
            baseY += 2048;
            if(baseY > maxScroll << 8) {
               baseY = maxScroll << 8;
            }

            difficultyLevel = 0;
            return;
         }
      } else if(instance.isKeyHeld(BACK_ALT_BIT)) {
         // While backing up, baseY stops at (blockTimer - i1) << 8; the caller's i1 sets how far
         // above the resting line the text may be pulled back.
         if(baseY > blockTimer - i1 << 8) {
            baseY -= 2048;
            if(baseY < blockTimer - i1 << 8) {
               baseY = blockTimer - i1 << 8;
            }

            difficultyLevel = 1;
            return;
         }

         difficultyLevel = 0;
      } else if(difficultyLevel == 0) {
         if(baseY < maxScroll << 8) {
            baseY += 512;
            if(baseY > maxScroll << 8) {
               baseY = maxScroll << 8;
               return;
            }
         }
      } else if(baseY > blockTimer - i1 << 8) {
         baseY -= 512;
         if(baseY < blockTimer - i1 << 8) {
            baseY = blockTimer - i1 << 8;
         }
      }
   }

   private static void initForMode() {
      // The current values are copied into lifeB, cameraY5 and mapHeight first, so restoreState,
      // backupState and leaveMode can copy them back later.
      lifeB = comboCount2;
      cameraY5 = cameraX3;
      mapHeight = currentValue;
      if(difficulty3 == 2) {
         aRight = 5;
         bRight = 5;
         baseCharm = 5;
         hasLevelData = 1;
         baseSpeed = 100;
         baseMagic = 100;
         // each unlocked upgrade pair raises the matching stat
         if(upgradeStates[0] == 0) {
            aRight = 8;
            if(upgradeStates[1] == 0) {
               aRight = 10;
            }
         }

         if(upgradeStates[2] == 0) {
            bRight = 8;
            if(upgradeStates[3] == 0) {
               bRight = 10;
            }
         }

         if(upgradeStates[4] == 0) {
            baseCharm = 8;
            if(upgradeStates[5] == 0) {
               baseCharm = 10;
            }
         }

         if(upgradeStates[6] == 0) {
            baseSpeed = 120;
            if(upgradeStates[7] == 0) {
               baseSpeed = 140;
            }
         }

         if(upgradeStates[8] == 0) {
            baseMagic = 120;
            if(upgradeStates[9] == 0) {
               baseMagic = 140;
            }
         }

         deathCounter = controlScheme;
         player.setMaxHealth(baseSpeed);
         // budget keeps 12 fractional bits, so a base of 100 gives 100 << 12 = 409600.
         budget = baseMagic << 12;
         ammo2 = aLeft;
         bombs = baseAttack;
         gearLevel = bLeft;
         inputMode = keyRepeat;
         hitTimer = 0;
      } else if(difficulty3 == 4) {
         cameraX3 = 0;
         currentValue = 0;
         deathCounter = 3;
         comboCount2 = 8;
         applyNormalSettings();
      } else if(difficulty3 == 3) {
         deathCounter = 3;
         // Unlike modes 4, 0 and 1, mode 3 keeps cameraX3 and currentValue from before.
         applyNormalSettings();
         comboCount2 = 8;
      } else if(difficulty3 == 0) {
         cameraX3 = 0;
         currentValue = 0;
         deathCounter = 3;
         applyNormalSettings();
         // The level number becomes comboCount2, except that level 8 becomes 9.
         comboCount2 = (byte)level;
         if(level == 8) {
            comboCount2 = (byte)(comboCount2 + 1);
         }

         inputMode = 1;
      } else if(difficulty3 == 1) {
         cameraX3 = 0;
         currentValue = 0;
         deathCounter = 3;
         applyHardSettings();
         comboCount2 = 9;
      }

   }

   private static void restoreState() {
      // The saved values are only copied back while the screen is in mode 9 or 10; in any other
      // mode this does nothing.
      if(((BaseScreen)instance).mode == 9 || ((BaseScreen)instance).mode == 10) {
         cameraX3 = cameraY5;
         currentValue = mapHeight;
         comboCount2 = lifeB;
         if(difficulty3 == 2) {
            controlScheme = deathCounter;
            aLeft = ammo2;
            baseAttack = bombs;
            bLeft = gearLevel;
            keyRepeat = inputMode;
         }
      }

   }

   private static void backupState() {
      if(difficulty3 == 2) {
         // Mode 2 saves the live values into its own slots; the other modes instead reload the
         // live values from the copies made in initForMode.
         keyRepeat = hasLevelData;
         lifeB = comboCount2;
         aLeft = aRight;
         baseAttack = baseCharm;
         bLeft = bRight;
         controlScheme = deathCounter;
      } else {
         cameraX3 = cameraY5;
         currentValue = mapHeight;
         comboCount2 = lifeB;
      }

   }

   private static void leaveMode() {
      // The delta is only recorded away from level 0, and it uses currentValue before the reload
      // below can change it.
      if(level != 0) {
         recordDelta(currentValue);
      }

      if(difficulty3 == 2) {
         // Mode 2 clears and reloads the Util data, with loaded cleared first so that reload
         // starts fresh.
         Util.clear();
         Util.loaded = false;
         Util.reload();
      } else {
         cameraX3 = cameraY5;
         currentValue = mapHeight;
         comboCount2 = lifeB;
      }

   }

   private static void resetForMode() {
      player.inUse = true;
      Actor.actors[0].inUse = true;
      if(difficulty3 == 2) {
         player.setMaxHealth(baseSpeed);
         budget = baseMagic << 12;
         // Ending type 2 keeps the current run values and only resets health and budget.
         if(endingType != 2) {
            inputMode = keyRepeat;
            comboCount2 = lifeB;
            ammo2 = aLeft;
            bombs = baseAttack;
            gearLevel = bLeft;
            cameraX3 = cameraY5;
            currentValue = mapHeight;
         }

         if(endingType == 4) {
            return;
         }

         if(endingType == 2) {
            return;
         }
      } else if(difficulty3 == 4) {
         cameraX3 = cameraY5;
         currentValue = mapHeight;
         comboCount2 = lifeB;
      } else if(difficulty3 == 3) {
         cameraX3 = cameraY5;
         currentValue = mapHeight;
         comboCount2 = lifeB;
         player.setMaxHealth(baseSpeed);
         budget = baseMagic << 12;
      } else if(difficulty3 == 0) {
         cameraX3 = 0;
         currentValue = 0;
         player.setMaxHealth(baseSpeed);
         budget = baseMagic << 12;
         ammo2 = 5;
         bombs = 5;
         gearLevel = 5;
         hitTimer = 0;
         inputMode = 1;
         comboCount2 = (byte)level;
         if(level == 8) {
            comboCount2 = (byte)(comboCount2 + 1);
         }
      } else if(difficulty3 == 1) {
         cameraX3 = 0;
         currentValue = 0;
         comboCount2 = lifeB;
         // The inputMode set here from keyRepeat is replaced by 2 a few lines below.
         inputMode = keyRepeat;
         player.setMaxHealth(baseSpeed);
         budget = baseMagic << 12;
         ammo2 = 10;
         bombs = 10;
         gearLevel = 10;
         hitTimer = 0;
         inputMode = 2;
         comboCount2 = 9;
      }

   }

   private static void applyHardSettings() {
      baseSpeed = 140;
      baseMagic = 140;
      player.setMaxHealth(baseSpeed);
      budget = baseMagic << 12;
      ammo2 = 10;
      bombs = 10;
      gearLevel = 10;
      hitTimer = 0;
      aRight = 10;
      baseCharm = 10;
      bRight = 10;
      inputMode = 2;
   }

   private static void applyNormalSettings() {
      baseSpeed = 100;
      baseMagic = 100;
      player.setMaxHealth(baseSpeed);
      budget = baseMagic << 12;
      ammo2 = 5;
      bombs = 5;
      gearLevel = 5;
      hitTimer = 0;
      aRight = 5;
      baseCharm = 5;
      bRight = 5;
      inputMode = 1;
   }

   private static void handleMenuInput() {
      // Nothing happens unless one of the bits in this mask is set.
      if(instance.hasFlag(538968320L)) {
         // the next step is chosen without advancing menuStep itself
         int step = menuStep;
         switch(++step) {
         case 0:
            BaseScreen.queueAction((short)3, false);
            break;
         case 1:
            BaseScreen.queueAction((short)4, false);
            break;
         case 2:
            BaseScreen.queueAction((short)35, false);
            break;
         case 3:
            lineCount = 10;
            BaseScreen.queueAction((short)37, false);
            // Start step 3 at 83 pixels of scroll with 10 lines, in the same 8-bit fixed point
            // that drawCurrentScreen uses.
            baseY = 83 << 8;
            break;
         case 4:
            BaseScreen.queueAction((short)38, false);
            break;
         case 5:
            BaseScreen.queueAction((short)5, false);
            break;
         case 6:
            // The exit flag is set before the -1 action is queued and the new level is started.
            exitRequested = true;
            BaseScreen.queueAction((short)-1, false);
            startLevel(2, true, -1);
         }
      }

   }
}
