/*
 * Role selection screen for up to two roles held in canvas.roles, with Create and Delete actions
 * below them. loadImages must run before paint, because paint reads the size of barImage. On every
 * paint, drawRoles re-reads the role list and fills roleCount and the role fields, and drawChoices
 * then highlights the item for the current state. Keys move state; confirming opens the create or
 * delete screen or sends request 54 for the chosen role. The back key sends request 125.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.api.ActionListener;
import app.core.api.NetMessage;
import app.draw.ScreenDrawer;
import app.protocol.NetClient;
import prirevel.GameCanvas;

public class RoleSelectScreen implements ActionListener {

	/**
	 * Both page flags are false after DOWN, and UP sets secondPage. So LEFT and RIGHT choose a
	 * role slot from the top row, or from the start, and choose Create or Delete after DOWN.
	 */
	private boolean secondPage = false;
	private boolean firstPage = true;
	private boolean showCreateError = false;
	private boolean showDeleteError = false;
	private boolean showSystemError = false;
	private int roleCount = 0;
	private RoleInfo singleRole = null;
	private RoleInfo firstRole = null;

	private RoleInfo secondRole = null;

	private RoleInfo selectedRole = null;

	private static final int STATE_CREATE = 1;
	private static final int STATE_DELETE = 2;
	private static final int STATE_SELECT_FIRST = 3;
	private static final int STATE_SELECT_SECOND = 4;

	/**
	 * state is both the highlighted item and what confirm acts on. drawChoices forces it to
	 * STATE_CREATE on every paint while roleCount is 0, so any key that moves it is undone on the
	 * next paint.
	 */
	private int state = STATE_SELECT_FIRST;

	private int choiceWidth = 0;
	private int choiceHeight = 0;

	private int leftBoxX = 20;
	private int rightBoxX = 70;

	private int boxY = 65;

	private int createTextX = 25;
	private int createTextY = 100;

	private int deleteTextX = 69;
	private int deleteTextY = 100;

	private int errX = 0;
	private int errY = 0;

	private int errTextX = 9;
	private int errTextY = 13;

	private int originX = 0, originY = 0;
	private Image barImage = null;
	private Image okCancelImage = null;
	private Image choicePlayerImage = null;
	private Image l2Image = null;
	private Image choiceCreatImage = null;
	private GameCanvas canvas = null;
	private int textColor = 0xd7d7d7;
	/**
	 * Each visible error panel takes one off per paint. One panel lasts 30 paints, and two panels
	 * shown together clear after 15.
	 */
	private int messageTimer = 30;
	private int blinkTick = 0;

	public RoleSelectScreen(GameCanvas c) {
		this.canvas = c;
	}

	public void releaseImages() {

		l2Image = null;
		barImage = null;
		okCancelImage = null;
		choicePlayerImage = null;
		choiceCreatImage = null;
	}

	public void releaseRefs() {
		singleRole = null;
		firstRole = null;
		secondRole = null;
		selectedRole = null;
		canvas = null;
	}

	private void drawCreateError(Graphics g) {
		ScreenDrawer.getInstance().drawPanel(g);
		ScreenDrawer.getInstance().drawText( 
				g, "不能创建", errX + errTextX, errY + errTextY, textColor,
				g.LEFT | g.TOP);

	}

	private void drawCreateIcon(Graphics g) {
		ScreenDrawer.getInstance().drawImageAt( g, choiceCreatImage,
				originX + 16, originY + 100, g.LEFT | g.TOP);
	}

	private void drawDeleteError(Graphics g) {
		ScreenDrawer.getInstance().drawPanel(g);
		ScreenDrawer.getInstance().drawText( g, "不能删除", errX + errTextX,
				errY + errTextY, textColor, g.LEFT | g.TOP);

	}

	private void drawSystemError(Graphics g) {
		ScreenDrawer.getInstance().drawPanel(g);
		ScreenDrawer.getInstance().drawText( g, "系统错误", errX + errTextX,
				errY + errTextY, textColor, g.LEFT | g.TOP);

	}

	private void drawLabels(Graphics g) {

		int x = 35;
		int y = 42;
		g.setColor(0xffff00);
		g.drawString(canvas.shownName, originX + x, originY + y, g.LEFT | g.TOP);

		g.setColor(0xd7d7d7);

		//创建
		g.drawString("创建", originX + createTextX, originY + createTextY, g.LEFT | g.TOP);

		//删除
		g.drawString("删除", originX + deleteTextX, originY + deleteTextY, g.LEFT | g.TOP);

	}

	/**
	 * Returns the offset of a portrait within choicePlayerImage, which is drawn with a cut width
	 * of choiceWidth / 4, that is 32. Sex "1" with occupation "1" gives 0 when selected and 32
	 * otherwise. Any other sex gives 64 or 96. Sex "1" with another occupation gives 0 in both
	 * cases. sex must be non-null.
	 */
	public int getChoiceOffset(String sex, String occu, boolean slected) {
		int x = 0;
		if (slected) {
			if (sex.equals("1")) {
				if (occu.equals("1")) {
					x = 0;
				}
			} else {
				x = 64;
			}
		} else {
			if (sex.equals("1")) {
				if (occu.equals("1")) {
					x = 32;
				}
			} else {
				x = 96;
			}
		}

		return x;

	}

	public void loadImages() {

		// 加载背景l2
		l2Image = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");

		choicePlayerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_ChoicePlayer.bin");

		barImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");

		//确定/返回
		okCancelImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");

		//创建角色图片
		choiceCreatImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_ChoiceCreat.bin");

		originX = 0;
		originY = 0;

		// Error text is drawn at errX + errTextX, errY + errTextY, which with the origin at 0 is
		// (13, 69).
		errX = originX + 4;
		errY = originY + 56;

		choiceWidth = 128;
		choiceHeight = 48;

		canvas.shownName = "角色名称";
	}

	public void onAction(int actionID) {
	}

	/**
	 * drawRoles must run before drawChoices within one paint, because it refreshes roleCount and
	 * the singleRole, firstRole and secondRole fields that drawChoices dereferences.
	 */
	public void paint(Graphics g) {
		int height;
		int width;
		int startX;
		int startY;
		int barWidth = 96;

		width = barImage.getWidth();
		height = barImage.getHeight();
		startX = 16;
		startY = 42;

		// 标题
		ScreenDrawer.getInstance().drawTitleBar( g, l2Image, "选 择", 8, 0x00fff799, g.LEFT
				| g.TOP);

		ScreenDrawer.getInstance()
				.drawIndicators(g, okCancelImage, 128, 160, 6, 0, 1, 3, 3, 0);

		ScreenDrawer.getInstance().drawRepeatedRows( g, barImage, 1,
				originX + startX - 2, originY + startY, barWidth, width / 3,
				// 每次拷贝的宽度
				height,
				// 每次拷贝的高度
				0
		);

		// The clip stops at y 149 until drawChoices widens it to 160 for Create or Delete.
		g.setClip(0, 0, 128, 149);
		//角框
		g.setColor(0xd7d7d7);
		g.drawRect(leftBoxX, boxY, 31, 31);
		g.drawRect(rightBoxX, boxY, 31, 31);
		//创建图标
		drawCreateIcon(g);
		//标题
		drawLabels(g);
		//头像
		drawRoles(g);
		//角色选择框
		drawChoices(g);

		if (showCreateError) {

			drawCreateError(g);
			messageTimer--;
		}

		if (showDeleteError) {
			drawDeleteError(g);
			messageTimer--;
		}

		if (showSystemError) {

			drawSystemError(g);
			messageTimer--;
		}

		if (messageTimer == 0) {
			showCreateError = false;
			showDeleteError = false;
			showSystemError = false;
			messageTimer = 30;
		}
	}

	private void drawChoices(Graphics g) {
		if (roleCount == 0) {
			canvas.shownName = "角色名称";
			state = STATE_CREATE;
		}

		int idx = 0;

		if (blinkTick < 5) {
			idx = 0;
		} else if (blinkTick > 5 && blinkTick < 10) {
			idx = 1;
		} else if (blinkTick > 15) {
			idx = 2;
			if (blinkTick == 20) {
				blinkTick = 0;
			}
		}

		switch (state) {
		case STATE_CREATE:
			g.setClip(0, 0, 128, 160);
			g.setColor(0xffff00);

			g.drawString("创建", originX + createTextX, originY + createTextY, g.LEFT | g.TOP);

			break;

		case STATE_DELETE:
			g.setClip(0, 0, 128, 160);

			g.setColor(0xffff00);
			g.drawString("删除", originX + deleteTextX, originY + deleteTextY, g.LEFT | g.TOP);

			break;

		case STATE_SELECT_FIRST:

			// Draws the selected portrait over the left box for the role in slot 0. With one role,
			// the right slot never gets this highlight.
			if (roleCount == 1) {
				canvas.shownName = singleRole.getName();

				int py = getChoiceOffset(singleRole.getSex(), singleRole.getOccupation(), true);

				ScreenDrawer.getInstance().drawClippedImage( g, choicePlayerImage, leftBoxX,
						boxY, py, 0, choiceWidth / 4,
						choiceHeight, g.LEFT | g.TOP);

			} else if (roleCount == 2) {
				canvas.shownName = firstRole.getName();
				int py = getChoiceOffset(firstRole.getSex(), firstRole.getOccupation(), true);

				ScreenDrawer.getInstance().drawClippedImage( g, choicePlayerImage, leftBoxX,
						boxY, py, 0, choiceWidth / 4,
						choiceHeight, g.LEFT | g.TOP);

			}

			break;

		case STATE_SELECT_SECOND:

			if (roleCount == 2) {
				canvas.shownName = secondRole.getName();
				int py = getChoiceOffset(secondRole.getSex(), secondRole.getOccupation(), true);

				ScreenDrawer.getInstance().drawClippedImage( g, choicePlayerImage,
						rightBoxX, boxY, py, 0, choiceWidth / 4,
						choiceHeight, g.LEFT | g.TOP);

			}

			break;

		}
		blinkTick++;
	}

	private void handleKey(int keyCode) {
		switch (keyCode) {
		case Canvas.UP:
			firstPage = false;
			secondPage = true;

			if (state == STATE_CREATE) {
				state = STATE_SELECT_FIRST;
			}

			if (state == STATE_DELETE) {
				state = STATE_SELECT_SECOND;
			}

			break;

		case Canvas.LEFT:
			if (secondPage) {
				state = STATE_SELECT_FIRST;
				break;
			}
			if (firstPage) {
				state = STATE_SELECT_FIRST;
				break;
			}

			state = STATE_CREATE;
			break;

		case Canvas.DOWN:
			firstPage = false;
			secondPage = false;

			if (state == STATE_SELECT_FIRST) {
				state = STATE_CREATE;
			}

			if (state == STATE_SELECT_SECOND) {
				state = STATE_DELETE;
			}

			break;
		case Canvas.RIGHT:
			if (secondPage) {
				state = STATE_SELECT_SECOND;
				break;
			}
			if (firstPage) {
				state = STATE_SELECT_SECOND;
				break;
			}
			state = STATE_DELETE;

			break;
		// Confirm clears any system error first. Create opens screen 5 only while fewer than two
		// roles exist, and Delete opens screen 6 only when at least one exists; otherwise the
		// matching error panel shows. A role slot is confirmed only if canvas.roles has an entry
		// at that index: its name and id are copied to the canvas and request 54 is sent with them
		// and "3".
		case -6:
		case Canvas.FIRE:
			showSystemError = false;
			if (state == STATE_CREATE) {
				if (roleCount < 2) {
					//创建角色
					canvas.switchScreen(5);
					canvas.prepareCreate();
				} else {
					//不能创建
					showCreateError = true;

				}
			}

			if (state == STATE_DELETE) {
				if (roleCount != 0) {
					//删除角色
					canvas.switchScreen(6);
				} else {
					//不能删除
					showDeleteError = true;
				}

			}

			if (state == STATE_SELECT_FIRST) {
				int idx = 0;

				if (canvas.roles.size() > 0) {
					selectedRole = (RoleInfo) canvas.roles.elementAt(0);
					canvas.roleName = selectedRole.getName();
					canvas.roleId = selectedRole.getRoleId();

					canvas.showMessage("正在请求进入游戏");

					canvas.prepareRequest();

					NetClient.getInstance().sendRequest(54, canvas.userId, selectedRole
									.getName(),
							selectedRole.getRoleId(), "3", null, null,
							canvas);

				}

			}
			if (state == STATE_SELECT_SECOND) {
				int idx = 0;

				if (canvas.roles.size() > 1) {
					selectedRole = (RoleInfo) canvas.roles.elementAt(1);

					canvas.roleName = selectedRole.getName();
					canvas.roleId = selectedRole.getRoleId();

					canvas.showMessage("正在请求进入游戏");

					canvas.prepareRequest();

					NetClient.getInstance().sendRequest(54, canvas.userId, selectedRole
									.getName(),
							selectedRole.getRoleId(), "3", null, null,
							canvas);

				}

			}

			break;
		// Back sends request 125 with this screen as the last argument; onMessage checks replies
		// for that id.
		case -7:
			canvas.prepareRequest();
			NetClient.getInstance().sendRequest(125, canvas.userId, null, null, null, null, null, this);

			break;

		}

	}

	/**
	 * Reads the message id first. For 125 it reads a result: non-zero returns -2 without exiting,
	 * zero calls handleExit("0") and returns 0. Any other id returns 0 after the single read.
	 */
	public int onMessage(NetMessage nm) throws Exception {
		int reason = 0;
		int result = 0xffffffff;
		if (nm.readInt() == 125) {
			if (nm.readInt() != 0) { // 取出返回参数1:result
				return -2;
			}

			System.out.println("Exit Game 2 successful!!");
			canvas.handleExit("0");
		}

		return reason;

	}

	private void drawRoles(Graphics g) {
		// roleCount is refreshed from canvas.roles on every paint. Counts above 2 draw no
		// portraits here, and drawChoices has no branch for them either.
		roleCount = canvas.roles.size();
		int idx = 0;
		switch (roleCount) {
		case 0:
			break;
		case 1:
			singleRole = (RoleInfo) canvas.roles.elementAt(0);
			int py = getChoiceOffset(singleRole.getSex(), singleRole.getOccupation(), false);
			ScreenDrawer.getInstance().drawClippedImage( g, choicePlayerImage, leftBoxX, boxY,
					py, 0, choiceWidth / 4,
					choiceHeight, g.LEFT | g.TOP);

			break;
		case 2:
			firstRole = (RoleInfo) canvas.roles.elementAt(0);
			secondRole = (RoleInfo) canvas.roles.elementAt(1);
			int py0 = getChoiceOffset(firstRole.getSex(), firstRole.getOccupation(), false);
			int py1 = getChoiceOffset(secondRole.getSex(), secondRole.getOccupation(), false);
			ScreenDrawer.getInstance().drawClippedImage( g, choicePlayerImage, leftBoxX, boxY,
					py0, 0, choiceWidth / 4,
					choiceHeight, g.LEFT | g.TOP);
			ScreenDrawer.getInstance().drawClippedImage( g, choicePlayerImage, rightBoxX, boxY,
					py1, 0, choiceWidth / 4,
					choiceHeight, g.LEFT | g.TOP);

			break;
		default:
			break;
		}

	}

	public void handleKeyPress(int keyCode) {
		handleKey(keyCode);
	}
}
