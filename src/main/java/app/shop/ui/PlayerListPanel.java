/*
 * Shows a scrolling list of player names and levels, sends a CMD_88 request for the highlighted
 * player and handles the reply. loadResources borrows both arrays from session.hud, paint draws up
 * to maxRows of them from scrollOffset on, and onKey moves the highlight or sends the request. A
 * successful reply fills session.hud.slots, calls session.openNpcTalk with two texts and empties
 * the list; a failed one shows a not-online message.
 */
package app.shop.ui;

import app.net.ResponseListener;
import app.net.PacketReader;
import app.draw.ScreenDrawer;
import app.game.GameWorld;
import app.game.entity.Record;
import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

public class PlayerListPanel implements ResponseListener {

	public PlayerListPanel(GameCanvasView canvas) {
		
		this.buttonImage = null;
		this.titleImage = null;
		this.originX = 0;
		this.originY = 0;
		this.rowHeight = 19;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.playerNames = null;
		this.playerLevels = null;
		this.maxRows = 5;
		this.loading = false;
		this.statusTick = 0;
		this.session = null;
		this.session = canvas;
	}

	public void release() {
		this.playerNames = null;
		this.playerLevels = null;
		this.buttonImage = null;
		this.titleImage = null;
		System.gc();

	}

	public void detach() {
		this.session = null;
		System.gc();
	}

	public void onError(int tick) {
		loading = false;

	}

	/**
	 * The arrays are shared with session.hud, not copied; a null hud column keeps the panel's
	 * previous array.
	 */
	public void loadResources() {
		this.buttonImage = ScreenDrawer.getInstance().loadImageAtOffset("/res/bin/butl2.bin", 0L);
		this.titleImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		this.originX = 22;
		this.originY = 35;
		if (session.hud.firstColumn != null) {
			this.playerNames = session.hud.firstColumn;
		}
		if (session.hud.secondColumn != null) {
			this.playerLevels = session.hud.secondColumn;

		}

	}

	public void paint(Graphics g) {
		final int KOFF_X = 25;
		final int KOFF_Y = 18;
		final int textX = 10 + KOFF_X - 3;
		final int textY = 36;

		// 绘制标题
		ScreenDrawer.getInstance().drawTitleBar(g, titleImage, "玩 家", 8, 0xFFF799, 20);
		ScreenDrawer.getInstance().drawIndicators(g, buttonImage, 128, 160, 6, 0, 1, -1, 2, 60);
		if (playerNames == null) {
			return;
		}
		g.setClip(0, 0, 128, 160);
		int i = 0;
		int rowOffset = 0;
		// 绘制玩家列表项
		for (; i < (playerNames.length > maxRows ? maxRows : playerNames.length); i++, rowOffset++) {
			// rowOffset rises with i, so the highlight lands on visible row selectedIndex.
			final int color = selectedIndex == rowOffset ? 0xFFFF00 : 0xD7D7D7;
			// With originX 22 and originY 35, row i sits at y 47 + 19i, names at x 14 and levels
			// at x 79; levels use the same index, so playerLevels must be at least as long as
			// playerNames.
			ScreenDrawer.getInstance().drawText(g, this.playerNames[i + scrollOffset], originX + textX - 16 - 24, originY - 24 + textY + i * rowHeight, color, 20);
			ScreenDrawer.getInstance().drawText(g, "Lv  " + this.playerLevels[i + scrollOffset], originX + textX + 60 - 16 - 24 + 5, originY - 24 + textY + i * rowHeight,
					color, 20);
		}
		if (loading == true) { // 数据处理中
			drawStatus(g, "数据处理中");
		}
		if (isPlayUnvisible == true) { // 玩家不在线
			drawStatus(g, "玩家不在线");
		}
	}

	private void drawStatus(Graphics g, String status) {
		int x = originX + 4;
		int y = originY + 56;
		final int offsetX = 9;
		final int offsetY = 11;
		ScreenDrawer.getInstance().drawPanel(g);
		ScreenDrawer.getInstance().drawText(g, status, x + offsetX - 10 - 10, y + offsetY - 45, 0xD7D7D7, 20);
		// statusTick rises once per call, so the dots show on every other call and blink; only the
		// loading text gets them.
		if (status.equals("数据处理中")) {
			if (statusTick % 2 == 0) {
				g.setClip(0, 0, 128, 160);
				ScreenDrawer.getInstance().drawText(g, "....", x + offsetX + 70 - 10, y + offsetY - 45, 0xD7D7D7, 20);
			}
		}
		statusTick++;
		// Both messages share the counter, which wraps at 30 and clears isPlayUnvisible, so the
		// not-online message lasts at most 30 status draws while the loading message stays as long
		// as loading is set.
		if (statusTick == 30) {
			isPlayUnvisible = false;
			statusTick = 0;
		}

	}

