/*
 * Full-screen canvas that passes painting and key events to the Framework: paint wraps the
 * Graphics in a FontCache and calls Framework.render, and key presses and releases are normalised
 * and handed to the game logic. refresh is called from the game thread to repaint and wait for the
 * paint to finish. Paint and the key handlers are synchronized on the canvas, the same monitor the
 * Framework holds while changing state or asking the logic for its delay. As a result, drawing,
 * input and updates never overlap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

import vallevel.Framework;

public class GameCanvas extends BaseCanvas{

    private int width, height;



    private FontCache graphics = new FontCache();

    public Framework framework;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void refresh() {
        try {
            repaint();
            serviceRepaints();
        } catch (Throwable t) {
        }
    }
    
    public final synchronized void paint(Graphics g) {
        // Any exception from rendering is dropped here, so a fault in the logic never reaches the
        // platform's paint call.
        try {
            graphics.setGraphics(g);
            Framework.render(graphics);
        } catch (Throwable t) {
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // Only the listed negative codes are made positive, so -5 becomes 5; every other code
        // passes to mapKey unchanged.
        if (keyCode == -6 || keyCode == -5
                || keyCode == -1 || keyCode == -2
                || keyCode == -20 || keyCode == -21
                || keyCode == -22 || keyCode == -23) {
            keyCode = Math.abs(keyCode);
        }

        keyCode = Framework.mapKey(keyCode);
        Framework.logic.onKeyPressed(keyCode);

    }

    public final synchronized void keyReleased(int keyCode) {
        if (keyCode == -6 || keyCode == -5
                || keyCode == -1 || keyCode == -2
                || keyCode == -20 || keyCode == -21
                || keyCode == -22 || keyCode == -23) {
            keyCode = Math.abs(keyCode);
        }

        keyCode = Framework.mapKey(keyCode);
        Framework.logic.onKeyReleased(keyCode);
    }

    /**
     * Repeats are dropped, so the logic sees only presses and releases.
     */
    public final synchronized void keyRepeated(int keyCode) {
    }

    public final synchronized void sizeChanged(final int w, final int h) {
        width = w;
        height = h;
    }

    public final void showNotify() {
        final int w = getWidth(), h = getHeight();

        if (width != w || height != h) {
            sizeChanged(w, h);
        }

        // The bits of Framework.flags decide whether becoming visible resumes or starts the
        // MIDlet, and whether hiding pauses it or notifies the platform.
        if (0 != (Framework.flags & 1)) {
            framework.resumeRequest();
        }
        if (0 != (Framework.flags & 2)) {
            try {
                framework.startApp();
            } catch (MIDletStateChangeException e) {
            }
        }
    }

    public final void hideNotify() {
        if (0 != (Framework.flags & 8)) {
            framework.pauseGame(false);
        }
        if (0 != (Framework.flags & 4)) {
            framework.notifyPaused();
        }
    }
}
