/*
 * Callbacks ScreenManager forwards to the current screen: lifecycle, timing, drawing and key
 * events.
 */
package unnamed;

public interface Screen {
    void activate();
    
    void deactivate();
    
    void pause();
    
    void update();
    
    int query(final int millis);
    
    void render(final FontCache g);
    
    void handleKeyPress(final int keyCode);
    
    void handleKeyRelease(final int keyCode);
}
