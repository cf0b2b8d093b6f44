/*
 * Canvas base that reports a fixed width of 176 and, once full-screen mode is set through its own
 * setter, a fixed height of 204; its other overrides only forward to Canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {

	public boolean fullScreen = false;

	public BaseCanvas() {
	}

	public void paint(Graphics g) {
	}

	public final int getWidth() {
		return 176;
	}

	public void hideNotify() {
		super.hideNotify();
	}

	public void showNotify() {
		super.showNotify();
	}

	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
	}

	public void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	/**
	 * Records the mode before forwarding, so getHeight can pick between the fixed height and the
	 * platform's height.
	 */
	public final void setFullScreenMode(boolean fullScreen) {
		this.fullScreen = fullScreen;
		super.setFullScreenMode(fullScreen);
	}

	public final int getHeight() {
		if (fullScreen) {
			return 204;
		} else {
			return super.getHeight();
		}
	}
}
