/*
 * Shows one of several fixed sets of text pages chosen by setStage, steps through them with keys
 * and draws a page counter; stage 3 shows a two-entry selectable list instead. setStage must run
 * before paint or onKey, because it fills pages or ruleTitles and loads the three images that
 * paint draws. paint and onKey share the painting and keyHandling flags so that a key is handled
 * only between frames: paint skips a frame while a key is being handled, and onKey waits for a
 * running paint to end. Exit keys hand control back to the game through subState or its open
 * methods, and some of them drop the images.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.entity.Record;
import app.config.UiRenderer;
import app.game.GameWorld;
import prirevel.GameCanvasView;

public class HelpScreen {

	private Image img4 = null;
	private Image img3 = null;
	private GameCanvasView game = null;
	/**
	 * Rows are pages and columns are the lines of one page. drawPage takes the line count from the
	 * first row, so every page is drawn with as many lines as page 0 has.
	 */
	String[][] pages;
	private Image img2;
	/**
	 * When true, the exit key at stage 0 opens the login menu; when false, it only resets subState
	 * and releases images. It is set through setAtStart.
	 */
	private boolean msgXuanze;
	/**
	 * Selects the page set and the key behaviour. Values 0 to 5 are handled; setStage leaves pages
	 * as they were for any other value, and stage 3 fills only ruleTitles.
	 */
	private int aiStartGame;
	private int offsetX;
	private int lineIndex;
	private int offsetY;
	/**
	 * In stage 3 this is the selected list entry rather than a page.
	 */
	private int pageIndex = 0;
	private String[] ruleTitles = null;
	/**
	 * 1 while handleKey runs; paint checks it and draws nothing for that frame.
	 */
	int keyHandling;
	/**
	 * 1 while paint runs; onKey polls it before handling a key.
	 */
	int painting;

	public HelpScreen(GameCanvasView game) {
		img2 = null;
		msgXuanze = true;
		offsetX = 24;
		offsetY = 35;
		pageIndex = 0;
		lineIndex = 0;
		aiStartGame = 0;
		ruleTitles = null;
		pages = null;
		keyHandling = 0;
		painting = 0;
		this.game = game;
	}

	/**
	 * Linear scan that stops at the first Record whose getData equals item; an empty vector gives
	 * false. Every element must be a Record, or the cast fails.
	 */
	public boolean containsItem(Vector vector, String item) {
		boolean contains = false;
		for (int i = 0; i < vector.size(); i++) {
			if (((Record) vector.elementAt(i)).getData().equals(item)) {
				contains = true;
				break;
			} else {
				contains = false;
			}
		}
		return contains;
	}

	/**
	 * Drops the images and pages, so a later paint needs setStage to run again first.
	 */
	public void releaseImages() {
		img3 = null;
		img2 = null;
		pages = null;
		img4 = null;
	}

	public void releaseGame() {
		game = null;
	}

	private void drawPage(Graphics g) {
		int x = 5;
		int y = 30;
		g.setClip(0, 0, 176, 220);
		for (int i = 0; i < pages[0].length; i++) {
			g.drawString(pages[pageIndex][i], offsetX + x, offsetY + y + lineIndex * 18, 0);
			lineIndex++;
		}
		// lineIndex only spaces the lines within one call; resetting it makes the next frame start
		// at the top again.
		lineIndex = 0;
		g.drawString((new StringBuffer()).append("").append(pageIndex + 1).toString(), 72, 160, 0);
		g.drawString((new StringBuffer()).append("/").append(pages.length).toString(), 86, 160, 0);
	}

	/**
	 * Stages 4 and 5 load the same pages and differ only in paint (title and slot icons) and in
	 * handleKey.
	 */
	public void setStage(int stage) {
		aiStartGame = stage;
		if (aiStartGame == 0)
			pages = (new String[][] {
					new String[] { "    \u8FD9\u662F\u4E00\u6B3E\u4EE5", "\u865A\u6784\u7684\u4F20\u5947\u4E16\u754C", "\u4E3A\u80CC\u666F\u7684\u5927\u578B\u89D2",
							"\u8272\u626E\u6F14\u7F51\u7edc\u6E38\u620F", "\u3002\u5728\u6E38\u620F\u4E16\u754C\u4E2D" },
					new String[] { "\uFF0C\u73A9\u5BB6\u53EF\u4EE5\u5728\u57CE", "\u9547\u4E2D\u8FDB\u884C\u4EA4\u6D41\u3001", "\u4EA4\u6613\u3001\u63A5\u4EFB\u52A1\u3002",
							"\u800C\u5728\u91CE\u5916\u548C\u6D1E\u7A9F", "\u4E2D\u5386\u7EC3\u81EA\u5DF1\u3002" },
					new String[] { "\u57FA\u672C\u64CD\u4F5C\u5982\u4E0B\uFF1A", "1.\u6E38\u620F\u4E3B\u754C\u9762\uFF1A", "\u65B9\u5411\u952E:\u79FB\u52A8\u4EBA\u7269",
							"\u53F3\u8F6F\u952E:\u9000\u51FA\u83DC\u5355", "\u5DE6\u8F6F\u952E:\u6E38\u620F\u83DC\u5355" },
					new String[] { "\u4E2D\u952E\uFF1A\u663E\u793A\u540D\u79F0", "\u6309\u53F3\u8F6F\u952E\u53EF\u4EE5\u76F4", "\u63A5\u9000\u51FA\u6E38\u620F", "2.\u6218\u6597\u754C\u9762",
							"\u5DE6\u53F3\u65B9\u5411\u952E\u4E2D\u952E" },
					new String[] { "\uFF1A\u64CD\u4F5C", "3.\u83DC\u5355\u754c\u9762", "\u65B9\u5411\u952E:\u79FB\u52A8\u5149\u6807", "\u53F3\u8F6F\u952E:\u53D6\u6D88", "\u4E2D\u952E\u5DE6\u8F6F\u952E:\u786E\u5B9A" } });
		else if (aiStartGame == 1)
			pages = (new String[][] { new String[] { "     \u6B22\u8FCE\u4F60\u8FDB\u5165", "\u5929\u5173\uFF0C\u4F60\u53EF\u4EE5\u9009", "\u62E9\u62B5\u62BC1\uFF5E5\u4E2A\u5B9D", "\u77F3\u8FDB\u884C\u6E38\u620F\uFF0C\u5F00","\u59CB\u540E\u8FD9\u91CC\u4F1A\u51FA\u73B0" },
					new String[] { "8\u4E2A\u602A\u7269\u548C\u4F60\u6218", "\u6597\uFF0C\u5982\u679C\u4F60\u5931\u8D25", "\u4E86\uFF0C\u53EF\u9009\u62E9\u518D\u6311", "\u6218\u6216\u8005\u79BB\u5F00\u3002\u5982",
							"\u679C\u80DC\u4E86\uFF0C\u4F60\u5C06\u4F1A" },
					new String[] { "\u5F97\u5230\u5956\u52B1\uFF0C\u540C\u65F6", "\u602A\u7269\u4F1A\u53D8\u6210\u4E00\u4E2A", "\u5377\u8F74\uFF0C\u6253\u5F00\u5377\u8F74",
							"\u4F60\u5C31\u80FD\u8FDB\u5165\u7B2C\u4E8C", "\u5173\u3002" } });
		else if (aiStartGame == 2)
			pages = (new String[][] { new String[] { "\u6253\u5F00\u5377\u8F74\u540E\uFF0C\u4F60", "\u731C\u4E00\u4E0B\u5377\u8F74\u4E2D\u753B", "\u7684\u662F\u4EC0\u4E48\u3002\u9009\u62E9",
							"\u201C\u500D\u6BD4\u201D,\u201C\u5E73\u6BD4", "\u201D,\u201C\u534A\u6BD4\u201D\uFF0C\u51B3" },
					new String[] { "\u5B9A\u6295\u5165\u8D44\u672C\u7684\u6BD4", "\u7387\u3002\u9009\u62E9\u7537\u6216\u8005", "\u5973\uFF0C\u9009\u5B9A\u540E\u6309\u8F6F",
							"\u952E\u201C\u5F00\u59CB\u201D\u4F60\u4E5F", "\u53EF\u4EE5\u5728\u4EFB\u4F55\u65F6\u5019" },
					new String[] { "\u6309\u4E0B\u53F3\u8F6F\u952E\u201C\u9000", "\u51FA\u201D\u7B2C\u4E8C\u5173\u7684\u6311", "\u6218\u3002", "", "" } });
		else if (aiStartGame == 3)
			ruleTitles = (new String[] { "\u7b2c\u4e00\u5173\u7684\u89c4\u5219", "\u7b2c\u4e8c\u5173\u7684\u89c4\u5219" });
		else if (aiStartGame == 4)
			pages = (new String[][] { new String[] { "\u4F60\u6BCF\u5929\u6709\u4E00\u6B21\u673A", "\u4F1A\u6765\u6211\u8FD9\u91CC\u7948\u798F",
					"\uFF0C\u6211\u5C06\u62FF\u8D70\u4F60\u5168", "\u90E8\u7684\u7948\u798F\u5723\u6C34\uFF0C",
					"\u7136\u540E\u770B\u770B\u80FD\u4E3A\u4F60" }, new String[] {
							"\u7948\u6C42\u5230\u4EC0\u4E48\u7279\u522B", "\u7684\u793C\u7269\u3002\u5F53\u7136\uFF0C",
							"\u4F60\u5E26\u6765\u7684\u5723\u6C34\u8D8A", "\u591A\uFF0C\u7948\u798F\u7684\u6548\u679C",
							"\u8D8A\u597D\u3002" } });
		else if (aiStartGame == 5)
			pages = (new String[][] { new String[] { "\u4F60\u6BCF\u5929\u6709\u4E00\u6B21\u673A", "\u4F1A\u6765\u6211\u8FD9\u91CC\u7948\u798F",
					"\uFF0C\u6211\u5C06\u62FF\u8D70\u4F60\u5168", "\u90E8\u7684\u7948\u798F\u5723\u6C34\uFF0C",
					"\u7136\u540E\u770B\u770B\u80FD\u4E3A\u4F60" }, new String[] {
							"\u7948\u6C42\u5230\u4EC0\u4E48\u7279\u522B", "\u7684\u793C\u7269\u3002\u5F53\u7136\uFF0C",
							"\u4F60\u5E26\u6765\u7684\u5723\u6C34\u8D8A", "\u591A\uFF0C\u7948\u798F\u7684\u6548\u679C",
							"\u8D8A\u597D\u3002" } });
		// The images load for every stage, including stage 3.
		img3 = UiRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
		img2 = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		img4 = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
	}

	public void paint(Graphics g) {
		if (keyHandling == 1)
			return;
		painting = 1;
		// Only stage 0 tiles the background image; the other stages draw no background here.
		if (aiStartGame == 0)
			UiRenderer.getInstance().tileFullScreen(g, img3);
		String title = "";
		int center = 0;
		// Stage 5 gets an empty title with offset 0; every other stage gets the fixed title with
		// offset 12.
		if (aiStartGame == 5) {
			title = "";
			center = 0;
		} else {
			title = "\u5E2E \u52A9";
			center = 12;
		}
		UiRenderer.getInstance().drawTitleBar(g, img2, title, center, 0xfff799, 20);
		// Stage 5 passes 1 and 2 in the slot arguments where the other stages pass -1 and 1.
		if (aiStartGame == 5)
			UiRenderer.getInstance().drawSlotIcons(g, img4, 176, 220, 6, 0, 1, -1, 2, 0);
		else
			UiRenderer.getInstance().drawSlotIcons(g, img4, 176, 220, 6, 0, -1, -1, 1, 0);
		if (aiStartGame != 3)
			drawPage(g);
		else {
			// Stage 3 draws ruleTitles starting at (44, 95), passing 30 and pageIndex as the
			// selection.
			UiRenderer.getInstance().drawSelectableList(g, ruleTitles, offsetX + 20, offsetY + 60, 30, pageIndex, 0xffff00, 0);
		}
		painting = 0;
	}

	private void handleKey(int code) {
		switch (code) {
		// Codes -6 and 8 confirm. In stage 3 they open the role screen with 1 or 2, depending on
		// the selected entry; in stage 5 they try a blessing, but only while game.canPray is set.
		case -6:
		case 8:
			if (aiStartGame == 3)
				if (pageIndex == 0)
					game.openRoleScreen("2", 1);
				else
					game.openRoleScreen("2", 2);
			// Both checks must pass: the player holds an item whose data is "831", and player.mode
			// is above 7. Otherwise a tip is raised with code 36 (no such item) or 37 (mode 7 or
			// less), and subState is reset.
			if (aiStartGame == 5 && game.canPray)
				if (containsItem(GameWorld.getInstance().player.items, "831")) {
					if (GameWorld.getInstance().player.mode > 7) {
						// consume one item "831" before praying
						for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
							Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
							if (item.getData().equals("831")) {
								// Breaking right after removeElement removes only the first match
								// and avoids walking on over the shifted vector.
								GameWorld.getInstance().player.items.removeElement(item);
								break;
							}
						}

						game.requestBlessing();
						// Clearing canPray after the request makes later confirms in stage 5 do
						// nothing until it is set again.
						game.canPray = false;
					} else {
						game.subState = -1;
						game.tipCode = 37;
						game.showTip = true;
					}
				} else {
					game.subState = -1;
					game.tipCode = 36;
					game.showTip = true;
				}
			break;

		// Code 1 steps back with wrap: from entry 0 of a 5-page set it goes to 4. Stage 3 wraps
		// over the two ruleTitles instead.
		case 1:
			if (aiStartGame == 3) {
				pageIndex--;
				if (pageIndex < 0)
					pageIndex = ruleTitles.length - 1;
			} else {
				pageIndex--;
				if (pageIndex < 0)
					pageIndex = pages.length - 1;
			}
			break;

		// Code 6 steps forward and wraps to 0 past the last page or entry.
		case 6:
			if (aiStartGame == 3) {
				pageIndex++;
				if (pageIndex > ruleTitles.length - 1)
					pageIndex = 0;
			} else {
				pageIndex++;
				if (pageIndex > pages.length - 1)
					pageIndex = 0;
			}
			break;

		// Code -7 leaves the screen. Stages 3, 4 and 5, and stage 0 with msgXuanze false, reset
		// subState and release images. Stage 0 with msgXuanze true opens the login menu. Stages 1
		// and 2 open the role screen with 3.
		case -7:
			if (aiStartGame == 3) {
				game.subState = -1;
				releaseImages();
			} else if (aiStartGame == 0) {
				if (msgXuanze)
					game.openLoginMenu();
				else {
					game.subState = -1;
					releaseImages();
				}
			} else if (aiStartGame == 4 || aiStartGame == 5) {
				game.subState = -1;
				releaseImages();
			} else
				game.openRoleScreen("2", 3);
			break;
		}
	}

	public void setAtStart(boolean msgXuanze) {
		this.msgXuanze = msgXuanze;
	}

	/**
	 * Spins in 10 ms sleeps while a paint is in progress, then sets keyHandling around handleKey
	 * so that paint skips frames meanwhile. The flags are plain ints, and an exception during
	 * sleep only ends that sleep.
	 */
	public void onKey(int keyCode) {
		// wait until the current paint has finished
		while (painting == 1)
			try {
				Thread.currentThread();
				Thread.sleep(10L);
			} catch (Exception exception) {
			}
		keyHandling = 1;
		handleKey(keyCode);
		keyHandling = 0;
	}
}
