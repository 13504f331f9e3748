/*
 * Drives one story run on a single game instance reached from the main menu, and each test starts
 * from the screen and saved progress that the previous one left, so the name order matters.
 * Navigation is key presses followed by waits on state, phase and page numbers, while assertions
 * read the game's static fields directly. Some fields, such as cash, livesLeft or the upgrade
 * flags, are set by the test itself to reach a case quickly. Level 1 is replayed through
 * continueLevelOne until b0 clears it, after which the route cursor sits on level 2.
 */
package game;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * One story run, job by job: new story, route map, loading with tips, play, pause menu, hide and
 * show, losing lives, game over, quitting, clearing level 1 (stats and money), the pre-level menu
 * and shop before level 2, and the overwrite question. The tests build on each other (method
 * names fix the order). Deaths come from the energy running out (playerEnergy 0), which the game
 * itself answers with a steady health loss.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    /** Continue the story (page 43, row 22) and play level 1 again. */
    static void continueLevelOne() {
        // Expects the route map with its cursor on level 1, which holds only while level 1 is the
        // first open level, so it serves the tests up to and including b0.
        play(43, 0);
        waitPhase(6, 1, 10);
        assertEquals(1, GameScreen.cursorIndex);
        startFromRoute();
    }

    @Test
    public void a1_newStoryShowsIntroThenRouteMap() {
        assertFalse(Util.storyInProgress);
        play(1, 0);
        waitPhase(19, 2, 5);
        assertTrue("a story is in progress", Util.storyInProgress);
        // s is copied into a final local so the anonymous condition can read it; a growing scrollY
        // shows the intro text is moving.
        final int s = GameScreen.scrollY;
        waitFor("text 73 scrolls", new Cond() {
            public boolean ok() {
                return GameScreen.scrollY > s;
            }
        }, 3);
        press(LSOFT);
        waitPhase(6, 1, 5);
        assertEquals("story", 2, GameScreen.gameMode);
        // Route states as the tests use them: 0 closed, 1 open, 2 cleared.
        assertEquals("cursor on the first open level", 1, GameScreen.cursorIndex);
        assertEquals(1, Util.levelStates[1]);
        assertEquals(0, Util.levelStates[2]);
    }

    @Test
    public void a2_routeMapLoadsLevelWithTips() {
        waitPhase(6, 1, 5);
        ticks(2);
        press(SELECT);
        waitState(1, 5);
        assertEquals(1, GameScreen.level);
        assertEquals("level loader", 1, GameScreen.loaderKind);
        ticks(2);
        // Tips are joined by a double bar; both bars are escaped because | alone is regex
        // alternation.
        String[] tips = GameScreen.loadingText.split("\\|\\|");
        assertTrue("2 or 3 tips, got " + tips.length, tips.length == 2 || tips.length == 3);
        // Slot k stands for text 91 + k, so text 98 is slot 7; a tip matching text 93, for
        // example, marks slot 2, and a second match on a marked slot fails the distinct check.
        boolean[] used = new boolean[9];
        for (int i = 0; i < tips.length; i++) {
            int found = -1;
            for (int k = 0; k < 9; k++) {
                if (strip(tips[i]).equals(strip(Util.texts[91 + k]))) found = k;
            }
            assertTrue("tip " + i + " is one of texts 91-99", found >= 0);
            assertTrue("text 98 is never a tip", found != 7);
            assertFalse("tips are distinct", used[found]);
            used[found] = true;
        }
        waitLoaded(20);
        assertMapLoaded("l1");
        // Ten ticks after the bar is full the loader must still be in state 1, waiting for the
        // left soft key.
        ticks(10);
        assertEquals("waits for a key at 100%", 1, state());
        press(LSOFT);
        waitPlay(5);
    }

    @Test
    public void a3_playerSteersFiresAndScores() {
        ticks(20);
        int x = GameScreen.player.posX;
        hold('1', 6);
        assertTrue("'1' steers left", GameScreen.player.posX < x);
        x = GameScreen.player.posX;
        hold('3', 6);
        assertTrue("'3' steers right", GameScreen.player.posX > x);
        x = GameScreen.player.posX;
        hold(LEFT, 6);
        assertTrue("left arrow steers left", GameScreen.player.posX < x);
        int missiles = GameScreen.missileCount;
        press('*');
        assertEquals("'*' fires a missile", missiles - 1, GameScreen.missileCount);
        for (int i = 0; i < 3; i++) {
            // Three spawns at the player's position, three ticks apart; the check only bounds
            // health from above, so it holds whether or not the crates were picked up.
            Actor.spawnTable((short) 44, GameScreen.player.posX, GameScreen.player.posY);
            ticks(3);
        }
        assertTrue("health crates fill up to the maximum, no further", GameScreen.player.health <= GameScreen.maxPlayerHealth);
        waitFor("score rises", new Cond() {
            public boolean ok() {
                return GameScreen.playerScore > 0;
            }
        }, 20);
    }

    @Test
    public void a4_pauseMenuOptionsAndResume() {
        pauseMenu(9);
        // Row text ids of the pause list; later tests use row 1 for options, row 2 for the tow and
        // row 3 for quitting.
        assertEquals(23, row(0));
        assertEquals(121, row(1));
        assertEquals(182, row(2));
        assertEquals(100, row(3));
        int y = GameScreen.mapScrollY;
        ticks(5);
        assertEquals("the scene is frozen", y, GameScreen.mapScrollY);
        moveTo(1);
        press(LSOFT);
        waitPage(9, 36, 5);
        // Rows are counted as the page definition's length minus its first four entries.
        assertEquals("in-game options have no language row", 5, GameScreen.pageDefs[36].length - 4);
        press(RSOFT);
        waitPage(9, 9, 5);
        moveTo(0);
        press(LSOFT);
        waitPhase(9, 1, 5);
        assertFalse("resumed", GameScreen.paused);
        ticks(3);
        assertTrue("the scene moves again", GameScreen.mapScrollY != y);
    }

    @Test
    public void a5_hidePausesAndShowKeepsClock() {
        // Three hide/show rounds, each ending back in play so that the next round's first wait
        // succeeds.
        for (int i = 0; i < 3; i++) {
            waitPhase(9, 1, 5);
            long tick = GameScreen.lastTick;
            pauseApp();
            waitFor("pause on hide", new Cond() {
                public boolean ok() {
                    return GameScreen.paused && GameScreen.currentPage == 9;
                }
            }, 3);
            int frame = Background.frameCount;
            sleep(1000);
            assertEquals("nothing runs while hidden", frame, Background.frameCount);
            startApp();
            ticks(3);
            // The game was hidden for a full second, so a gap under 800 ms over three ticks means
            // the hidden time was left out of the clock.
            assertTrue("hidden time not counted (" + (GameScreen.lastTick - tick) + " ms)",
                    GameScreen.lastTick - tick < 800);
            sleep(500);
            ticks(3);
            assertTrue("the pause list stays after show", GameScreen.paused && GameScreen.phase == 2);
            assertEquals(9, GameScreen.currentPage);
            waitPage(9, 9, 5);
            press(DOWN);
            assertEquals("the pause list takes keys", 1, GameScreen.menuStep);
            moveTo(0);
            press(LSOFT);
            waitPhase(9, 1, 5);
        }
    }

    @Test
    public void a6_paidTowTakesMoneyAndReturnsToPlay() {
        waitPhase(9, 1, 5);
        // Both counters are set together so they agree; at 10000 the tow is then refused as too
        // little.
        GameScreen.cash = GameScreen.savedCash = 10000;
        pauseMenu(9);
        moveTo(2);
        assertEquals(182, row(2));
        press(LSOFT);
        waitPage(9, 48, 5);
        press(LSOFT);
        waitFor("not enough money", new Cond() {
            public boolean ok() {
                return GameScreen.currentPage == 30;
            }
        }, 3);
        ticks(2);
        press(LSOFT);
        waitPage(9, 9, 5);

        GameScreen.cash = GameScreen.savedCash = 30000;
        moveTo(2);
        press(LSOFT);
        waitPage(9, 48, 5);
        press(RSOFT);
        waitPage(9, 9, 5);
        assertEquals("No costs nothing", 30000, GameScreen.cash);
        moveTo(2);
        press(LSOFT);
        waitPage(9, 48, 5);
        press(LSOFT);
        waitPhase(9, 1, 3);
        // From 30000 the tow leaves 10000, so it cost 20000, above the 10000 that was refused
        // earlier.
        assertEquals("tow paid", 10000, GameScreen.cash);
        assertTrue(GameScreen.exitPending);
        waitState(10, 10);
        waitFor("towed and refuelled", new Cond() {
            public boolean ok() {
                return GameScreen.blocked;
            }
        }, 15);
        waitFor("caught by the tow line", new Cond() {
            public boolean ok() {
                return GameScreen.catchFrames == 16;
            }
        }, 30);
        sleep(20);  // the frame's paint has placed the held plane
        // Since + binds tighter than >>, 4096 is added before the shift and adds one whole pixel:
        // an offset of 40960 (10 px) from baseX gives 11, which must equal lastTipX - catchOffsetX
        // or be one less than it.
        int grab = (GameScreen.player.posX - GameScreen.baseX + 4096 >> 12) - (GameScreen.lastTipX - GameScreen.catchOffsetX);
        assertTrue("held where the line caught it (" + grab + " px off)", grab == 0 || grab == -1);
        waitFor("back in normal play", new Cond() {
            public boolean ok() {
                return state() == 9 && GameScreen.phase == 1 && !GameScreen.blocked && !GameScreen.exitPending;
            }
        }, 40);
        ticks(5);
        assertFalse("controls work again", GameScreen.blockActions);
        assertEquals(10000, GameScreen.cash);
    }

    @Test
    public void a7_loseLifeThenContinuePromptRestartsLevel() {
        waitPhase(9, 1, 5);
        int lives = GameScreen.livesLeft;
        dieOnce();
        assertEquals("one life lost", lives - 1, GameScreen.livesLeft);
        assertEquals("play goes on", 9, state());
        waitFor("respawned", new Cond() {
            public boolean ok() {
                return GameScreen.player.state != 9 && GameScreen.player.health > 0;
            }
        }, 5);
        // With livesLeft already 0 the next death has no life to spend, which brings up the
        // continue question on page 52.
        GameScreen.livesLeft = 0;  // the last life
        dieOnce();
        waitPhase(10, 6, 5);
        assertEquals("story continue question", 52, GameScreen.currentPage);
        assertTrue(GameScreen.paused);
        ticks(2);
        press(LSOFT);
        waitPhase(9, 1, 15);
        // Level start in fixed point: with 100 map rows, (96 * 24 - 220) << 12 = 2084 << 12; start
        // minus scroll must stay under 40 << 12, that is 40 px.
        int start = ((GameScreen.mapRows - 4) * 24 - 220) << 12;
        assertTrue("restarts from the level start", start - GameScreen.mapScrollY < (40 << 12));
        assertEquals(1, GameScreen.level);
    }

    @Test
    public void a8_refusedContinueIsGameOver() {
        waitPhase(9, 1, 5);
        GameScreen.livesLeft = 0;
        dieOnce();
        waitPhase(10, 6, 5);
        assertEquals(52, GameScreen.currentPage);
        ticks(2);
        press(RSOFT);
        waitFor("game over banner", new Cond() {
            public boolean ok() {
                return GameScreen.bannerId == 2;
            }
        }, 3);
        assertEquals("refused", 3, GameScreen.endingType);
        waitPage(5, 0, 20);
        // The story must stay open, because continueLevelOne in the next test goes through page 43
        // to resume it.
        assertTrue("the story stays in progress", Util.storyInProgress);
    }

    @Test
    public void a9_quitLevelAsksFirst() {
        continueLevelOne();
        pauseMenu(9);
        moveTo(3);
        press(LSOFT);
        waitPage(9, 45, 5);
        press(RSOFT);
        waitPage(9, 9, 5);
        assertTrue("No keeps the pause list", GameScreen.paused);
        moveTo(3);
        press(LSOFT);
        waitPage(9, 45, 5);
        press(LSOFT);
        waitFor("curtain closes", new Cond() {
            public boolean ok() {
                return GameScreen.curtainActive;
            }
        }, 3);
        waitPage(5, 0, 20);
    }

    @Test
    public void b0_clearLevelShowsStatsAndMoneyAndOpensNext() {
        continueLevelOne();
        pauseMenu(9);
        cheat();
        assertTrue("cheat from the pause menu", GameScreen.debugMode);
        moveTo(0);
        press(LSOFT);
        waitPhase(9, 1, 5);
        // '#' is held down, not tapped, and released only once state 10 is reached.
        down('#');
        waitState(10, 15);
        up('#');
        assertTrue("level cleared", GameScreen.levelCleared);
        waitState(7, 20);
        // Negative phases mark the result screens: -2 the stats and -4 the money, each with five
        // rows.
        waitPhase(7, -2, 5);
        assertEquals("five stats rows", 5, GameScreen.visibleLines);
        int money = GameScreen.cash;
        press(LSOFT);
        waitPhase(7, -4, 5);
        assertEquals("five money rows", 5, GameScreen.visibleLines);
        assertTrue("money never drops", GameScreen.cash >= money);
        assertEquals(GameScreen.savedCash, GameScreen.cash);
        press(LSOFT);
        waitPhase(6, 1, 20);
        assertEquals("level 1 cleared", 2, Util.levelStates[1]);
        assertEquals("level 2 opened", 1, Util.levelStates[2]);
        assertEquals(1, Util.levelOrder[1]);
        assertEquals("cursor on the next level", 2, GameScreen.cursorIndex);
        // clear resets these fields, so the values read after reload can only come from the saved
        // record store.
        Util.clear();
        Util.loaded = false;
        Util.reload();
        assertEquals("the route is saved", 2, Util.levelStates[1]);
        assertEquals(1, Util.levelStates[2]);
    }

    @Test
    public void b1_preLevelMenuAndShop() {
        waitPhase(6, 1, 5);
        ticks(2);
        // 3000 is below the price behind row 1, so page 30 (not enough money) comes first.
        GameScreen.cash = GameScreen.savedCash = 3000;
        press(SELECT);
        waitPage(17, 42, 5);
        assertEquals(106, row(0));
        assertEquals(146, row(1));
        moveTo(1);
        press(LSOFT);
        waitFor("not enough money", new Cond() {
            public boolean ok() {
                return GameScreen.currentPage == 30;
            }
        }, 5);
        ticks(2);
        press(LSOFT);
        waitPage(17, 42, 5);

        GameScreen.cash = GameScreen.savedCash = 12000;
        moveTo(1);
        press(LSOFT);
        waitPhase(8, 1, 5);
        ticks(2);
        assertEquals(12, GameScreen.currentPage);
        assertEquals("first buyable upgrade", 0, GameScreen.selectedUpgrade);
        // RIGHT passes over upgrade 1, which is not open before tier 1 is bought; LEFT returns to
        // 0.
        press(RIGHT);
        assertEquals("next buyable upgrade", 2, GameScreen.selectedUpgrade);
        press(LEFT);
        assertEquals(0, GameScreen.selectedUpgrade);
        press(LSOFT);
        waitPage(8, 29, 5);
        press(LSOFT);
        waitFor("bought", new Cond() {
            public boolean ok() {
                return GameScreen.currentPage == 12;
            }
        }, 5);
        // 12000 - 10000 = 2000; for upgrades the states read 0 for bought and 1 for open, and the
        // cursor follows to the newly opened tier.
        assertEquals("price 10000 paid", 2000, GameScreen.cash);
        assertEquals("tier 1 bought", 0, GameScreen.upgradeStates[0]);
        assertEquals("tier 2 opens", 1, GameScreen.upgradeStates[1]);
        assertEquals("cursor moves on", 1, GameScreen.selectedUpgrade);
        waitFor("counter counts down", new Cond() {
            public boolean ok() {
                // The shown counter lags behind cash and is awaited separately.
                return GameScreen.shownCash == 2000;
            }
        }, 3);
        press(LSOFT);
        waitPage(8, 30, 5);
        press(LSOFT);
        waitFor("back to the shop", new Cond() {
            public boolean ok() {
                return GameScreen.currentPage == 12;
            }
        }, 5);
        ticks(2);
        press(RSOFT);
        waitPage(17, 42, 5);
    }

    @Test
    public void b2_overwriteStoryAsksFirst() {
        waitPage(17, 42, 5);
        // Two backs: pre-level menu to route map (state 6), then route map to page 43.
        press(RSOFT);
        waitPhase(6, 1, 5);
        ticks(2);
        press(RSOFT);
        waitPage(5, 43, 10);
        moveTo(1);
        press(LSOFT);
        waitPage(5, 27, 5);
        // Page 27's first entry holds its question text, 41.
        assertEquals("overwrite question", 41, GameScreen.pageDefs[27][0]);
        press(RSOFT);
        waitPage(5, 43, 5);
        moveTo(1);
        press(LSOFT);
        waitPage(5, 27, 5);
        press(LSOFT);
        waitPhase(6, 1, 10);
        assertTrue(Util.storyInProgress);
        // Yes restarts the story: level 1 open again, level 2 closed, cursor back on level 1.
        assertEquals("progress reset", 1, Util.levelStates[1]);
        assertEquals(0, Util.levelStates[2]);
        assertEquals(1, GameScreen.cursorIndex);
    }
}