	private void handleKey(int keyCode) {
		int i = 0;
		switch (keyCode) {
		// Down (6, the MIDP Canvas.DOWN value) moves the highlight until the last visible row,
		// then scrolls: with 8 names and maxRows 5, selectedIndex stops at 4 and scrollOffset at
		// 3, showing names 3 to 7; with 3 names the highlight stops at 2 and nothing scrolls.
		case 6:
			if (playerNames != null) {
				if (selectedIndex < maxRows - 1) {
					if (selectedIndex < playerNames.length - 1)
						selectedIndex++;

				} else {
					if (scrollOffset < playerNames.length - maxRows) {
						scrollOffset++;
					}
				}
			}
			break;
		case 1:
			if (playerNames != null) {
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					if (scrollOffset > 0)
						scrollOffset--;

				}
			}
			break;
		case 8:
		// loading stays true until onPacket sees a CMD_88 reply or onError runs, and onKey ignores
		// every key while it is set.
		case -6:
			if (playerNames != null) {
				loading = true; // 请求中
				// The request carries the player's position, the name at selectedIndex +
				// scrollOffset, the session's user, role and map, and this panel.
				i = GameWorld.getInstance().player.getX();
				int j = GameWorld.getInstance().player.getY();
				CommandQueue.getInstance().enqueue(ProtocolCodes.CMD_88, i, j, 0L, 0L, 0L, 0L, playerNames[selectedIndex + scrollOffset], session.userName, session.roleName,
						session.mapId, null, null, this);
			}
			break;
		// Clearing the hud columns too keeps the next loadResources from bringing the closed list
		// back.
		case -7:
			this.playerNames = null;
			this.playerLevels = null;
			session.hud.firstColumn = null;
			session.hud.secondColumn = null;
			session.subState = -1;

			break;
		default:
			break;
		}
	}

	public void onKey(int keyCode) {

		if (loading == false) // 请求中 不接受 按键
			handleKey(keyCode);

	}

	/**
	 * Reads fields in packet order: reply code, status, two texts, a record count, then per record
	 * a long, a string and two ints. Replies with another first code leave loading as it was;
	 * every path returns 0.
	 */
	public int onResponse(PacketReader msg) throws Exception {
		int nextTag = 0;
		int nextScreen = -1;
		if (msg.readCode() == ProtocolCodes.CMD_88) {

			if (msg.readCode() == ProtocolCodes.STATE_0) {
				String firstText = msg.readString();
				String secondText = msg.readString();
				int recordCount = msg.readInt();
				// Each successful reply replaces the slots; records with raw values other than 1
				// to 6 are dropped.
				session.hud.slots = new Record[8];

				for (int n = 0; n < recordCount; n++) {

					long timeStamp = msg.readLong();
					String record = msg.readString();
					int count = msg.readInt(); // 个数
					int times = msg.readInt();
					Record stat = null;
					stat = Record.createRecord(record);
					stat.setTimeStamp(timeStamp);
					stat.onCountChanged(count);
					stat.onTypeChanged(times);
					if (stat.getRawRecord().equals("1"))
						session.hud.slots[0] = stat;
					if (stat.getRawRecord().equals("2"))
						session.hud.slots[1] = stat;
					if (stat.getRawRecord().equals("3"))
						session.hud.slots[2] = stat;
					// The first raw value 5 goes to slot 3 and later ones to slot 5, so with three
					// such records the third overwrites the second; value 6 fills slots 6 and 7
					// alike.
					if (stat.getRawRecord().equals("5")) {
						if (session.hud.slots[3] == null) {
							session.hud.slots[3] = stat;
						} else {
							session.hud.slots[5] = stat;
						}
					}

					if (stat.getRawRecord().equals("4"))
						session.hud.slots[4] = stat;
					if (stat.getRawRecord().equals("6")) {
						if (session.hud.slots[6] == null) {
							session.hud.slots[6] = stat;
						} else {
							session.hud.slots[7] = stat;
						}
					}
				}
				loading = false;// 接收数据结束
				session.openNpcTalk(firstText, secondText, 1);
				this.playerNames = null;
				this.playerLevels = null;
				session.hud.firstColumn = null;
				session.hud.secondColumn = null;
			} else {
				// Any status but STATE_0 keeps the list open and raises the not-online message.
				loading = false;
				isPlayUnvisible = true;
			}
		}
		return nextTag;
	}

	private Image buttonImage;

	private Image titleImage;
	private int originX;

	private int originY;
	private int rowHeight;

	private int selectedIndex;
	private int scrollOffset;

	private String[] playerNames;

	private String[] playerLevels;
	private int maxRows;
	private boolean loading;

	private boolean isPlayUnvisible;
	private int statusTick;
	private GameCanvasView session;

}
