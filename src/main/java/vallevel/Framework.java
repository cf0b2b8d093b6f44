/*
 * MIDlet that owns the game loop. The constructor builds the canvas, loads resources and creates
 * the logic; startApp starts a thread that runs run; the platform callbacks move state between
 * stopped, playing, paused and destroyed. Each loop pass asks the logic for a delay and repaints,
 * then waits on lock until the delay passes or wakeThread or shutdown notifies it. State changes
 * and the delay query take the canvas monitor, the same one the canvas's paint and key handlers
 * hold.
 */
package vallevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.FontCache;
import unnamed.GameCanvas;
import unnamed.GameLogic;
import unnamed.ResourceManager;
import unnamed.ScreenManager;
import unnamed.SoundManager;

public class Framework extends MIDlet implements Runnable {

    public static Framework instance;
    public static Display display;
    public static GameCanvas canvas;

    /* set once the game logic has been started */
    private static boolean ready;
    private static int state;
    private static final int STATE_STOPPED = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_DESTROYED = 3;

    /* used for elapsed time */
    private long startTime = -1;

    private long pauseTime = 0;

    private int theTime;

    /**
     * When true, the loop skips waiting; wakeThread sets it, and so does update for remaining
     * delays up to 100 ms.
     */
    private static volatile boolean signaled;

    private static final Object lock = new Object();

    private static boolean destroying;

    private static boolean alive = true;

    /* game logic */
    public static GameLogic logic;

    public Framework() {
        instance = this;
        display = Display.getDisplay(this);

        ready = false;

        canvas = new GameCanvas();
        canvas.framework = this;
        state = STATE_STOPPED;

        ResourceManager.init(this);

        logic = new ScreenManager();
    }

    /**
     * Nothing is drawn until run has called onStart, because ready is set only after it.
     */
    public static void render(FontCache g) {
        if (ready) {
            logic.render(g);
        }
    }

    /**
     * From stopped this starts the game; from paused it resumes. For example, a pause at 10000 ms
     * and a resume at 13000 ms move startTime forward by 3000, so elapsed time leaves out the
     * pause.
     */
    public final void startApp() throws MIDletStateChangeException {
        final int s = state;
        if (STATE_STOPPED == s) {
            startGame();

        } else if (STATE_PAUSED == s) {
            synchronized (Framework.canvas) {
                // Checked again under the monitor, so two resumes do not both run.
                if (STATE_PAUSED == state) {
                    state = STATE_PLAYING;

                    logic.onResume();

                    /* discard time we were paused for */
                    startTime += (int) (System.currentTimeMillis() - pauseTime);
                    pauseTime = 0;

                    signaled = false;
                    wakeThread();
                }
            }
        }
    }

    private final void startGame() {
        /* init */
        state = STATE_PLAYING;
        startTime = System.currentTimeMillis();
        display.setCurrent(canvas);

        /* start game loop */
        (new Thread(Framework.instance)).start();
    }

    private static void wakeThread() {
        // Once shutdown begins no notify is sent here; shutdown sends its own. The flag also stops
        // repeated notifies before the thread has consumed one.
        if (!signaled && !destroying) {
            signaled = true;

            synchronized (Framework.lock) {
                Framework.lock.notify();
            }
        }
    }

    /**
     * Stops all sounds and records pauseTime; while pauseTime is non-zero, run skips update until
     * a resume sets it back to 0.
     */
    public final void pauseGame(boolean sound) {
        synchronized (Framework.canvas) {
            if (STATE_PLAYING == state) {
                signaled = false;

                SoundManager.pauseAll();
                logic.onPause();

                pauseTime = System.currentTimeMillis();

                state = STATE_PAUSED;
            }
        }
    }

    public final void pauseApp() {
        pauseGame(true);
    }

    public static void quit() {
        shutdown();

        instance.notifyDestroyed();
    }

    /**
     * Runs only once, because later calls see STATE_DESTROYED; alive is cleared before the notify
     * so that the woken loop exits.
     */
    private static void shutdown() {
        synchronized (Framework.canvas) {
            if (STATE_DESTROYED != state) {
                destroying = true;
                alive = false;
                // The one notify sent once shutdown begins, so a thread waiting while paused ends.
                synchronized (Framework.lock) {
                    Framework.lock.notify();
                }

                logic.onStop();

                SoundManager.releaseAll();
                state = STATE_DESTROYED;
            }
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        shutdown();
    }

    public final void run() {
        logic.onStart();
        ready = true;

        try {
            int delay;

            for (;;) {
                // The logic receives the time since start minus the paused time, not the time
                // since the last update.
                delay = (0 == pauseTime) ? update(getElapsedTime()) : Integer.MAX_VALUE;

                if (!alive) {
                    break;
                } else if (!signaled && -1 < delay) {
                    /* wait(0) blocks until woken, so a zero delay becomes 1 ms and "forever" becomes 0 */
                    if (0 == delay) {
                        delay = 1;
                    } else if (Integer.MAX_VALUE == delay) {
                        delay = 0;
                    }

                    synchronized (Framework.lock) {
                        Framework.lock.wait(delay);
                    }

                } else {
                    // Short remaining delays are not waited out: the loop yields and calls update
                    // again.
                    Thread.yield();
                }
            }

        } catch (Throwable t) {
            // A fault in the game ends the MIDlet rather than leaving it frozen.
            t.printStackTrace();
            quit();
        }
    }

    /**
     * The remaining delay is getDelay's result minus the time spent on it and on the repaint,
     * clamped at 0. For example, 50 with 12 ms spent gives 38, and since that is at most 100 it
     * sets signaled.
     */
    private static int update(int timeSinceLastUpdate) {
        final int startTime = (int) System.currentTimeMillis();
        signaled = false;

        int delay;

        synchronized (canvas) {
            delay = logic.getDelay(timeSinceLastUpdate);
        }

        if (!destroying) {
            canvas.refresh();
        }

        if (Integer.MAX_VALUE != delay) {
            delay -= (int) System.currentTimeMillis() - startTime;
            if (delay < 0) {
                delay = 0;
            }
            signaled = delay <= 100;
        }

        return delay;
    }

    private int getElapsedTime() {
        theTime = (int) (System.currentTimeMillis() - startTime);

        return theTime;
    }

    /**
     * Bits tested by GameCanvas: 10 sets bits 2 and 8, so showNotify calls startApp and hideNotify
     * calls pauseGame, while bits 1 and 4 stay clear.
     */
    public static int flags = 10;

    /**
     * Returns each code unchanged.
     */
    public static int mapKey(int k) {
        return k;
    }
}
