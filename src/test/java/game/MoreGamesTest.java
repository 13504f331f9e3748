package game;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * The "more games" link (page 41), which exists only when the JAD has WAP-LINK: the main menu is
 * then page 39, back returns to it, and confirm hands the link to the phone and ends the MIDlet.
 */
public class MoreGamesTest {

    /**
     * Written by the listener callback and polled by the test, hence volatile; it stays null until
     * a matching message arrives, and a later match replaces an earlier one.
     */
    static volatile String request;

    @BeforeClass
    public static void start() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Game,,game.MainApplication\nWAP-LINK: www.example.com\n");
        w.close();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("http://") >= 0) request = text;
            }
        });
        boot(new String[] {"--propertiesjad", jad.getAbsolutePath()});
        toMainMenu();
    }

    @Test
    public void linkPageBackThenConfirmOpensLinkAndExits() {
        assertTrue("WAP-LINK present", GameScreen.wapLinkPresent);
        assertEquals(39, GameScreen.currentPage);
        moveTo(1);
        assertEquals("middle row is text 108", 108, row(2));
        press(LSOFT);
        waitPhase(5, 1, 10);
        waitFor("link page", new Cond() {
            public boolean ok() {
                return GameScreen.currentPage == 41;
            }
        }, 10);
        ticks(2);
        assertEquals("link label shown", 113, GameScreen.leftSoftkey);
        press(RSOFT);
        waitPage(5, 39, 15);

        moveTo(1);
        press(LSOFT);
        waitFor("link page", new Cond() {
            public boolean ok() {
                return state() == 5 && GameScreen.currentPage == 41;
            }
        }, 15);
        ticks(2);
        down(LSOFT);
        sleep(300);
        up(LSOFT);
        waitFor("link handed to the phone", new Cond() {
            public boolean ok() {
                return request != null;
            }
        }, 3);
        assertTrue(request, request.endsWith("http://www.example.com"));
        // Two samples 500 ms apart must agree, since a running loop would draw frames between
        // them.
        sleep(500);
        int frame = Background.frameCount;
        sleep(500);
        assertEquals("the game loop has stopped", frame, Background.frameCount);
    }
}
