package game;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * The lessons (Play -> Lessons): each map shows its lesson text (page 11, the text id in
 * GameScreen.pageTextId), refuses its check with text 187 while the move is not made and flies the
 * section again from the text, then passes once the player makes the move and ends on the
 * lesson list. Each test starts and ends on the main menu.
 */
public class LessonTest {

    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    @Before
    public void onMainMenu() {
        waitPage(5, 0, 20);
        // Reset before every test, since the missile test switches to lock-on and JUnit runs these
        // in an unspecified order.
        Util.directMissiles = true;  // missile mode "Direct", the default
    }

    /** Main menu -> Play -> Lessons -> lesson c; the first text shows on the first frame. */
    static void lesson(int c) {
        // Row 1 of mode page 1 is Lessons.
        play(1, 1);
        waitPage(12, 32, 10);
        moveTo(c);
        press(LSOFT);
        waitLoaded(20);
        press(LSOFT);
    }

    /** Waits for the next page-11 text, checks its id and closes it. */
    static void text(int id) {
        // The 60 s limit covers the flight to the next check.
        waitFor("text " + id, new Cond() {
            public boolean ok() {
                return state() == 9 && GameScreen.phase == 4 && GameScreen.currentPage == 11;
            }
        }, 60);
        assertEquals("text on page 11", id, GameScreen.pageTextId);
        // Two frames pass before the text is closed.
        ticks(2);
        press(LSOFT);
        waitPhase(9, 1, 5);
    }

    /** The lesson text, its refusal when nothing is done, and the section again. */
    static void refusedThenRepeated(int c, int id) {
        lesson(c);
        text(id);
        // Text 187 is the refusal shown when the move has not been made.
        text(187);
        text(id);
    }

    static void ended() {
        waitPage(12, 32, 60);
        press(RSOFT);
        waitPage(5, 1, 10);
        press(RSOFT);
    }

    /** Waits until an actor of the type is on screen, at least y px down. */
    static void seen(final int type, final int y) {
        waitFor("actor type " + type, new Cond() {
            public boolean ok() {
                // Scans actor slots 1 to 21. posY is shifted right by 12 to compare in pixels.
                for (int i = 1; i < 22; i++) {
                    Actor a = Actor.actors[i];
                    if (a.inUse && a.onScreen && a.type == type && a.posY >> 12 >= y) return true;
                }
                return false;
            }
        }, 30);
    }

    static void doubleTap(int key) {
        press(key);
        press(key);
    }

    @Test
    public void flyingChecksSteerRollAndLoop() {
        refusedThenRepeated(0, 190);
        // Each direction is held for three ticks.
        hold(UP, 3);
        hold(DOWN, 3);
        hold(LEFT, 3);
        hold(RIGHT, 3);
        text(196);
        doubleTap(LEFT);
        text(197);
        text(198);
        doubleTap(DOWN);
        text(199);
        text(195);
        ended();
    }

    @Test
    public void missilesCheckDirectThenLockedShot() {
        refusedThenRepeated(1, 200);
        // 60 ticks pass before each shot.
        ticks(60);
        press('*');
        text(201);
        // Set directly instead of going through the options page.
        Util.directMissiles = false;  // missile mode "Lock-on", as page 35 sets it
        ticks(60);
        press('*');
        press('7');
        text(203);
        text(202);
        ended();
    }

    @Test
    public void bombsCheckABlastOnAGroundTarget() {
        refusedThenRepeated(2, 205);
        seen(19, 60);
        hold('9', 3);
        text(207);
        ended();
    }

    @Test
    public void blastChecksTheBoostShotOnItsTarget() {
        refusedThenRepeated(4, 211);
        waitFor("the boost round opens", new Cond() {
            public boolean ok() {
                return GameScreen.finisherWindow;
            }
        }, 30);
        press('8');
        ended();
    }

    /** '#' right after the text, as it says: on the first pass, then on the pass after a refusal. */
    @Test
    public void escortsCheckAShotChasingThem() {
        lesson(3);
        text(209);
        press('#');
        ended();
        // The second run goes through a refusal first and then expects the same key to pass.
        refusedThenRepeated(3, 209);
        press('#');
        ended();
    }
}
