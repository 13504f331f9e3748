package game;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * The rules the jobs rest on: key codes to key bits, the score multiplier, text wrapping, the
 * record-store round trip, texts that fit their pages. The keys are checked first, while the
 * logos ignore them; the other tests run once the game waits on the sound prompt (texts loaded,
 * nothing else running).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    /**
     * CONFIRM = 1 << 29 (left soft) | 1 << 21 ('5') | 256 (fire) = 538968320, the bits asserted
     * below. BACK = 1 << 30, right soft's only bit.
     */
    static final long CONFIRM = 538968320L, BACK = 1073741824L;

    @BeforeClass
    public static void start() {
        boot();
    }

    /** Holds key k for one tick and returns the held bits the game saw. */
    static long bits(int k) {
        down(k);
        ticks(1);
        long b = GameScreen.instance.heldKeys;
        up(k);
        ticks(1);
        // Every bit must clear on release, or a stuck bit would leak into the next bits() call.
        assertEquals("released " + k, 0L, GameScreen.instance.heldKeys);
        return b;
    }

    /**
     * From the picker (state 2, phase 1), left soft confirms the language. The method then waits
     * for state 3, phase 1, the sound prompt. Tests that run later find state 3 already and press
     * nothing.
     */
    static void idleOnPrompt() {
        if (state() < 3) {
            waitPhase(2, 1, 15);
            press(LSOFT);
        }
        waitPhase(3, 1, 15);
    }

    @Test
    public void a_keyCodesBecomeKeyBits() {
        assertEquals("the logos ignore keys", 0, state());
        assertEquals("left soft", 1L << 29, bits(LSOFT));
        assertTrue("left soft confirms", (bits(LSOFT) & CONFIRM) != 0);
        long select = bits(SELECT);
        assertEquals("select = fire | '5'", 256L | (1L << 21), select);
        assertTrue("select confirms", (select & CONFIRM) != 0);
        assertEquals("'5' = select", select, bits('5'));
        assertEquals("right soft is back", BACK, bits(RSOFT));
        assertEquals("up", 2L, bits(UP));
        assertEquals("down", 64L, bits(DOWN));
        assertEquals("left", 4L, bits(LEFT));
        assertEquals("right", 32L, bits(RIGHT));
        assertEquals("'0'", 65536L, bits('0'));
        assertEquals("'1'", 131072L, bits('1'));
        assertEquals("'9'", 33554432L, bits('9'));
        assertEquals("'*'", 1024L, bits('*'));
        assertEquals("'#'", 8L, bits('#'));
        assertEquals("other letters are ignored", 0L, bits('a'));
        // menu aliases: 2/8/4/6 and the arrows meet in the same constants; 1 and 4 stay apart
        assertTrue((bits('2') & GameScreen.MENU_UP_MASK) != 0 && (bits(UP) & GameScreen.MENU_UP_MASK) != 0);
        assertTrue((bits('8') & GameScreen.MENU_DOWN_MASK) != 0);
        assertTrue((bits('6') & GameScreen.MENU_RIGHT_MASK) != 0);
        long one = bits('1');
        assertTrue("'1' steers left", (one & GameScreen.KEY_LEFT_MASK) == one);
        // Bit 4 (the left arrow) is masked out, so this fails only if '1' shares some other bit
        // with MENU_LEFT_MASK.
        assertEquals("'1' is not the menu's left", 0L, one & GameScreen.MENU_LEFT_MASK & ~4L);
        // All the presses above must leave the game on the logos, or later tests start from the
        // wrong job.
        assertEquals("still on the logos", 0, state());
    }

    @Test
    public void b_multiplierThresholds() {
        // Kill counts at and just past each threshold (3, 10, 20, 30, 50). The step takes effect
        // one kill later: 3 gives 1, 4 gives 2, 50 gives 16, 51 gives 32.
        int[] kills = {0, 3, 4, 10, 11, 20, 21, 30, 31, 50, 51, 80};
        int[] mult = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 32, 32};
        for (int i = 0; i < kills.length; i++) {
            assertEquals(kills[i] + " kills", mult[i], GameScreen.getMultiplier(kills[i]));
        }
        // The announcement fires at the threshold count itself, so getMultiplier(3) shows "X2"
        // while still returning 1.
        String[] shown = {"X2", "X4", "X8", "X16", "X32"};
        int[] at = {3, 10, 20, 30, 50};
        for (int i = 0; i < at.length; i++) {
            // Cleared before each call so only that call's announcement is compared.
            GameScreen.messageText = "";
            GameScreen.getMultiplier(at[i]);
            assertEquals("announced at " + at[i], shown[i], GameScreen.messageText);
        }
        GameScreen.messageText = "";
        GameScreen.getMultiplier(4);
        assertEquals("no announcement between thresholds", "", GameScreen.messageText);
        GameScreen.lessonMode = true;
        int lesson = GameScreen.getMultiplier(40);
        // Reset before the assert, so a failure cannot leave lessons switched on for later tests.
        GameScreen.lessonMode = false;
        assertEquals("lessons score nothing", 0, lesson);
    }

    @Test
    public void c_recordStoreRoundTrip() {
        idleOnPrompt();
        // Each value differs from what clear() leaves, so a match after reload proves it came from
        // the store.
        Util.storyInProgress = true;
        Util.levelStates[3] = 2;
        Util.levelFlags[3] = 1;
        Util.levelOrder[1] = 3;
        GameScreen.modeUnlocks[0] = 2;
        GameScreen.cash = 12345;
        GameScreen.upgradeStates[0] = 0;
        GameScreen.bestScores[0][3][0] = 777;
        GameScreen.topScores[0] = 999;
        Util.vibrationEnabled = false;
        Util.saveAll();

        // Wipes the in-memory copies, so everything asserted after reload() was read back.
        Util.clear();
        assertFalse(Util.storyInProgress);
        assertEquals(0, Util.levelStates[3]);
        assertEquals(0, GameScreen.cash);
        assertEquals(0, GameScreen.modeUnlocks[0]);
        Util.loaded = false;
        Util.reload();
        assertTrue("story flag", Util.storyInProgress);
        assertEquals("route map", 2, Util.levelStates[3]);
        assertEquals("replay flags", 1, Util.levelFlags[3]);
        assertEquals("clear order", 3, Util.levelOrder[1]);
        assertEquals("mode unlock", 2, GameScreen.modeUnlocks[0]);
        assertEquals("money", 12345, GameScreen.cash);
        assertEquals("upgrades", 0, GameScreen.upgradeStates[0]);

        // These three are restored by setup(), not reload(). They are changed first so setup() has
        // to bring back the saved values.
        GameScreen.bestScores[0][3][0] = 0;
        GameScreen.topScores[0] = 0;
        Util.vibrationEnabled = true;
        Util.setup();
        assertEquals("best scores", 777, GameScreen.bestScores[0][3][0]);
        assertEquals("records", 999, GameScreen.topScores[0]);
        assertFalse("settings", Util.vibrationEnabled);
    }

    @Test
    public void d_wrapTextFitsKeepsBreaksAndIsIdempotent() {
        idleOnPrompt();
        String[] samples = {Util.texts[73], Util.texts[26], Util.texts[91] + "||" + Util.texts[92],
            "one|two words here that go on and on past the edge|Supercalifragilisticexpialidocious"};
        int[] widths = {166, 100, 60};
        for (int s = 0; s < samples.length; s++) {
            for (int w = 0; w < widths.length; w++) {
                String in = samples[s];
                String out = Util.wrapText(in, widths[w]);
                // The limit -1 keeps trailing empty lines. Both '|' and '\n' count as line breaks.
                String[] lines = out.split("[|\n]", -1);
                for (int i = 0; i < lines.length; i++) {
                    assertTrue("line '" + lines[i] + "' fits " + widths[w],
                            Background.textWidth(lines[i]) <= widths[w] || lines[i].length() <= 1);
                }
                assertEquals("wrapping twice changes nothing", out, Util.wrapText(out, widths[w]));
                // Wrapping may only add breaks, never remove one.
                assertTrue("existing breaks kept", count(out, '|') >= count(in, '|'));
                assertEquals("no letters lost", strip(in), strip(out));
            }
        }
        assertEquals("short lines untouched", "a|b", Util.wrapText("a|b", 166));
    }

    /**
     * Pages size a text from its count of '|' (countLines): every line of every text a page shows
     * lands in its box, or in the page's scroll range. Coordinates are relative to the box.
     */
    @Test
    public void e_everyTextFitsItsBoxOrItsScroll() throws Exception {
        idleOnPrompt();
        // setPage is private and takes a short, so it is called by reflection with a boxed Short.
        Method setPage = GameScreen.class.getDeclaredMethod("setPage", short.class);
        setPage.setAccessible(true);
        // text pages 55-58 and page 11 (slot 212, every message the game puts there) show rows
        // 0..visibleLines; these texts need no paging
        int[] messages = {74, 75, 76, 77, 62, 63, 64, 65, 66, 67, 69, 70, 71, 72, 187, 188, 190,
            195, 196, 197, 198, 199, 200, 201, 202, 203, 205, 207, 209, 210, 211};
        for (int i = 0; i < messages.length; i++) {
            // Page 11 shows whatever is in slot 212, so each message is copied there before the
            // page is set.
            Util.texts[212] = Util.texts[messages[i]];
            // The first four messages go to pages 55 to 58 in order (i = 2 gives page 57). The
            // rest go to page 11.
            setPage.invoke(null, Short.valueOf((short) (i < 4 ? 55 + i : 11)));
            // Rows 0..visibleLines are visibleLines + 1 lines.
            assertTrue("text " + messages[i], lines(Util.texts[messages[i]]) <= GameScreen.visibleLines + 1);
        }
        // pages 5 and 38 scrolled to maxScroll: text top boardContentHeight - maxScroll - 2, clip bottom
        // boardContentHeight - 7; page 2 (each handbook entry): top boardContentHeight - maxScroll - 18, clip
        // bottom boardContentHeight - 15
        for (int p = 5; p <= 38; p += 33) {
            setPage.invoke(null, Short.valueOf((short) p));
            // Lines are 10 px apart, so the last line's bottom, top + 10 * lines, must not pass
            // the clip bottom at -7.
            assertTrue("page " + p, -GameScreen.maxScroll - 2 + 10 * lines(Util.texts[GameScreen.pageDefs[p][4]]) <= -7);
        }
        for (byte h = 0; h < 5; h++) {
            GameScreen.handbookEntry = h;
            setPage.invoke(null, Short.valueOf((short) 2));
            assertTrue("handbook " + h, -GameScreen.maxScroll - 18 + 10 * lines(Util.texts[80]) <= -15);
        }
        // route panel: maxScroll = 10 * separators - 5, the drift stops at maxScroll - 7 with the
        // text top at 65 - that, and the clip ends at 65; the 58 px clip shows five lines, so a
        // sixth would drift the title out of sight
        for (int c = 1; c <= 8; c++) {
            String s = Util.texts[53 + c];
            // 10 * lines <= 10 * separators - 12 means at least two more separators than shown
            // lines. Five lines need seven '|'.
            assertTrue("level " + c, 10 * lines(s) <= 10 * count(s, '|') - 12 && lines(s) <= 5);
        }
        // prompts (kind 0): n separators; n <= 1 draws one line, else lines 0..n from
        // 180 - (n - 1) * 10 in a box that ends at 190
        int[] prompts = {10, 35, 41, 87, 116, 130, 131, 147, 172, 187};
        for (int i = 0; i < prompts.length; i++) {
            String s = Util.texts[prompts[i]];
            int n = count(s, '|');
            // With n <= 1 exactly one line may show. With more, the text may not need more than n
            // lines.
            assertTrue("prompt " + prompts[i], n <= 1 ? lines(s) == 1 : lines(s) <= n);
        }
    }

    /** Lines up to the last one that is not empty. */
    static int lines(String s) {
        // Trailing separators leave empty strings that are not counted: "a|b||" gives 2.
        String[] l = s.split("[|\n]", -1);
        int n = l.length;
        while (n > 0 && l[n - 1].length() == 0) n--;
        return n;
    }

    static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }
}
