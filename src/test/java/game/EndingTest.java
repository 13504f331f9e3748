package game;

import org.junit.BeforeClass;
import org.junit.Test;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * The story's last level and its ending (state 18). The route is set up as the game leaves it
 * after clearing levels 1-7 (levels 1-7 state 2, level 8 open, level 4's marks {2, 1}); level 8
 * is then played (a bomb dropped) and cleared with the debug cheat ('#' held with debug mode on).
 */
public class EndingTest {

    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    @Test
    public void lastLevelMessageStatsThenEndingBackToMenu() {
        newStoryBackToModePage();
        assertTrue(Util.storyInProgress);
        // Levels 1-7 are cleared with flags 1 and played in their own order, so level 8 is the
        // only open one.
        for (int i = 1; i < 8; i++) {
            Util.levelStates[i] = 2;
            Util.levelFlags[i] = 1;
            Util.levelOrder[i] = (byte) i;
        }
        Util.levelStates[8] = 1;
        // modeUnlocks[1] starts at 1 so its rise to 2 at the end is observable.
        GameScreen.modeUnlocks[0] = 2;
        GameScreen.modeUnlocks[1] = 1;
        press(RSOFT);
        play(51, 0);
        waitPhase(6, 1, 10);
        assertEquals("the route map offers level 8", 8, GameScreen.cursorIndex);
        ticks(2);
        press(SELECT);
        waitPage(17, 42, 5);
        press(LSOFT);
        waitLoaded(20);
        assertMapLoaded("l8");
        press(LSOFT);
        waitPlay(5);

        // a bomb: hold '9' to aim (crosshair), release to drop one (not on levels 1 and 4)
        ticks(10);
        // The count is read after the level settles, so the drop is the only change.
        int bombs = GameScreen.bombs;
        down('9');
        waitFor("crosshair while held", new Cond() {
            public boolean ok() {
                return GameScreen.bombArmed;
            }
        }, 2);
        up('9');
        ticks(2);
        assertFalse(GameScreen.bombArmed);
        assertEquals("release drops a bomb", bombs - 1, GameScreen.bombs);

        pauseMenu(9);
        // Debug mode has to be on before '#' clears the level.
        cheat();
        moveTo(0);
        press(LSOFT);
        waitPhase(9, 1, 5);
        down('#');
        waitFor("story message page 11", new Cond() {
            public boolean ok() {
                return GameScreen.currentPage == 11 && GameScreen.phase == 4;
            }
        }, 15);
        up('#');
        // The message slot 212 must carry text 75.
        assertEquals("message text 75", Util.texts[75], Util.texts[212]);
        ticks(3);
        press(LSOFT);
        waitState(7, 25);
        waitPhase(7, -2, 5);
        press(LSOFT);
        waitPhase(7, -4, 5);
        // The score is read before the ending, and the record keeps its absolute value.
        int score = GameScreen.playerScore;
        press(LSOFT);
        waitState(18, 20);
        assertEquals("mode 115 unlocked", 2, GameScreen.modeUnlocks[1]);
        assertEquals("score recorded", Math.abs(score), GameScreen.topScores[0]);
        waitPhase(18, 1, 5);
        // 1. the frames of sprite 70 play at a steady pace: no stall of 20 ticks (1.2 s)
        int step = GameScreen.animStep, still = 0;
        while (state() == 18 && GameScreen.phase == 1) {
            ticks(1);
            // Counts consecutive ticks on the same frame and resets on any change.
            still = GameScreen.animStep == step ? still + 1 : 0;
            step = GameScreen.animStep;
            assertTrue("sprite 70 animation stalled at frame " + step + " for " + still + " ticks", still < 20);
        }
        waitPhase(18, 2, 10);
        waitPhase(18, 4, 40);
        waitPhase(18, 6, 40);
        // The story flag only clears on the key press at phase 6.
        assertTrue("still waiting for a key", Util.storyInProgress);
        press(SELECT);
        waitPage(5, 0, 20);
        assertFalse("the story is over", Util.storyInProgress);
        // After the reload the persisted flag must still read the story as over.
        reloadStore();
        assertFalse("the story stays over after a restart", Util.storyInProgress);
    }
}
