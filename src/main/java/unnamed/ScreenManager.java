/*
 * Builds a GameState and a GameController screen and routes lifecycle, timing, drawing and key
 * hooks to whichever Screen is current, with all state held in static fields. Resource bytes go to
 * one of the two classes' static handlers instead. onStart opens the menu screen. Key events are
 * dropped until getDelay sets eventPending, and resetEventFlag clears it again.
 */
package unnamed;

public class ScreenManager extends GameLogic {
    public static int viewWidth;
    public static int viewHeight;
    public static GameState gameScreen;
    public static GameController menuScreen;
    public static boolean eventPending;
    public static Screen current;
    
    static {
        eventPending = false;
        current = null;
    }
    
    public static void resetEventFlag() {
        eventPending = false;
    }
    
    /**
     * 0 selects gameScreen, 1 selects menuScreen, any other value selects no screen.
     * The old screen is deactivated before the new one is activated.
     */
    public static void switchTo(final int view) {
        // Switching to the screen already current deactivates and then reactivates it.
        if (current != null) {
            current.deactivate();
        }
        current = ((view == 0) ? ScreenManager.gameScreen : ((view == 1) ? ScreenManager.menuScreen : null));
        if (current != null) {
            current.activate();
        }
    }
    
    public ScreenManager() {
        Runtime.getRuntime().gc();
        // Both screens exist from construction, so switchTo can reach either one before any has
        // been shown.
        ScreenManager.gameScreen = new GameState();
        ScreenManager.menuScreen = new GameController();
    }
    
    public final void onStart() {
        switchTo(1);
    }
    
    public final void onStop() {
        if (ScreenManager.current != null) {
            // Leaves current set, so later hooks still reach the deactivated screen.
            ScreenManager.current.deactivate();
        }
    }
    
    public final void onPause() {
        if (ScreenManager.current != null) {
            ScreenManager.current.pause();
        }
    }
    
    public final void onResume() {
        if (ScreenManager.current != null) {
            // The game screen comes back in its pause menu even when the menu screen is current.
            if (ScreenManager.gameScreen.exitRequested) {
                // The pause menu is shown once and the flag cleared, so the next resume does not
                // show it again.
                ScreenManager.gameScreen.showPauseMenu();
                ScreenManager.gameScreen.exitRequested = false;
            }
            ScreenManager.current.update();
        }
    }
    
    public final int getDelay(final int millis) {
        ScreenManager.eventPending = true;
        if (ScreenManager.current == null) {
            return 0;
        }
        return ScreenManager.current.query(millis);
    }
    
    public final void render(final FontCache g) {
        // The view size is refreshed before each draw so that screens read current values.
        ScreenManager.viewWidth = getScreenWidth();
        ScreenManager.viewHeight = getScreenHeight();
        if (ScreenManager.current != null) {
            ScreenManager.current.render(g);
        }
    }
    
    public final void onKeyPressed(final int keyCode) {
        if (ScreenManager.current != null && ScreenManager.eventPending) {
            ScreenManager.current.handleKeyPress(keyCode);
        }
    }
    
    public final void onKeyReleased(final int keyCode) {
        if (ScreenManager.current != null && ScreenManager.eventPending) {
            ScreenManager.current.handleKeyRelease(keyCode);
        }
    }
    
    public final void readResource(final byte[] data, final int dataOffset, final int length, final int imageIndex, final int frame) {
        // Data goes to the game screen's parser only while it is current.
        if (ScreenManager.current == ScreenManager.gameScreen) {
            GameState.tintPalette(data, dataOffset, length, frame);
            return;
        }
        // Any other state, including no current screen, sends the bytes to
        // GameController.processBytes.
        GameController.processBytes(data, dataOffset, length);
    }
}
