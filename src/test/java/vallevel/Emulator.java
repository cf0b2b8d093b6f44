package vallevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host and plays it the way a player does: keys
 * pressed on its canvas. The MIDlet's classes live in the emulator's class loader, so its state is
 * read by reflection.
 */
public final class Emulator {
    public static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static Emulator start(String... extra) throws Exception {
        String[] args = new String[extra.length + 3];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--appclasspath";
        args[extra.length + 1] = "target/classes";
        args[extra.length + 2] = "vallevel.Framework";
        Headless.main(args);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals("vallevel.Framework"))
            throw new AssertionError("the MIDlet did not start: " + midlet.getClass().getName());
        Emulator emulator = new Emulator(midlet);
        emulator.waitFor("the menu", () -> emulator.menuScreen() == 0 && emulator.get("unnamed.GameController", "graphics") != null);
        return emulator;
    }

    public void stop() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet)
            call("unnamed.GameLogic", "exitApp");
    }

    public Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /** A key held for a frame or two, as a player's finger does; released on the same canvas even when it ended the MIDlet. */
    public void press(int key) throws Exception {
        Canvas canvas = canvas();
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
        Thread.sleep(40);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
        Thread.sleep(60);
    }

    public void press(int... keys) throws Exception {
        for (int key : keys)
            press(key);
    }

    public void hold(int key) throws Exception {
        Canvas canvas = canvas();
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
    }

    public void release(int key) throws Exception {
        Canvas canvas = canvas();
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    /** Draws the current screen into an image through its own render, so that a fault shows. */
    public Image render() throws Exception {
        Image image = Image.createImage(176, 204);
        Object target = type("unnamed.FontCache").newInstance();
        type("unnamed.FontCache").getMethod("setGraphics", javax.microedition.lcdui.Graphics.class).invoke(target, image.getGraphics());
        Object screen = get("unnamed.ScreenManager", "current");
        synchronized (canvas()) {
            type("unnamed.Screen").getMethod("render", type("unnamed.FontCache")).invoke(screen, target);
        }
        return image;
    }

    public Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object get(String type, String field) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public Object get(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    public int getInt(String type, String field) throws Exception {
        return ((Integer) get(type, field)).intValue();
    }

    public void set(String type, String field, Object value) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public void set(Object owner, String field, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    public Object call(String type, String method, Object... args) throws Exception {
        return invoke(type(type), null, method, args);
    }

    /** Calls a method of the play screen on the game thread's monitor, as a key handler would. */
    public Object call(Object owner, String method, Object... args) throws Exception {
        synchronized (canvas()) {
            return invoke(owner.getClass(), owner, method, args);
        }
    }

    private static Object invoke(Class<?> type, Object owner, String method, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public int menuScreen() throws Exception {
        return getInt("unnamed.GameController", "screenId");
    }

    /** The play screen, once it is the current screen. */
    public Object game() throws Exception {
        return get("unnamed.ScreenManager", "current") == get("unnamed.ScreenManager", "gameScreen") ? get("unnamed.ScreenManager", "gameScreen")
                : null;
    }

    /**
     * Starts a game of the given mode from the main menu on the first difficulty, and dismisses
     * the stage message.
     */
    public Object play(int mode) throws Exception {
        for (int i = 0; i < mode; i++)
            press(DOWN);
        press(FIRE, FIRE, UP, FIRE);
        waitFor("the play screen", () -> game() != null && ((Integer) get(game(), "introStep")) > 10);
        Object game = game();
        press(FIRE);
        waitFor("play", () -> (Boolean) get(game, "running"));
        return game;
    }

    /** Runs the clock past the round's limit and the freeze after it, by the play screen's rules. */
    public void endRound(Object game, int limit) throws Exception {
        set(game, "gameClock", limit + 100);
        waitFor("the freeze", () -> ((Integer) get(game, "freezeTimer")) > 0);
        set(game, "freezeTimer", 9990);
        waitFor("the round's end", () -> (Boolean) get(game, "ended"));
    }

    /** The lines of the play screen's message dialog. */
    public String message() throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object item : (java.util.Vector<?>) get(get("unnamed.GameState", "menu"), "items"))
            text.append(get(item, "label")).append('\n');
        return text.toString();
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
