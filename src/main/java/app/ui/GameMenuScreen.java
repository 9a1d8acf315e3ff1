/*
 * In-game menu with three labels: back to game, back to town and quit. loadBackground must run
 * before paint, because it loads the background and builds labels, and paint draws them with the
 * selected one in yellow. Keys or taps change selected, and confirming acts on it. Every action
 * path ends by setting the canvas screenIndex to -1.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.api.IndexChooseScene;
import app.draw.ScreenDrawer;
import app.game.GameContext;
import app.protocol.NetClient;
import prirevel.GameCanvas;

/**
 * 游戏内菜单
 */
public class GameMenuScreen {
	private int textColor = 0xd7d7d7;
	private int offsetX = 0;
	private int offsetY = 0;
	private int anchor = Graphics.TOP;
	private int selected = 0;
	private int lineY = 60;

	private Image background = null;
	private GameCanvas canvas = null;
	private String[] labels = null;

	public GameMenuScreen(GameCanvas c) {
		this.canvas = c;
	}

	public void releaseLabels() {
		// 释放该背景图片
		background = null;
		labels = null;
	}

	public void releaseAll() {
		canvas = null;
		System.gc();
	}

	/**
	 * A tap inside x 87..155 picks an entry by y band: 115..129 gives 0, 130..144 gives 1 and
	 * 146..160 gives 2, so y 145 changes nothing. The tap only changes the selection and does not
	 * confirm it.
	 */
	public void handlePress(int x, int y) {
		// 返回游戏
		if (x > 86 && x < 156 && y > 114 && y < 130) {
			setSelected(0);
		}
		// 返回城镇
		if (x > 86 && x < 156 && y > 129 && y < 145) {
			setSelected(1);
		}
		// 退出游戏
		if (x > 86 && x < 156 && y > 145 && y < 161) {
			setSelected(2);
		}
	}

	/**
	 * Uses the same bands as handlePress, but confirms whatever selected already holds rather than
	 * the tapped entry.
	 */
	public void handleHighlight(int x, int y) {
		// 返回游戏
		if (x > 86 && x < 156 && y > 114 && y < 130) {
			onKey(Canvas.FIRE);
		}
		// 返回城镇
		if (x > 86 && x < 156 && y > 129 && y < 145) {
			onKey(Canvas.FIRE);
		}
		// 退出游戏
		if (x > 86 && x < 156 && y > 145 && y < 161) {
			onKey(Canvas.FIRE);
		}
	}

	public void loadBackground() {
		
		// 加载背景
		background = ScreenDrawer.getInstance().loadImageAtOffset("/res/bin/UI_FlowerPattern.bin",
				0);

		this.offsetX = 0;

		this.offsetY = -30;

		labels = new String[3];

		labels[0] = "返回游戏";
		labels[2] = "退出游戏";
		labels[1] = "返回城镇";

	}

	public void paint(Graphics g) {
		final int drawx = 30;
		final int drawy = 77;
		ScreenDrawer.getInstance().drawImageAt(g, background, 0, 40, 0);
		ScreenDrawer.getInstance().drawMenu(g, labels, offsetX + drawx, offsetY + drawy, anchor,
				selected, 0xffff00, 0);
	}

	public void handleKey(int key) {

		switch (key) {
		case Canvas.UP:
			selected--;
			if (selected < 0)
				selected = labels.length - 1;
			break;

		case Canvas.DOWN:
			selected++;
			if (selected > labels.length - 1)
				selected = 0;
			break;

		case Canvas.FIRE:

		case -6:

			switch (selected) {
			case 0: // 回游戏

				canvas.screenIndex = -1;

				break;
			case 1: //回城

			{
				NetClient.getInstance().sendCommand(152, "1", "312", "264", null, null,
						null);

				canvas.screenIndex = -1;
			}
				break;

			case 2: { //退出游戏

				// Quit stops the player first and reads its position after the stop. It then sends
				// request 126 with the user, the role name and those coordinates, passing the
				// canvas as the last argument. inGame and command are cleared after the send call
				// returns.
				canvas.exiting = true;
				GameContext.getInstance().player.stop();
				canvas.screenIndex = -1;
				String x = String.valueOf(GameContext.getInstance().player.getX());
				String y = String.valueOf(GameContext.getInstance().player.getY());
				IndexChooseScene.getInstance().reset();
				NetClient.getInstance().sendRequest(126, canvas.userId, canvas.roleName,
						x, y, null, null, canvas);

				canvas.inGame = false;
				canvas.command = 0;
				break;
			}

			}

			break;

		case -7:
			canvas.screenIndex = -1;
			break;

		}

	}

	public void resetSelection() {
		selected = 0;
	}

	public void setSelected(int i) {
		this.selected = i;
	}

	public void onKey(int keyCode) {
		this.handleKey(keyCode);
	}

}
