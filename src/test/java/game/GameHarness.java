package game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.*;

/**
 * Starts the real MIDlet in MicroEmulator's headless device inside the test JVM (one boot per
 * test class, since surefire gives each class a fresh JVM) and drives it as a player does: key
 * codes into the canvas, then waits on the game's own 60 ms frame loop. It never ticks the game.
 */
final class GameHarness {

    /** Key codes of MicroEmulator's default device; digits, '*' and '#' are their characters. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LSOFT = -6, RSOFT = -7;

    interface Cond {
        boolean ok();
    }

    private static boolean booted;

    private GameHarness() {
    }

    /** Boots the MIDlet once per JVM (extra emulator arguments go before the class name). */
    static synchronized void boot(String[] extra) {
        // The flag is set before the emulator starts, so a later call never boots a second one,
        // even after a first boot whose wait timed out.
        if (booted) return;
        booted = true;
        // The class-loader flag goes first, then the extras, then the MIDlet class last; two
        // extras give four arguments.
        String[] args = new String[extra.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(extra, 0, args, 1, extra.length);
        args[args.length - 1] = "game.MainApplication";
        org.microemu.app.Headless.main(args);
        waitFor("game loop running", new Cond() {
            public boolean ok() {
                // A count above 1 means the frame loop has actually run at least twice, not just
                // that the screen exists.
                return GameScreen.instance != null && Background.frameCount > 1;
            }
        }, 20);
    }

    static void boot() {
        boot(new String[0]);
    }

    /** From boot: confirms the picker, answers the sound prompt (yes/no), waits for the title. */
    static void toTitle(boolean sound) {
        boot();
        waitPhase(2, 1, 20);
        press(LSOFT);
        waitPhase(3, 1, 20);
        ticks(2);
        press(sound ? LSOFT : RSOFT);
        waitState(4, 5);
        ticks(2);
    }

    /** Title with the demo already seen: the key opens the main menu (page 0, 39 with WAP-LINK). */
    static void toMainMenu() {
        toTitle(false);
        // Without this flag the title key would start the demo instead of opening the menu.
        Util.tutorialDone = true;
        press(SELECT);
        waitPage(5, GameScreen.wapLinkPresent ? 39 : 0, 10);
    }

    // ---------------------------------------------------------------- keys

    static Canvas canvas() {
        return GameScreen.instance.canvas;
    }

    /** Calls a protected Canvas callback the way the host does. */
    static void callCanvas(String name, Class[] types, Object[] args) {
        try {
            // keyPressed and keyReleased are protected on Canvas, so they are looked up there and
            // opened with setAccessible. Any failure is rethrown unchecked with the method name.
            Method m = Canvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(canvas(), args);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    static void down(int key) {
        callCanvas("keyPressed", new Class[] {int.class}, new Object[] {Integer.valueOf(key)});
    }

    static void up(int key) {
        callCanvas("keyReleased", new Class[] {int.class}, new Object[] {Integer.valueOf(key)});
    }

    /** Press and release: the game reads the press on exactly one tick. */
    static void press(int key) {
        // The key stays down for one frame so the game reads the press. The two frames after
        // release let it act before the next key comes.
        down(key);
        ticks(1);
        up(key);
        ticks(2);
    }

    /** Holds a key for n ticks. */
    static void hold(int key, int n) {
        down(key);
        ticks(n);
        up(key);
        // One frame after release, so a following key is not read in the same frame.
        ticks(1);
    }

    /** What the host does when its window is minimised (a call comes in): the MIDlet's pauseApp. */
    static void pauseApp() {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
    }

    /** What the host does when its window is restored: the MIDlet's startApp. */
    static void startApp() {
        try {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        } catch (Exception e) {
            throw new RuntimeException("startApp", e);
        }
    }

    // ---------------------------------------------------------------- waiting

    /** Waits n ticks of the game loop (Background.frameCount). */
    static void ticks(int n) {
        // The target is fixed before waiting, so frames that pass during the call count. The
        // timeout grows with n: 60 ticks allow 17 s, though at 60 ms a frame they take about 3.6
        // s.
        final int end = Background.frameCount + n;
        waitFor(n + " ticks", new Cond() {
            public boolean ok() {
                return Background.frameCount >= end;
            }
        }, 5 + n / 5);
    }

    static void waitFor(String what, Cond c, int seconds) {
        // Polls every 10 ms until the condition holds, and an interrupt is ignored. fail throws,
        // which ends the loop with the current state in the message.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + seconds + " s waiting for: " + what + " (now " + where() + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    static String where() {
        return "state " + state() + ", phase " + GameScreen.phase + ", page " + GameScreen.currentPage
                + ", menuStep " + GameScreen.menuStep + ", loadProgress " + Util.loadProgress;
    }

    static int state() {
        // -1 while GameScreen has no instance yet.
        return GameScreen.instance == null ? -1 : GameScreen.instance.screenId;
    }

    static void waitState(final int s, int seconds) {
        waitFor("state " + s, new Cond() {
            public boolean ok() {
                return state() == s;
            }
        }, seconds);
    }

    static void waitPhase(final int s, final int ph, int seconds) {
        waitFor("state " + s + " phase " + ph, new Cond() {
            public boolean ok() {
                return state() == s && GameScreen.phase == ph;
            }
        }, seconds);
    }

    /** Waits until page p of state s is shown and its list takes keys (the slide-in is over). */
    static void waitPage(final int s, final int p, int seconds) {
        waitFor("state " + s + " page " + p + " ready", new Cond() {
            public boolean ok() {
                // A clear pageSwitching means the slide-in is over. One more tick follows so the
                // list reads the next key.
                return state() == s && GameScreen.currentPage == p && !GameScreen.pageSwitching;
            }
        }, seconds);
        ticks(1);
    }

    /** Waits for a loader (state 1) to reach 100 %. */
    static void waitLoaded(int seconds) {
        waitFor("loader at 100%", new Cond() {
            public boolean ok() {
                return state() == 1 && Util.loadProgress == 100;
            }
        }, seconds);
    }

    /** Waits until the play loop runs (state 9 phase 1). */
    static void waitPlay(int seconds) {
        waitPhase(9, 1, seconds);
        ticks(2);
    }

    /** Presses a list key until the cursor of the shown list is on step. */
    static void moveTo(int step) {
        // Only DOWN is pressed, at most 8 times; a step not reached by then fails the test.
        for (int i = 0; i < 8 && GameScreen.menuStep != step; i++) {
            press(DOWN);
        }
        if (GameScreen.menuStep != step) fail("cursor never reached step " + step + " (now " + where() + ")");
    }

    // ---------------------------------------------------------------- common routes

    /** Main menu -> Play -> row step; the mode page is given (1 without a story, 43 with one). */
    static void play(int page, int step) {
        waitPage(5, 0, 20);
        moveTo(0);
        press(LSOFT);
        waitPage(5, page, 5);
        moveTo(step);
        press(LSOFT);
    }

    /** Main menu -> Play -> New story: the intro, the route map, then back to mode page 43. */
    static void newStoryBackToModePage() {
        play(1, 0);
        waitPhase(19, 2, 5);
        press(LSOFT);
        waitPhase(6, 1, 5);
        ticks(2);
        press(RSOFT);
        waitPage(5, 43, 10);
    }

    /** From the route map: start the level under the cursor and wait for play. */
    static void startFromRoute() {
        waitPhase(6, 1, 10);
        ticks(2);
        press(SELECT);
        waitLoaded(20);
        press(LSOFT);
        waitPlay(5);
    }

    /**
     * The energy runs out (playerEnergy 0, which the game answers with a steady health loss) until the
     * player has died: the lives counter changed or play ended (state 10).
     */
    static void dieOnce() {
        final int lives = GameScreen.livesLeft;
        waitFor("death", new Cond() {
            public boolean ok() {
                // Energy is reset on every poll, so energy gained meanwhile is zeroed again. It is
                // left alone outside state 9 and while the player's own state is 9.
                if (GameScreen.playerEnergy > 0 && state() == 9 && GameScreen.player.state != 9) GameScreen.playerEnergy = 0;
                return GameScreen.livesLeft != lives || state() == 10;
            }
        }, 40);
    }

    /** Back opens the pause list (page) once the curtain is open and no clear/game-over banner runs. */
    static void pauseMenu(int page) {
        waitFor("curtain open", new Cond() {
            public boolean ok() {
                // Waits while the curtain runs or banner 0 or 2 is up, since Back is not read as
                // pause then.
                return !GameScreen.curtainActive && GameScreen.bannerId != 0 && GameScreen.bannerId != 2;
            }
        }, 5);
        press(RSOFT);
        waitPage(9, page, 5);
        assertTrue(GameScreen.paused);
    }

    /** The debug cheat * 0 3 9 (main menu or pause list). */
    static void cheat() {
        // Characters go in as their key codes: '*' is 42 and '0' is 48.
        press('*');
        press('0');
        press('3');
        press('9');
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Text without spaces and line breaks, to compare wrapped and unwrapped texts. */
    static String strip(String s) {
        // The character class also removes '|', not only spaces and newlines.
        return s.replaceAll("[ |\\n]", "");
    }

    /** Forgets the progress in memory and reads it back from the record store, as a restart does. */
    static void reloadStore() {
        // Memory is cleared and marked unloaded before reload reads the record store.
        Util.clear();
        Util.loaded = false;
        Util.reload();
    }

    // ---------------------------------------------------------------- what is shown

    /** Text id of list row i of the current page (the page table's items start at index 4). */
    static int row(int i) {
        // The first four entries of a page definition are its header, so row(1) reads index 5.
        return GameScreen.pageDefs[GameScreen.currentPage][4 + i];
    }

    /**
     * Checks that the map resource name (width and height as little-endian shorts, the tiles, an
     * event count and 4 bytes per event) is what the level loader read into the game.
     */
    static void assertMapLoaded(String name) {
        byte[] d = Util.readBytes(name);
        assertNotNull("map resource " + name, d);
        // Sizes are little-endian: the bytes 0x20 0x00 give 32.
        int w = (d[0] & 255) | (d[1] & 255) << 8;
        int h = (d[2] & 255) | (d[3] & 255) << 8;
        // The event count follows the w*h tile bytes; a 10x20 map puts it at offset 204.
        int p = 4 + w * h;
        int n = (d[p] & 255) | (d[p + 1] & 255) << 8;
        p += 2;
        assertEquals(name + " width", w, GameScreen.mapWidth);
        assertEquals(name + " height", h, GameScreen.mapRows);
        assertEquals(name + " tiles", w * h, GameScreen.tileIds.length);
        assertEquals(name + " events", n, GameScreen.eventPositions.length);
        assertTrue(name + " has events", n > 0);
        for (int i = 0; i < n; i++, p += 4) {
            int row = (d[p + 1] & 255) | (d[p + 2] & 255) << 8;
            // Since * binds tighter than <<, this is ((row + 1) * 24) << 12. Row 0 gives 24 << 12
            // = 98304.
            assertEquals("event " + i + " fires at its row", (row + 1) * 24 << 12, GameScreen.eventPositions[i]);
            assertEquals("event " + i + " column", d[p], GameScreen.eventColumns[i]);
            assertEquals("event " + i + " type", d[p + 3], GameScreen.eventIds[i]);
        }
    }

    /** RGB of a pixel of the emulator's screen, as last painted. */
    static int pixel(int x, int y) {
        try {
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            // The display's context is a private field, so it is read by reflection.
            Field f = display.getClass().getDeclaredField("context");
            f.setAccessible(true);
            EmulatorContext ctx = (EmulatorContext) f.get(display);
            J2SEMutableImage img = (J2SEMutableImage) ctx.getDisplayComponent().getDisplayImage();
            // The mask drops the alpha byte, so pure red compares as 0xFF0000.
            return ((BufferedImage) img.getImage()).getRGB(x, y) & 0xFFFFFF;
        } catch (Exception e) {
            throw new RuntimeException("screen pixel", e);
        }
    }
}
