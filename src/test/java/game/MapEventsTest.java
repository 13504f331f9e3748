package game;

import org.junit.BeforeClass;
import org.junit.Test;

import static game.GameHarness.*;
import static org.junit.Assert.*;

/**
 * Map events the story maps bring in: a type 1 formation (event 0 on level 1) is taken by
 * addSpawn into a spawner slot, and updateSpawns then sends its planes one by one, tagged with
 * the slot, in from the left edge.
 */
public class MapEventsTest {

    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    @Test
    public void formationSpawnerSendsItsPlanesOneByOne() {
        play(1, 0);
        waitPhase(19, 2, 5);
        press(LSOFT);
        startFromRoute();
        waitFor("formation event 0 in a spawner slot", new Cond() {
            public boolean ok() {
                return GameScreen.spawnState[0] != -1;
            }
        }, 10);
        assertEquals("kind 0", 0, GameScreen.spawnKind[0]);
        // The existing messages record it: a count of 4 in the event becomes 2.
        assertEquals("a count of 4 becomes 2", 2, GameScreen.spawnState[0]);
        assertEquals("reload", 18, GameScreen.spawnReload[0]);
        // This is a one-element array because the anonymous Cond can only capture final locals but
        // must hand the actor back.
        final Actor[] first = new Actor[1];
        waitFor("first plane of slot 0", new Cond() {
            public boolean ok() {
                first[0] = planeOfSlot(0, null);
                return first[0] != null;
            }
        }, 5);
        assertEquals("one sent, one left", 1, GameScreen.spawnRemaining[0]);
        // A posX left of baseX means the plane starts off the left edge.
        assertTrue("enters at the left edge", first[0].posX - GameScreen.baseX < 0);
        int x = first[0].posX;
        ticks(10);
        assertTrue("flies right (action 0)", first[0].posX > x);
        // Checked after ten ticks, while the slot is still inside its reload.
        assertNull("the second waits for the reload", planeOfSlot(0, first[0]));
        waitFor("second plane after the reload", new Cond() {
            public boolean ok() {
                return planeOfSlot(0, first[0]) != null;
            }
        }, 5);
        assertEquals("none left to send", 0, GameScreen.spawnRemaining[0]);
    }

    static Actor planeOfSlot(int slot, Actor not) {
        // Scans slots 1 to 21; the plane already seen is excluded through not.
        for (int i = 1; i < 22; i++) {
            Actor a = Actor.actors[i];
            if (a.inUse && a.slot == slot && a.type == 0 && a != not) return a;
        }
        return null;
    }
}
