package game;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * The rules the jobs rest on: key codes to key bits, the score multiplier, text wrapping, the
 * record-store round trip. The keys are checked first, while the logos ignore them; the other
 * tests run once the game waits on the sound prompt (texts loaded, nothing else running).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    static final long CONFIRM = 538968320L, BACK = 1073741824L;

    @BeforeClass
    public static void start() {
        boot();
    }

    /** Holds key k for one tick and returns the held bits the game saw. */
    static long bits(int k) {
        down(k);
        ticks(1);
        long b = GameScreen.instance.gameFlags;
        up(k);
        ticks(1);
        assertEquals("released " + k, 0L, GameScreen.instance.gameFlags);
        return b;
    }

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
        assertTrue((bits('2') & GameScreen.FIRE_ALT_BIT) != 0 && (bits(UP) & GameScreen.FIRE_ALT_BIT) != 0);
        assertTrue((bits('8') & GameScreen.BACK_ALT_BIT) != 0);
        assertTrue((bits('6') & GameScreen.FLAG_BOOST) != 0);
        long one = bits('1');
        assertTrue("'1' steers left", (one & GameScreen.KEY_LEFT_MASK) == one);
        assertEquals("'1' is not the menu's left", 0L, one & GameScreen.DOWN_BIT & ~4L);
        assertEquals("still on the logos", 0, state());
    }

    @Test
    public void b_multiplierThresholds() {
        int[] kills = {0, 3, 4, 10, 11, 20, 21, 30, 31, 50, 51, 80};
        int[] mult = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 32, 32};
        for (int i = 0; i < kills.length; i++) {
            assertEquals(kills[i] + " kills", mult[i], GameScreen.getMultiplier(kills[i]));
        }
        String[] shown = {"X2", "X4", "X8", "X16", "X32"};
        int[] at = {3, 10, 20, 30, 50};
        for (int i = 0; i < at.length; i++) {
            GameScreen.messageText = "";
            GameScreen.getMultiplier(at[i]);
            assertEquals("announced at " + at[i], shown[i], GameScreen.messageText);
        }
        GameScreen.messageText = "";
        GameScreen.getMultiplier(4);
        assertEquals("no announcement between thresholds", "", GameScreen.messageText);
        GameScreen.bonusUnlocked2 = true;
        int lesson = GameScreen.getMultiplier(40);
        GameScreen.bonusUnlocked2 = false;
        assertEquals("lessons score nothing", 0, lesson);
    }

    @Test
    public void c_recordStoreRoundTrip() {
        idleOnPrompt();
        Util.hardMode = true;
        Util.levelStates[3] = 2;
        Util.levelFlags[3] = 1;
        Util.levelOrder[1] = 3;
        GameScreen.inputBuffer[0] = 2;
        GameScreen.cameraX3 = 12345;
        GameScreen.upgradeStates[0] = 0;
        GameScreen.bestScores[0][3][0] = 777;
        GameScreen.effectTypes[0] = 999;
        Util.vibrationEnabled = false;
        Util.refreshMenu();

        Util.clear();
        assertFalse(Util.hardMode);
        assertEquals(0, Util.levelStates[3]);
        assertEquals(0, GameScreen.cameraX3);
        assertEquals(0, GameScreen.inputBuffer[0]);
        Util.loaded = false;
        Util.reload();
        assertTrue("story flag", Util.hardMode);
        assertEquals("route map", 2, Util.levelStates[3]);
        assertEquals("replay flags", 1, Util.levelFlags[3]);
        assertEquals("clear order", 3, Util.levelOrder[1]);
        assertEquals("mode unlock", 2, GameScreen.inputBuffer[0]);
        assertEquals("money", 12345, GameScreen.cameraX3);
        assertEquals("upgrades", 0, GameScreen.upgradeStates[0]);

        GameScreen.bestScores[0][3][0] = 0;
        GameScreen.effectTypes[0] = 0;
        Util.vibrationEnabled = true;
        Util.setup();
        assertEquals("best scores", 777, GameScreen.bestScores[0][3][0]);
        assertEquals("records", 999, GameScreen.effectTypes[0]);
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
                String[] lines = out.split("[|\n]", -1);
                for (int i = 0; i < lines.length; i++) {
                    assertTrue("line '" + lines[i] + "' fits " + widths[w],
                            Background.textWidth(lines[i]) <= widths[w] || lines[i].length() <= 1);
                }
                assertEquals("wrapping twice changes nothing", out, Util.wrapText(out, widths[w]));
                assertTrue("existing breaks kept", count(out, '|') >= count(in, '|'));
                assertEquals("no letters lost", strip(in), strip(out));
            }
        }
        assertEquals("short lines untouched", "a|b", Util.wrapText("a|b", 166));
    }

    static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }
}
