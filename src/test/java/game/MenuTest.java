/*
 * Drives the booted game through the main menu with key presses and checks the game's static
 * fields after each step. The tests share one running game and run in name order, so each depends
 * on the one before leaving page 0 on screen. start() stops at the title, and a_ presses the key
 * that opens the menu. z_ must be last because it ends the MIDlet. Every wait polls the game's own
 * frame counter, so a failure shows up as a timeout naming the state and page reached.
 */
package game;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * The main menu and the pages it opens, on a later start (demo already seen, sound answered No).
 * Each test starts and ends on the main menu, except the last, which quits the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Runs once for the class and stops on the title (state 4) without pressing a key, which
     * leaves the sound answer and the menu opening for test a_.
     */
    @BeforeClass
    public static void start() {
        toTitle(false);
    }

    /** Opens main-menu row step (the wheel highlights item step+1) and waits for page p. */
    static void openFromMenu(int step, int p) {
        // The first wait means this works only from page 0; moveTo presses DOWN at most 8 times,
        // so step must be reachable by going down.
        waitPage(5, 0, 5);
        moveTo(step);
        press(LSOFT);
        waitPage(5, p, 5);
    }

    @Test
    public void a_soundNoThenTitleOpensMainMenu() {
        // toTitle(false) answered the sound prompt with RSOFT, the No key.
        assertFalse("No on the sound prompt turns sound off", Util.soundEnabled);
        // Setting this before the key makes the title open page 0 directly instead of the demo, so
        // the state stays 5.
        Util.tutorialDone = true;
        press(SELECT);
        waitPage(5, 0, 5);
        assertEquals("no demo on a later start", 5, state());
    }

    @Test
    public void b_mainMenuWheelTurnsAndConfirms() {
        waitPage(5, 0, 5);
        assertEquals(0, GameScreen.menuStep);
        // Index 4 + 1 is the second item of page 0's table, the row the wheel highlights at step
        // 0.
        assertEquals("middle row is Play", 52, GameScreen.pageDefs[0][4 + 1]);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameScreen.menuStep);
        // After two DOWNs, menuStep is 2, so the highlighted item is (2 + 1) % 5 = 3; the % 5
        // wraps the five-item wheel, so step 4 would show item 0.
        assertEquals("middle row after two downs", 81, row((GameScreen.menuStep + 1) % 5));
        press(UP);
        assertEquals(1, GameScreen.menuStep);
        // UP then DOWN puts the cursor back on step 2, the row that opens page 2.
        press(DOWN);
        press(LSOFT);
        waitPage(5, 2, 5);
        press(RSOFT);
        waitPage(5, 0, 5);
    }

    @Test
    public void c_page2BrowsesFiveEntriesAndGoesBack() {
        openFromMenu(2, 2);
        assertEquals(0, GameScreen.handbookEntry);
        assertEquals(Util.handbookText((byte) 0, (byte) 1), Util.texts[80]);
        // Five RIGHTs from entry 0 give 1, 2, 3, 4 and then 5 % 5 = 0, and texts[80] must be
        // rebuilt for each new entry.
        for (int i = 1; i <= 5; i++) {
            press(RIGHT);
            assertEquals(i % 5, GameScreen.handbookEntry);
            assertEquals("body text follows the entry", Util.handbookText(GameScreen.handbookEntry, (byte) 1), Util.texts[80]);
        }
        // From entry 0, LEFT wraps back to entry 4.
        press(LEFT);
        assertEquals("left wraps to the last entry", 4, GameScreen.handbookEntry);
        press(RSOFT);
        waitPage(5, 0, 5);
    }

    @Test
    public void d_optionTogglesAreSaved() {
        // Step 1 opens the options page 34; its first row, text 216, opens page 4.
        openFromMenu(1, 34);
        assertEquals(216, row(0));
        press(LSOFT);
        waitPage(5, 4, 5);
        boolean vib = Util.vibrationEnabled;
        press(RIGHT);
        assertEquals("vibration flips", !vib, Util.vibrationEnabled);
        press(RSOFT);
        waitPage(5, 34, 5);
        press(DOWN);
        press(LSOFT);
        waitPage(5, 35, 5);
        boolean direct = Util.directMissiles;
        press(LEFT);
        assertEquals("missile option flips", !direct, Util.directMissiles);

        // read the settings record back as the game does at start
        Util.vibrationEnabled = vib;
        Util.directMissiles = direct;
        Util.setup();
        assertEquals("vibration saved", !vib, Util.vibrationEnabled);
        assertEquals("missile option saved", !direct, Util.directMissiles);

        press(RSOFT);
        waitPage(5, 34, 5);
        press(RSOFT);
        waitPage(5, 0, 5);
    }

    @Test
    public void e_recordsSlideInAndTextPageScrolls() {
        openFromMenu(1, 34);
        moveTo(2);
        assertEquals(82, row(2));
        press(LSOFT);
        // This waits only for the page id and not for the slide-in to end, so scrollY is still
        // checked while the table is below its resting place.
        waitFor("records page", new Cond() {
            public boolean ok() {
                return GameScreen.currentPage == 37;
            }
        }, 5);
        assertEquals("five record rows", 5, GameScreen.lineCount);
        assertTrue("the table starts below", GameScreen.scrollY > 0);
        waitFor("table slid in", new Cond() {
            public boolean ok() {
                return GameScreen.scrollY <= 0;
            }
        }, 3);
        press(RSOFT);
        waitPage(5, 34, 5);

        moveTo(3);
        press(LSOFT);
        waitPage(5, 38, 5);
        ticks(2);
        // scrollY is sampled after two ticks; any later change with no key pressed shows that the
        // text scrolls by itself.
        final int start = GameScreen.scrollY;
        waitFor("text 26 scrolls by itself", new Cond() {
            public boolean ok() {
                return GameScreen.scrollY != start;
            }
        }, 3);
        press(RSOFT);
        waitPage(5, 34, 5);
        press(RSOFT);
        waitPage(5, 0, 5);
    }

    @Test
    public void f_cheatSequencesToggleDebugMarkAndFlag() {
        waitPage(5, 0, 5);
        assertFalse(GameScreen.debugMode);
        cheat();
        assertTrue("* 0 3 9 turns debug mode on", GameScreen.debugMode);
        ticks(2);
        // Scans the top-left 14 x 18 pixels of the last painted frame for pure red; the two ticks
        // above let the mark get painted first.
        boolean red = false;
        for (int x = 0; x < 14 && !red; x++) {
            for (int y = 0; y < 18 && !red; y++) {
                red = pixel(x, y) == 0xFF0000;
            }
        }
        assertTrue("a red E at the top left", red);
        cheat();
        assertFalse("the same sequence turns it off", GameScreen.debugMode);
        // The flag's old value is read first so the check holds whether it starts set or not.
        boolean flag = GameScreen.forceLevelClear;
        press('*');
        press('1');
        press('7');
        press('0');
        assertEquals("* 1 7 0 toggles the other flag", !flag, GameScreen.forceLevelClear);
        assertFalse(GameScreen.debugMode);
    }

    @Test
    public void g_pickerFromOptionsBackKeepsChoiceConfirmReloads() {
        openFromMenu(1, 34);
        moveTo(5);
        assertEquals(86, row(5));
        int lang = Util.languageIndex;
        press(LSOFT);
        waitPhase(2, 1, 5);
        ticks(1);
        // The picker opened from options shows text 8 on the right softkey.
        assertEquals("back label when opened from options", 8, GameScreen.rightSoftkey);
        press(RIGHT);
        assertTrue(Util.languageIndex != lang);
        press(RSOFT);
        waitPage(5, 34, 5);
        assertEquals("back restores the old choice", lang, Util.languageIndex);

        moveTo(5);
        press(LSOFT);
        waitPhase(2, 1, 5);
        press(RIGHT);
        int chosen = Util.languageIndex;
        // Blanking text 121 means a non-empty text later can only come from reloading the text
        // table.
        Util.texts[121] = "";
        press(LSOFT);
        // Confirming a different language goes through the loader (state 1, loader kind 3) and
        // then comes back to options page 34.
        waitState(1, 3);
        assertEquals("text loader", 3, GameScreen.loaderKind);
        waitPage(5, 34, 10);
        assertEquals(chosen, Util.languageIndex);
        assertTrue("texts reloaded", Util.texts[121].length() > 0);
        press(RSOFT);
        waitPage(5, 0, 5);
    }

    @Test
    public void z_exitPageNoStaysYesQuits() {
        openFromMenu(4, 28);
        // Entry 0 of a page table holds its heading text, and the rows start at index 4.
        assertEquals("exit question", 130, GameScreen.pageDefs[28][0]);
        press(RSOFT);
        waitPage(5, 0, 5);
        moveTo(4);
        press(LSOFT);
        waitPage(5, 28, 5);
        // Raw down/up with real sleeps replaces press(), because ticks() would time out once the
        // game loop stops; two frame counts taken 600 ms apart must match.
        down(LSOFT);
        sleep(300);
        up(LSOFT);
        sleep(600);
        int frame = Background.frameCount;
        sleep(600);
        assertEquals("the game loop has stopped", frame, Background.frameCount);
        assertTrue("the MIDlet is gone", org.microemu.MIDletBridge.getCurrentMIDlet() != GameScreen.getMidlet());
    }
}
