/*
 * Draws a fixed block of about text under a title bar and soft-key indicators, and closes the
 * screen on FIRE or -7 by setting the canvas subState to -1. paint draws the title, the indicators
 * and then one row of items, one string per line. UP and DOWN change which row is shown. The int
 * flags painting and busy are shared by paint and handleKey: handleKey waits while a paint is
 * running, and paint returns at once while a key is being applied.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.draw.ScreenDrawer;
import prirevel.GameCanvasView;

public class AboutScreen {

	private int offsetX = 0;
	private int offsetY = 5;
	private int frame = 0;
	private int selected;

	private int drawIndex = 0;
	private Image buttonImage;
	private Image titleImage = null;
	private GameCanvasView canvas = null;
	private int bgColor = 0x00fff799;
	/**
	 * Each row holds the lines of one page, and drawItems prints every string of row selected 18
	 * pixels apart, starting at y 35 plus offsetY. With offsetY 5, the sixth line lands at y 5 +
	 * 35 + 5*18 = 130.
	 */
	String[][] items = {

	{ "示例互动娱乐", "示例工作室", "示例团队 ", "www.studio.example", "游戏版本:", "1.21" }

	};
	int busy = 0;
	int painting = 0;

	public AboutScreen(GameCanvasView c) {
		selected = 0;
		this.canvas = c;

	}

	public void releaseResources() {
		buttonImage = null;
		titleImage = null;

		items = null;
	}

	public void releaseCanvas() {
		canvas = null;
	}

	private void drawItems(Graphics g) {
		g.setClip(0, 0, 128, 160);

		int x = 1;
		int y = 35;

		for (int i = 0; i < items[0].length; i++) {

			ScreenDrawer.getInstance().drawText(g, items[selected][i], offsetX + x, offsetY + y
					+ (drawIndex * 18), bgColor, g.LEFT | g.TOP);

			drawIndex++;
		}

		drawIndex = 0;

	}

	public void loadImages() {
		// 加载背景
		titleImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");

		buttonImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
	}

	public void paint(Graphics g) {
		if (busy == 1)
			return;
		painting = 1;
		ScreenDrawer.getInstance().drawTitleBar(g, titleImage, "关　于", 8, bgColor, Graphics.LEFT
				| Graphics.TOP);

		ScreenDrawer.getInstance()
				.drawIndicators(g, buttonImage, 128, 160, 6, 0, -1, -1, 1, frame);

		drawItems(g);

		painting = 0;
	}

	private void moveSelection(int key) {
		switch (key) {
		case Canvas.UP:

			selected--;
			if (selected < 0)
				selected = items.length - 1;

			break;

		case Canvas.DOWN:

			selected++;
			if (selected > items.length - 1)
				selected = 0;

			break;
		case Canvas.FIRE:

		case -7:

			canvas.subState = -1;
			break;
		}
	}

	public void handleKey(int key) {

		while (painting == 1) {
			try {
				Thread.currentThread().sleep(10);
			} catch (Exception ex) {
			}
		}

		busy = 1;

		moveSelection(key);

		busy = 0;

	}
}
