/*
 * Base class for the game logic that Framework drives: the lifecycle hooks and key handlers do
 * nothing by default, subclasses must supply render, and static helpers expose the fixed 176 by
 * 204 screen, exit, application properties and resource bytes.
 */
package unnamed;

import vallevel.Framework;

public abstract class GameLogic {

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    /**
     * The default of Integer.MAX_VALUE makes the run loop wait until it is woken rather than for a
     * set time.
     */
    public int getDelay(final int delta) {
        return Integer.MAX_VALUE;
    }

    public abstract void render(FontCache graphics);

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public static int getScreenWidth() {
        return 176;
    }

    public static int getScreenHeight() {
        return 204;
    }

    public static void exitApp() {
        Framework.quit();
    }

    public static String getProperty(final String key) {
        String s = null;

        try {
            // The application descriptor is checked first and the system property second; if
            // neither is set or a lookup throws, the result is null.
            if (null == (s = Framework.instance.getAppProperty(key))) {
                s = System.getProperty(key);
            }
        } catch (Exception e) {
        }

        return s;
    }

    public void readResource(byte[] b, int off, int len, int flags, int id) {
        byte[] res = ResourceManager.getResource(id);

        System.arraycopy(res, 0, b, off, Math.min(res.length, len));
    }
}
