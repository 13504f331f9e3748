package game;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen and hands the life-cycle calls to it.
 */
public final class MainApplication extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after each pauseApp; the one GameScreen and its loop are kept.
        if (screen == null) screen = new GameScreen(this);
        // Shows the canvas; the loop thread starts on the first call only.
        screen.start();
    }

    protected void pauseApp() {
        // pauseApp may come before startApp has created the screen.
        if (screen != null) screen.queueHide();
    }

    /** Runs the exit hook once; the caller calls notifyDestroyed itself. */
    protected void destroyApp(boolean unconditional) {
        if (screen != null) screen.shutdown();
    }
}
