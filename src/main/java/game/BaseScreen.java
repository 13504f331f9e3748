package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base of GameScreen: owns the full-screen canvas, turns key codes into key bits and runs the
 * frame loop on its own thread. Every tick it delivers queued hide/show events, latches the keys,
 * calls onTick(screenId) and then paints through renderFrame(g, screenId).
 */
public abstract class BaseScreen implements Runnable {

    // Game-action masks: 1L << Canvas.UP, DOWN, LEFT, RIGHT (compile-time constants).
    public static final long UP_ACTION_MASK = 2L;
    /**
     * Worked values of 1 << game action: UP 1 -> 2, LEFT 2 -> 4, RIGHT 5 -> 32, DOWN 6 -> 64.
     */
    public static final long DOWN_ACTION_MASK = 64L;
    public static final long LEFT_ACTION_MASK = 4L;
    public static final long RIGHT_ACTION_MASK = 32L;
    /** 1L << Canvas.FIRE: SELECT and '5'. */
    public static final long FIRE_MASK = 256L;

    /**
     * Number and star keys use bit (code - 32): '#' 35 -> 3, '*' 42 -> 10, '0'..'9' -> 16..25. So
     * the soft keys at bits 29 and 30, and FIRE_MASK at bit 8, never share a bit with them.
     */
    private static final long LEFT_SOFT_BIT = 1L << 29;
    private static final long RIGHT_SOFT_BIT = 1L << 30;
    /**
     * '5' is 53, so this is bit 21, the same bit keyBits gives the '5' key.
     */
    private static final long KEY5_BIT = 1L << ('5' - 32);
    // Not a multiple of 3: the ending steps its intro only on ticks where lastTick (ms) % 3 == 0.
    private static final int FRAME_MS = 50;

    protected final Canvas canvas;
    /** Current state; only setScreenId changes it. */
    public int screenId;
    /** Keys pressed since the previous tick; valid for one tick. */
    protected long pressedKeys;
    /** Keys held during this tick (down now, or pressed this tick). */
    protected long heldKeys;
    /** Start of the current tick in ms; 0 makes the next tick run at once. */
    protected long frameStart;

    private final MIDlet midlet;
    private final Object lock = new Object();
    private long latch;
    private long held;
    private boolean inputOn;
    private boolean shown;          // last state seen from the canvas / MIDlet
    private boolean visible;        // last state delivered to the game
    private final Vector pending = new Vector();   // queued Boolean: TRUE = show, FALSE = hide
    private boolean initialised;    // guarded by lock
    private boolean threadStarted;
    private volatile boolean stopped;
    private volatile boolean quitRequested;
    private boolean closed;

    protected BaseScreen(MIDlet midlet, int initialScreenId) {
        this.midlet = midlet;
        screenId = initialScreenId;
        canvas = new Screen();
    }

    // Callbacks, implemented by GameScreen.
    protected abstract void initGame();
    protected abstract void onTick(int state);
    protected abstract void renderFrame(Graphics g, int state);
    protected abstract void onHide();
    protected abstract void onShow();
    protected abstract void onExit();
    protected abstract void handleError(Throwable t);

    /**
     * Not synchronized. The loop reads screenId when it calls onTick, and paint reads it under
     * lock.
     */
    public final void setScreenId(int id) {
        screenId = id;
    }

    public final void enableInput(boolean on) {
        synchronized (lock) {
            inputOn = on;
            // Clearing both sets stops a key that was latched or held before input went off from
            // firing once input is on again.
            if (!on) {
                latch = 0L;
                held = 0L;
            }
        }
    }

    public static void enableSound(boolean on) {
        Util.soundEnabled = on;
    }

    public static void enableVibration(boolean on) {
        Util.vibrationEnabled = on;
    }

    public final void vibrate(int ms) {
        if (!Util.vibrationEnabled) return;
        try {
            // Devices without vibration may throw; the call is then skipped without notice.
            Display.getDisplay(midlet).vibrate(ms);
        } catch (Throwable t) {
        }
    }

    /** Requests exit: the loop ends after this tick, then shutdown() and notifyDestroyed(). */
    public final void requestQuit() {
        quitRequested = true;
    }

    /** Stops the loop and runs the exit hook once. */
    public final synchronized void shutdown() {
        // stopped is set before the closed check, so every call ends the loop. closed lets onExit
        // run only once when both the loop and destroyApp call this.
        stopped = true;
        if (closed) return;
        closed = true;
        // onExit runs under lock so it never overlaps onTick or paint.
        synchronized (lock) {
            try {
                onExit();
            } catch (Throwable t) {
                handleError(t);
            }
        }
    }

    /** Shows the canvas; the first call also starts the loop thread. */
    public final void start() {
        // After a pauseApp the canvas may still be current: setting it again would make the host
        // send a showNotify and then a hideNotify, which leaves the game hidden.
        if (canvas.isShown()) setShown(true);
        else Display.getDisplay(midlet).setCurrent(canvas);
        if (!threadStarted) {
            threadStarted = true;
            new Thread(this).start();
        }
    }

    /** From MIDlet.pauseApp: queues a hide if the canvas is shown. */
    final void queueHide() {
        setShown(false);
    }

