package game;

import org.junit.BeforeClass;
import org.junit.Test;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * Kind 35's level-6 script (event 173 on l6): it parks and stops the camera, fires at the player
 * until health is below 20, then asks for '8'; the boost shot opens the door, and the boss climbs
 * off the top, where it clears bossReady (the camera moves again), sets bossScriptStep 5 and cuts
 * the steering speed to two thirds.
 */
public class BossScriptTest {

    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    @Test
    public void boostShotSendsTheLevelSixBossOffTheTop() {
        newStoryBackToModePage();
        // Levels 1-5 cleared and level 6 open puts the route cursor on 6.
        for (int i = 1; i < 6; i++) {
            Util.levelStates[i] = 2;
        }
        Util.levelStates[6] = 1;
        press(RSOFT);
        play(43, 0);
        waitPhase(6, 1, 10);
        assertEquals(6, GameScreen.cursorIndex);
        ticks(2);
        press(SELECT);
        waitPage(17, 42, 5);
        press(LSOFT);
        waitLoaded(20);
        assertMapLoaded("l6");
        press(LSOFT);
        waitPlay(5);
        waitFor("PRESS 8 NOW! after the boss's missiles", new Cond() {
            public boolean ok() {
                // Message pages that pause play are dismissed so the fight keeps running.
                if (GameScreen.paused && GameScreen.currentPage == 11) press(LSOFT);
                return GameScreen.finisherWindow && GameScreen.bossScriptStep == 3;
            }
        }, 90);
        assertTrue(GameScreen.bossReady);
        assertEquals("banner 125", 6, GameScreen.bannerId);
        // Scroll and speed are taken before '8' so the climb can be compared against them.
        int y = GameScreen.mapScrollY;
        int speed = GameScreen.steerSpeed;
        press('8');
        waitFor("the boss gone", new Cond() {
            public boolean ok() {
                return GameScreen.bossScriptStep == 5;
            }
        }, 10);
        assertTrue(GameScreen.doorOpen);
        assertFalse(GameScreen.bossReady);
        // The camera stays parked while bossReady holds during the climb.
        assertEquals("the camera waited", y, GameScreen.mapScrollY);
        // Integer division, so a speed of 9 becomes 6.
        assertEquals(speed * 2 / 3, GameScreen.steerSpeed);
        ticks(3);
        // The scroll value falls as the camera climbs toward row 0.
        assertTrue("the camera moves again", GameScreen.mapScrollY < y);
    }
}
