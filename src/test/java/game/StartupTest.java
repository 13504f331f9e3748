/*
 * Runs one booted game through its first-start screens, and each test resumes where the previous
 * one left the game. A test run alone or out of name order therefore waits on a screen that never
 * comes. Checks mix the game's static fields (state, phase, page, softkey labels, Util flags) with
 * screen pixels sampled at fixed points and wall-clock timings taken around the waits.
 */
package game;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * A first start on a fresh phone (empty record store), job by job in the order a player meets
 * them: logos, picker, boot loader, sound prompt (yes), title, the self-playing demo. The tests
 * build on each other (method names fix the order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    @BeforeClass
    public static void start() {
        boot();
    }

    @Test
    public void a1_twoLogosOnWhiteThenPicker() {
        assertEquals("the MIDlet starts on the logos", 0, state());
        waitFor("first logo loaded", new Cond() {
            public boolean ok() {
                return GameScreen.titleImage != null && GameScreen.phase >= 2;
            }
        }, 5);
        // t0 is taken only once the first logo has loaded, so the measured span can fall short of
        // the logo's full time; that is why its lower bound is a looser 1500 ms than the second
        // logo's 1900 ms.
        long t0 = System.currentTimeMillis();
        Object first = GameScreen.titleImage;
        ticks(2);
        assertEquals("white around the logo", 0xFFFFFF, pixel(2, 2));
        assertTrue("a logo in the centre", pixel(88, 110) != 0xFFFFFF);
        waitPhase(0, 3, 5);
        long t1 = System.currentTimeMillis();
        ticks(1);
        assertNotSame("the second logo replaces the first", first, GameScreen.titleImage);
        assertNotNull(GameScreen.titleImage);
        waitState(2, 5);
        long t2 = System.currentTimeMillis();
        assertTrue("first logo about 2 s, was " + (t1 - t0) + " ms", t1 - t0 >= 1500);
        assertTrue("second logo about 2 s, was " + (t2 - t1) + " ms", t2 - t1 >= 1900 && t2 - t1 < 3000);
        assertFalse("no language chosen yet", Util.languageChosen);
    }

    @Test
    public void a2_pickerStepsWrapsAndConfirms() {
        waitPhase(2, 1, 5);
        ticks(1);
        assertEquals("left label is the fixed OK", -2, GameScreen.leftSoftkey);
        assertEquals("no back label on a first start", -1, GameScreen.rightSoftkey);
        int n = Util.languageFiles.length;
        int start = Util.languageIndex;
        press(RIGHT);
        // Wrap-around example with three languages starting at index 2: one RIGHT gives 0, three
        // in all return to 2, and LEFT then gives (2 + 3 - 1) % 3 = 1.
        assertEquals((start + 1) % n, Util.languageIndex);
        for (int i = 1; i < n; i++) press(RIGHT);
        assertEquals("right wraps around", start, Util.languageIndex);
        press(LEFT);
        assertEquals("left wraps around", (start + n - 1) % n, Util.languageIndex);
        press(LSOFT);
        waitState(1, 3);
        assertTrue("the choice is kept", Util.languageChosen);
        assertEquals("boot loader", 0, GameScreen.loaderKind);
    }

    @Test
    public void a3_bootLoaderFillsBarThenSoundPrompt() {
        waitFor("loader running", new Cond() {
            public boolean ok() {
                // Waiting past 30 gives the bar enough fill for the pixel sampled near its left
                // end to be off black.
                return Util.loadProgress > 30;
            }
        }, 5);
        assertEquals("black loading screen", 0x000000, pixel(2, 2));
        assertTrue("the bar is filled from the left", pixel(8, 203) != 0x000000);
        int seen = Util.loadProgress;
        ticks(3);
        assertTrue("the counter climbs", state() != 1 || Util.loadProgress > seen);
        waitPhase(3, 1, 10);
        assertEquals("sound prompt page", 31, GameScreen.currentPage);
        assertTrue("texts are loaded", Util.texts[35].length() > 0 && Util.texts[126].length() > 0);
        assertEquals("Yes/No labels", 218, GameScreen.leftSoftkey);
        assertEquals(118, GameScreen.rightSoftkey);
    }

    @Test
    public void a4_soundPromptYesTurnsMusicOn() {
        ticks(2);
        // Cleared first so the check after Yes proves the press turned music on, not a value left
        // from earlier.
        Util.soundEnabled = false;
        press(LSOFT);
        waitState(4, 3);
        assertTrue("music switched on", Util.soundEnabled);
        assertEquals("menu music started", 0, Util.currentSound);
    }

    @Test
    public void a5_titleFirstKeyStartsDemo() {
        ticks(3);
        int art = pixel(2, 2);
        // Neither white (the logo screens) nor black (the loader), and equal at two far corners,
        // which the test takes as full-screen art.
        assertTrue("the title art fills the screen", art != 0xFFFFFF && art != 0 && art == pixel(170, 10));
        assertFalse(Util.tutorialDone);
        press(SELECT);
        waitState(1, 3);
        assertTrue("the demo is shown once", Util.tutorialDone);
        assertEquals("demo mode", 4, GameScreen.gameMode);
        assertEquals(0, GameScreen.level);
        assertEquals("level loader", 1, GameScreen.loaderKind);
        ticks(2);
        // Equality, not a prefix match: the demo's loading text carries nothing beyond text 34,
        // unlike the story loader, whose text is made of tips.
        assertEquals("demo loading shows text 34, no tips", Util.texts[34], GameScreen.loadingText);
    }

    @Test
    public void a6_demoFliesItselfAndQuitsToMenu() {
        waitLoaded(20);
        press(SELECT);
        waitPlay(3);
        assertTrue("player keys are blocked in the demo", GameScreen.blockActions);
        int x0 = GameScreen.player.posX, y0 = GameScreen.player.posY, moves = 0;
        for (int i = 0; i < 80; i++) {
            ticks(1);
            // Counts ticks on which the plane is away from its starting point, not ticks on which
            // it moved, so one early drift that holds counts on every later tick.
            if (GameScreen.player.posX != x0 || GameScreen.player.posY != y0) moves++;
        }
        assertTrue("the plane moves on its own", moves > 20);

        // In the demo the right soft key is ignored; the left soft key is what opens the quit
        // question.
        press(RSOFT);
        ticks(3);
        assertFalse("back does nothing in the demo", GameScreen.paused);

        press(LSOFT);
        waitPhase(9, 2, 3);
        assertEquals("quit-demo question", 50, GameScreen.currentPage);
        assertTrue(GameScreen.paused);
        waitPage(9, 50, 3);
        press(RSOFT);
        waitPhase(9, 1, 3);
        assertFalse("No resumes the demo", GameScreen.paused);

        ticks(3);
        press(LSOFT);
        waitPage(9, 50, 3);
        // The second left soft on page 50 answers Yes and leaves the demo for state 5, page 0.
        press(LSOFT);
        waitPage(5, 0, 20);
    }
}