    private void setShown(boolean on) {
        synchronized (lock) {
            // Repeated notifications are dropped, so each real change is queued once. Keys are
            // cleared on hide so a key released while hidden does not stay held.
            if (shown == on) return;
            shown = on;
            if (!on) {
                held = 0L;
                latch = 0L;
            }
            pending.addElement(on ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    public void run() {
        try {
            // A failing initGame is reported, but the loop still starts and paint is then allowed.
            initGame();
        } catch (Throwable t) {
            handleError(t);
        }
        synchronized (lock) {
            initialised = true;
        }
        while (!stopped) {
            long now = System.currentTimeMillis();
            // Ticks start at least 50 ms apart, so at most 20 per second. The sleep is only what
            // is left of the 50 ms.
            if (frameStart != 0L && now - frameStart < FRAME_MS) {
                sleep(FRAME_MS - (now - frameStart));
                continue;
            }
            frameStart = now;
            deliverVisibility();
            // While hidden there is no tick and no repaint; the loop polls every 100 ms for a show
            // event.
            if (!visible) {
                sleep(100);
                continue;
            }
            synchronized (lock) {
                pressedKeys = latch;
                latch = 0L;
                // Pressed keys count as held for this tick, so a tap shorter than a tick is still
                // seen as held once.
                heldKeys = held | pressedKeys;
                try {
                    onTick(screenId);
                } catch (Throwable t) {
                    handleError(t);
                }
            }
            if (stopped) break;
            // repaint and serviceRepaints run outside lock. paint takes lock on the event thread,
            // and serviceRepaints waits for paint, so holding lock here would block both threads.
            canvas.repaint();
            // serviceRepaints returns after paint, so each frame is drawn from the state onTick
            // just left.
            canvas.serviceRepaints();
            if (quitRequested) break;
        }
        // Only a requested quit calls notifyDestroyed from here; a stop through destroyApp leaves
        // that to its caller.
        if (quitRequested) {
            shutdown();
            midlet.notifyDestroyed();
        }
    }

    // Runs the queued hide/show events on the loop thread, in order.
    private void deliverVisibility() {
        while (true) {
            Boolean event;
            // One event is taken per lock and the hooks run outside it. setShown can queue more
            // while a hook runs, and those are handled in the same call.
            synchronized (lock) {
                if (pending.isEmpty()) return;
                event = (Boolean) pending.elementAt(0);
                pending.removeElementAt(0);
            }
            visible = event.booleanValue();
            try {
                if (visible) onShow(); else onHide();
            } catch (Throwable t) {
                handleError(t);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Key code -> key bits.
    private long keyBits(int k) {
        // Digits, '*' and '#' map to bit (code - 32); '5' also counts as FIRE.
        if ((k >= '0' && k <= '9') || k == '*' || k == '#') {
            long b = 1L << (k - 32);
            if (k == '5') b |= FIRE_MASK;
            return b;
        }
        // These codes all count as the left soft key, and the next line's codes as the right one.
        if (k == -6 || k == -21 || k == 21) return LEFT_SOFT_BIT;
        if (k == -7 || k == -22 || k == 22) return RIGHT_SOFT_BIT;
        // Other printable codes give no bits and are never passed to getGameAction.
        if (k >= 32 && k <= 126) return 0L;   // other printable codes
        int action;
        try {
            action = canvas.getGameAction(k);
        } catch (Throwable t) {
            return 0L;
        }
        switch (action) {
            case Canvas.UP: return UP_ACTION_MASK;
            case Canvas.DOWN: return DOWN_ACTION_MASK;
            case Canvas.LEFT: return LEFT_ACTION_MASK;
            case Canvas.RIGHT: return RIGHT_ACTION_MASK;
            // FIRE also sets the '5' bit, mirroring '5' setting FIRE_MASK, so code testing either
            // bit sees both keys.
            case Canvas.FIRE: return FIRE_MASK | KEY5_BIT;
            default: return 0L;
        }
    }

    private void keyDown(int k) {
        synchronized (lock) {
            if (!inputOn) return;
            long b = keyBits(k);
            latch |= b;
            held |= b;
        }
    }

    private void keyUp(int k) {
        synchronized (lock) {
            if (!inputOn) return;
            // Only held is cleared. A key pressed and released within one tick still reaches
            // pressedKeys through latch.
            held &= ~keyBits(k);
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    protected static Image loadImage(int id) {
        try {
            return Image.createImage("/i" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    protected static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /** Entry of a resource pack: the PNG resource /p<pack>_<entry>.png, or null if missing. */
    protected static byte[] readBytes(int pack, int entry) {
        return resource("/p" + pack + "_" + entry + ".png");
    }

    /** Palette key for Sprites.applyPalette: the resource /k<id>.pal, or null if missing. */
    protected static byte[] keyBytes(int id) {
        return resource("/k" + id + ".pal");
    }

    private static byte[] resource(String path) {
        InputStream in = BaseScreen.class.getResourceAsStream(path);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The displayable; forwards paint, keys and visibility to the base. */
    private final class Screen extends Canvas {
        protected void paint(Graphics g) {
            synchronized (lock) {
                // Nothing is drawn until initGame has returned in run().
                if (!initialised) return;
                try {
                    renderFrame(g, screenId);
                } catch (Throwable t) {
                    handleError(t);
                }
            }
        }

        protected void keyPressed(int keyCode) {
            keyDown(keyCode);
        }

        protected void keyReleased(int keyCode) {
            keyUp(keyCode);
        }

        protected void showNotify() {
            setShown(true);
        }

        protected void hideNotify() {
            setShown(false);
        }
    }
}
