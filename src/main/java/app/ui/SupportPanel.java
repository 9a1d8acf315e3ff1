/*
 * Draws a fixed customer-support screen on a 128 by 160 area and routes soft-key presses back to
 * the owning canvas view. loadImages must run before paint, and releaseImages and unbind drop the
 * images and the host when the panel is no longer shown.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.draw.ScreenDrawer;
import prirevel.GameCanvasView;

public class SupportPanel {
	private Image buttonImage = null;
	/**
	 * Decides what the handled keys do: true opens the login menu, false sets the host's subState
	 * to -1.
	 */
	private boolean active;	
	private int textColor = 0xfff799;
	private Image titleImage = null;
	private GameCanvasView host = null;
	public SupportPanel(GameCanvasView h) {
		active = true;
		host = h;
	}
	public void releaseImages() {
		titleImage = null;
		buttonImage = null;
	}
	public void unbind() {
		host = null;	
	}
	public void loadImages() {
		titleImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		buttonImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
	}
	public void paint(Graphics g) {
		// Seven lines spaced 15 pixels apart from y 40 put the last line at y 130.
		int x = 1, y = 40, inc = 15;
		g.setClip(0, 0, 128, 160);
		ScreenDrawer.getInstance().drawTitleBar(g, titleImage, "客 服", inc - 3, textColor, 20);
		ScreenDrawer.getInstance().drawIndicators(g, buttonImage, 128, 160, 6, 0, -1, -1, 1, 0);		
		// The text is clipped to height 149, keeping it out of the bottom rows where the key
		// indicators were just drawn.
		g.setClip(0, 0, 128, 149);
		ScreenDrawer.getInstance().drawText(g, "客服电话:", x, y, textColor, 20);
		ScreenDrawer.getInstance().drawText(g, "000-00000000", x, y + inc, textColor, 20);
		ScreenDrawer.getInstance().drawText(g, "官方网站：", x, y + inc * 2, textColor, 20);
		ScreenDrawer.getInstance().drawText(g, "www.example", x, y + inc * 3, textColor, 20);
		ScreenDrawer.getInstance().drawText(g, "E-MAIL:", x, y + inc * 4, textColor, 20);
		ScreenDrawer.getInstance().drawText(g, "support", x, y + inc * 5, textColor, 20);
		ScreenDrawer.getInstance().drawText(g, "@mail.example", x, y + inc * 6, textColor, 20);
	}
	/**
	 * Keys -7 and 8 act alike and all other keys are ignored; host must still be bound, since
	 * unbind sets it to null.
	 */
	private void handleSoftKey(int key) {
		switch(key) {
		case -7:
		case 8: {
			if(active) {
				host.openLoginMenu();
			} else {
				host.subState = -1;
			}
			break;
		}
		default:
			break;
		}
	}
	public void setActive(boolean on) {
		active = on;
	}
	public void onKeyPressed(int key) {
		handleSoftKey(key);
	}
}
