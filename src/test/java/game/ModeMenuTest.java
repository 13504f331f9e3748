/*
 * Opens Play from the main menu under set story and unlock marks, then checks which mode page,
 * notice pages, level choice and lesson flights follow. marks() writes the static flags before
 * each route. notice() together with reloadStore() shows how a mode's mark moves forward on its
 * first intro and is read back from storage. The tests share one booted game in name order, and
 * each comes back to page 0, which onMainMenu waits for.
 */
package game;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * Main-menu Play: which mode page opens, the mode notices, and the lessons. Each test starts and
 * ends on the main menu and sets the story/unlock marks itself, the way the game sets them (a
 * story in progress = Util.storyInProgress, story level 4 cleared = modeUnlocks {2, 1}, story finished =
 * modeUnlocks[1] 2). The lesson game over runs last, since it leaves the main menu behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModeMenuTest {

    /**
     * Boots once and stops on main-menu page 0 with the demo skipped.
     */
    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    @Before
    public void onMainMenu() {
        // If a test fails partway, the game may stay on another page, and the following tests then
        // time out here.
        waitPage(5, 0, 20);
    }

    /**
     * The marks go straight into game statics, and the next Play press reads them when it chooses
     * the mode page.
     */
    static void marks(boolean story, int m0, int m1) {
        Util.storyInProgress = story;
        GameScreen.modeUnlocks[0] = (byte) m0;
        GameScreen.modeUnlocks[1] = (byte) m1;
    }

    /** Main menu -> Play (wheel step 0). */
    static void openPlay(int page) {
        moveTo(0);
        press(LSOFT);
        waitPage(5, page, 5);
    }

    static void assertRows(int[] texts) {
        // The row count is the table length minus its 4 header entries, and each row's text must
        // already be loaded and non-empty.
        assertEquals("row count", texts.length, GameScreen.pageDefs[GameScreen.currentPage].length - 4);
        for (int i = 0; i < texts.length; i++) {
            assertEquals("row " + i, texts[i], row(i));
            assertTrue("row text loaded", Util.texts[row(i)].length() > 0);
        }
    }

    @Test
    public void modePageFollowsStoryAndUnlocks() {
        // Four combinations: nothing gives page 1; a story gives page 43 with row 22 added;
        // unlocks {2, 1} give page 44 with 111 and 115; both together give page 51.
        marks(false, 0, 0);
        openPlay(1);
        assertRows(new int[] {110, 189});
        press(RSOFT);
        waitPage(5, 0, 5);

        marks(true, 0, 0);
        openPlay(43);
        assertRows(new int[] {22, 110, 189});
        press(RSOFT);
        waitPage(5, 0, 5);

        marks(false, 2, 1);
        openPlay(44);
        assertRows(new int[] {110, 111, 115, 189});
        press(RSOFT);
        waitPage(5, 0, 5);

        marks(true, 2, 1);
        openPlay(51);
        assertRows(new int[] {22, 110, 111, 115, 189});
        press(RSOFT);
        waitPage(5, 0, 5);
    }

    /** On page 44: picks row step, expects notice page, confirms it and expects a level choice. */
    static void notice(int step, int page, int mode) {
        // This waits for any page other than 44 rather than the expected one, so a wrong page
        // fails at the assertEquals with its id instead of timing out.
        moveTo(step);
        press(LSOFT);
        waitFor("notice page " + page, new Cond() {
            public boolean ok() {
                return GameScreen.currentPage != 44;
            }
        }, 5);
        assertEquals(page, GameScreen.currentPage);
        ticks(2);
        press(LSOFT);
        // Page 53 is the refusal for a mode that is still locked; confirming it goes back to page
        // 44 with no level choice.
        if (page == 53) {
            waitPage(5, 44, 5);
            return;
        }
        waitPhase(6, 1, 5);
        assertEquals("mode", mode, GameScreen.gameMode);
        assertEquals("cursor on level 1", 1, GameScreen.cursorIndex);
        ticks(2);
        press(RSOFT);
        waitPage(5, 44, 5);
    }

    @Test
    public void modeNoticesShowOnceThenLevelChoice() {
        marks(false, 2, 1);
        openPlay(44);
        // Mode 111 at mark 2 shows its first intro (page 55), which raises the mark to 3; the next
        // visit shows page 57. Mode 115 does the same once modeUnlocks[1] is 2 (pages 56, then
        // 58).
        notice(2, 53, 1);
        assertEquals("mode 115 stays locked", 1, GameScreen.modeUnlocks[1]);
        notice(1, 55, 0);
        // reloadStore() clears memory and rereads the record, so the 3 must have been saved and
        // not only set.
        reloadStore();
        assertEquals("first intro of 111 seen, after a restart", 3, GameScreen.modeUnlocks[0]);
        notice(1, 57, 0);
        GameScreen.modeUnlocks[1] = 2;
        notice(2, 56, 1);
        reloadStore();
        assertEquals("first intro of 115 seen, after a restart", 3, GameScreen.modeUnlocks[1]);
        notice(2, 58, 1);
        press(RSOFT);
        waitPage(5, 0, 5);
    }

    @Test
    public void lessonListRunsMapL9xAndQuitsBack() {
        marks(false, 0, 0);
        openPlay(1);
        moveTo(1);
        press(LSOFT);
        waitPage(12, 32, 10);
        assertEquals("lessons", 3, GameScreen.gameMode);
        assertRows(new int[] {24, 142, 103, 47, 129});
        press(DOWN);
        press(LSOFT);
        waitLoaded(20);
        assertEquals("second lesson", 1, GameScreen.lessonIndex);
        assertTrue("lesson flag", GameScreen.lessonMode);
        assertEquals(0, GameScreen.level);
        // The second lesson row loads map l93 at level 0; assertMapLoaded checks its size, tiles
        // and events against what the loader read.
        assertMapLoaded("l93");
        press(SELECT);
        waitPlay(5);
        waitPage(9, 11, 5);  // the lesson's text pauses the flight
        press(LSOFT);
        waitPhase(9, 1, 5);
        int score = GameScreen.playerScore;
        ticks(40);
        assertEquals("lessons do not score", score, GameScreen.playerScore);
        pauseMenu(46);
        assertEquals("lesson pause: resume / options", 2, GameScreen.pageDefs[46].length - 4);
        moveTo(0);
        press(LSOFT);
        waitPhase(9, 1, 5);
        // After a few ticks of flight, LSOFT opens page 33 with the game paused, and LSOFT there
        // goes back to the lesson list.
        ticks(3);
        press(LSOFT);
        waitPage(9, 33, 5);
        assertTrue(GameScreen.paused);
        press(LSOFT);
        waitPage(12, 32, 20);
        press(RSOFT);
        waitPage(5, 1, 10);
        press(RSOFT);
    }

    @Test
    public void levelChoiceStepsReplayableLevelsThenPlays() {
        marks(false, 3, 1);
        // Only levels 1 and 3 are marked cleared; mark 3 on modeUnlocks[0] means the intro was
        // already seen, so page 57 follows at once, and the best score 4321 must show in level 3's
        // text.
        for (int i = 1; i <= 8; i++) Util.levelFlags[i] = (byte) (i == 1 || i == 3 ? 1 : 0);
        GameScreen.bestScores[0][3][0] = 4321;
        openPlay(44);
        moveTo(1);
        press(LSOFT);
        waitFor("mode 111 notice", new Cond() {
            public boolean ok() {
                return GameScreen.currentPage == 57;
            }
        }, 5);
        ticks(2);
        press(LSOFT);
        waitPhase(6, 1, 5);
        ticks(2);
        assertEquals(1, GameScreen.cursorIndex);
        // RIGHT from level 1 skips uncleared level 2 to 3; the next RIGHT finds no cleared level
        // after 3 and wraps to 1.
        press(RIGHT);
        assertEquals("skips levels not cleared in a story", 3, GameScreen.cursorIndex);
        assertTrue("best-score block of level 3", Util.texts[14].indexOf("4321") >= 0);
        press(RIGHT);
        assertEquals("wraps to level 1", 1, GameScreen.cursorIndex);
        press(LEFT);
        assertEquals(3, GameScreen.cursorIndex);
        press(SELECT);
        waitState(1, 3);
        assertEquals("level 3 loads at once", 3, GameScreen.level);
        waitLoaded(20);
        press(LSOFT);
        waitPlay(5);
        // In mode 0, level 3 sets weaponLevel to 3.
        assertEquals("mode 0 flies at the level's weapon level", 3, GameScreen.weaponLevel);
        // Row 2 of pause page 49 (text 100) opens page 45, and confirming that leaves the level
        // for the main menu.
        pauseMenu(49);
        moveTo(2);
        assertEquals(100, row(2));
        press(LSOFT);
        waitPage(9, 45, 5);
        press(LSOFT);
        waitPage(5, 0, 20);
    }

    @Test
    public void z_lessonGameOverReturnsToLessonList() {
        marks(false, 0, 0);
        openPlay(1);
        moveTo(1);
        press(LSOFT);
        waitPage(12, 32, 10);
        press(LSOFT);
        waitLoaded(20);
        press(LSOFT);
        waitPlay(5);
        waitPage(9, 11, 5);
        press(LSOFT);
        waitPhase(9, 1, 5);
        // With no lives left, one death ends play; low health makes dieOnce's energy drain finish
        // quickly.
        GameScreen.livesLeft = 0;
        GameScreen.player.health = 20;  // down before the first check, whose refusal heals
        dieOnce();
        // The game over lands on phase 6 with page 47, and RSOFT there returns to the lesson list
        // rather than the main menu, which is why this test runs last.
        waitPhase(10, 6, 5);
        assertEquals("continue question outside the story", 47, GameScreen.currentPage);
        ticks(2);
        press(RSOFT);
        waitPage(12, 32, 25);
    }
}
