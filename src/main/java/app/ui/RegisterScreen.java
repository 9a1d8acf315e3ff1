/*
 * Collects an account, password and nickname, sends them as a registration request and reports the
 * result. setCredentials fills the fields and a masked password. A confirm key checks that all
 * three are non-empty and starts a LoginThread, and the outcome arrives either through onResponse
 * from a packet or through checkRegisterResult polling the thread. On success, both paths store
 * the account, the password and a "true" tag in the record_login store and open the login menu. On
 * failure, they clear the fields and reopen the screen with game.resultCode set, which paint shows
 * for a limited number of frames.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.client.store.RecordFile;
import app.protocol.ProtocolCodes;
import app.config.UiRenderer;
import app.net.LoginThread;
import app.net.PacketReader;
import app.net.ResponseListener;
import prirevel.GameCanvasView;

public class RegisterScreen implements ResponseListener {

	private String account;
	private String password;
	private String nickname;
	private boolean bshowMsg;
	/**
	 * Frames left for the current message; it starts at 30 and is reset to 30 when it runs out.
	 */
	private int messageTimer;
	private int offsetX;
	private int offsetY;
	private Image titleImage;
	private Image buttonImage;
	private Image img;
	/**
	 * Same length as the password and all asterisks; only this is drawn, never the password
	 * itself.
	 */
	private StringBuffer maskedPassword;
	private int counter;
	private int textColor;
	private GameCanvasView game;
	private LoginThread registerThread;
	private Image backImage;

	public RegisterScreen(GameCanvasView game) {
		account = null;
		password = null;
		nickname = null;
		bshowMsg = false;
		messageTimer = 30;
		offsetX = 0;
		offsetY = 0;
		img = null;
		buttonImage = null;
		backImage = null;
		maskedPassword = null;
		counter = 0;
		textColor = 0xfff799;
		this.game = null;
		registerThread = null;
		titleImage = null;
		this.game = game;
	}

	public void releaseImages() {
		img = null;
		buttonImage = null;
		backImage = null;
		titleImage = null;
	}

	/**
	 * After this call game is null, so paint and key handling can no longer run on this instance.
	 */
	public void releaseAll() {
		account = null;
		password = null;
		nickname = null;
		maskedPassword = null;
		game = null;
		System.gc();
	}

	/**
	 * With offsets 24 and 35 the text lands at (43, 132): 28 + 9 - 18 = 19 is added to offsetX,
	 * and 86 + 11 to offsetY.
	 */
	private void drawIncompleteMessage(Graphics g) {
		int x = offsetX + 28;
		int y = offsetY + 86;
		int dx = 9;
		int dy = 11;
		UiRenderer.getInstance().drawPanelBackground(g);
		UiRenderer.getInstance().drawText(g, "\u8BF7\u8F93\u5165\u5B8C\u6574\u4FE1\u606F", (x + dx) - 18, y + dy, textColor, 20);
	}

	private void drawResultMessage(Graphics g) {
		int x = offsetX + 28;
		int y = offsetY + 86;
		UiRenderer.getInstance().drawPanelBackground(g);
		int dx = 9;
		int dy = 9;
		switch (game.resultCode) {
		default:
			break;

		case 0:
			UiRenderer.getInstance().drawText(g, "\u5904\u7406\u9519\u8BEF", (x + dx) - 18, y + dy, textColor, 20);
			break;

		case 7:
			UiRenderer.getInstance().drawText(g, "\u5DF2\u5B58\u5728\u8FD9\u4E2A\u7528\u6237", (x + dx) - 18, y + dy, textColor, 20);
			UiRenderer.getInstance().drawText(g, "\u540D", (x + dx) - 18, y + dy + 11, textColor, 20);
			break;

		case 10:
			if (game.errorDescription != null) {
				String description = game.errorDescription;
				UiRenderer.getInstance().drawText(g, "\u6635\u79F0\u5DF2\u5B58\u5728", (x + dx) - 18, y + dy, textColor, 20);
			}
			break;

		case 11:
			String s1 = game.userId;
			if (game.userId != null)
				UiRenderer.getInstance().drawText(g, (new StringBuffer()).append("\u60A8\u7684ID\u53F7\uFF1A ").append(s1).toString(), (x + dx) - 18, y + dy - 25, textColor, 20);
			break;
		}
	}

	/**
	 * Draws the account and the masked password under their labels, at (62, 87) and (62, 130) once
	 * the offsets are 24 and 35. The nickname is not drawn here.
	 */
	private void drawInputValues(Graphics g) {
		int x1 = 38;
		int y1 = 52;
		int x2 = 38;
		int y2 = 95;
		int x3 = 28;
		int y3 = 133;
		g.setClip(0, 0, 176, 220);
		g.setColor(0xfff799);
		if (account != null)
			g.drawString(account, offsetX + x1, offsetY + y1, 20);
		if (maskedPassword != null)
			g.drawString(maskedPassword.toString(), offsetX + x2, offsetY + y2, 20);
	}

	private void drawInputLabels(Graphics g) {
		int x4 = 30;
		int y4 = 34;
		int x5 = 30;
		int y5 = 75;
		g.setClip(0, 0, 176, 220);
		UiRenderer.getInstance().drawText(g, "\u8F93\u5165\u5E10\u53F7:", offsetX + x4, offsetY + y4, textColor, 20);
		UiRenderer.getInstance().drawText(g, "\u8F93\u5165\u5BC6\u7801:", offsetX + x5, offsetY + y5, textColor, 20);
	}

	/**
	 * Three 30 by 20 touch zones with y strictly between 231 and 251 stand in for keys: the left
	 * zone sends -6, the middle one 8, and the right one 0xfffffff9, which is -7 as an int. Each
	 * zone also sets the pressed flag that drawKeyHighlights outlines.
	 */
	public void onPointerPressed(int x, int y) {
		if (x > 50 && x < 80 && y > 231 && y < 251) {
			game.leftKeyPressed = true;
			onKey(-6);
		}
		if (x > 105 && x < 135 && y > 231 && y < 251) {
			game.centerKeyPressed = true;
			onKey(8);
		}
		if (x > 160 && x < 190 && y > 231 && y < 251) {
			game.rightKeyPressed = true;
			onKey(0xfffffff9);
		}
	}

	/**
	 * Clears the flags for the same zones only. A release outside the zone that was pressed leaves
	 * its flag set.
	 */
	public void onPointerReleased(int x, int y) {
		if (x > 50 && x < 80 && y > 231 && y < 251)
			game.leftKeyPressed = false;
		if (x > 105 && x < 135 && y > 231 && y < 251)
			game.centerKeyPressed = false;
		if (x > 160 && x < 190 && y > 231 && y < 251)
			game.rightKeyPressed = false;
	}

	/**
	 * Does nothing until a registration thread exists. Status 0 counts as success: the store is
	 * written, game.userId takes the thread's id, gameState becomes 12 and the login menu opens.
	 * Any other status clears the fields, keeps the thread's description and reopens this screen
	 * with resultCode 10. Store failures are ignored here, so a successful registration still
	 * proceeds.
	 */
	public void checkRegisterResult() {
		if (registerThread != null) {
			if (registerThread.getStatus() == 0) {
				game.setLoadingMessage("\u6CE8\u518C\u6210\u529F");
				String tag = "true";
				try {
					byte account1[] = account.getBytes("UTF-8");
					byte password1[] = password.getBytes("UTF-8");
					byte tag1[] = tag.getBytes("UTF-8");
					RecordFile store = new RecordFile();
					store.open("record_login");
					// An existing store has records 1 to 3 overwritten; an empty one gets three
					// new records, in the order account, password, tag.
					if (store.getNumRecords() > 0) {
						store.setRecord(1, account1);
						store.setRecord(2, password1);
						store.setRecord(3, tag1);
					} else {
						store.addRecord(account1);
						store.addRecord(password1);
						store.addRecord(tag1);
					}
					store.close();
				} catch (Exception exception) {
				}
				game.userId = String.valueOf(registerThread.getUserId());
				game.showResult = true;
				game.gameState = 12;
				game.openLoginMenu();
			} else {
				account = "";
				password = "";
				nickname = "";
				game.errorDescription = registerThread.getDescription();
				game.showResult = true;
				game.resultCode = 10;
				game.openRegister();
			}
		}
	}

	/**
	 * The error code is ignored; the screen is reopened with resultCode 0.
	 */
	public void onError(int message1) {
		game.showResult = true;
		game.resultCode = 0;
		game.openRegister();
	}

	/**
	 * Also sets the 24 and 35 offsets that every draw method adds, so any layout done before this
	 * call sits at 0, 0.
	 */
	public void loadImages() {
		backImage = UiRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
		titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		img = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");
		buttonImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
		offsetX = 24;
		offsetY = 35;
	}

	public void paint(Graphics g) {
		UiRenderer.getInstance().tileFullScreen(g, backImage);
		// paint reads img here, so loadImages must have run first.
		int w = img.getWidth();
		int h1 = img.getHeight();
		int rowWidth = 96;
		int rowSpacing = 40;
		int barX = 16;
		int barY = 52;
		UiRenderer.getInstance().drawTitleBar(g, titleImage, "\u6CE8\u3000\u518C", 8, 0xfff799, 20);
		UiRenderer.getInstance().drawSlotIcons(g, buttonImage, 176, 220, 6, 0, 2, 3, 3, 0);
		UiRenderer.getInstance().drawTiledRows(g, img, 2, offsetX + barX, offsetY + barY, rowWidth, w / 3, h1, rowSpacing);
		drawInputLabels(g);
		drawInputValues(g);
		// Each message shown in a frame takes one tick, so with both messages showing the 30-frame
		// budget ends after 15 frames. When it runs out, both messages are cleared together.
		if (bshowMsg) {
			drawIncompleteMessage(g);
			messageTimer--;
		}
		if (game.showResult) {
			drawResultMessage(g);
			messageTimer--;
		}
		if (messageTimer <= 0) {
			bshowMsg = false;
			game.showResult = false;
			messageTimer = 30;
		}
		drawKeyHighlights(g);
	}

	private void drawKeyHighlights(Graphics g) {
		g.setClip(0, 0, 176, 220);
		if (game.leftKeyPressed) {
			g.setColor(15311384);
			g.drawRect(50, 231, 30, 20);
		}
		if (game.centerKeyPressed) {
			g.setColor(15311384);
			g.drawRect(105, 231, 30, 20);
		}
		if (game.rightKeyPressed) {
			g.setColor(15311384);
			g.drawRect(160, 231, 30, 20);
		}
	}

	private void handleKey(int code) {
		switch (code) {
		default:
			break;

		case -23:
		case 8:
			// Codes -23 and 8 submit only when account, password and nickname are all non-null and
			// non-empty; otherwise bshowMsg turns on the incomplete-input message.
			if (account != null && !account.equals("") && password != null && !password.equals("") && nickname != null && !nickname.equals("")) {
				game.showLoading();
				game.setLoadingMessage("\u6B63\u5728\u53D1\u9001\u6CE8\u518C\u4FE1\u606F");
				// The thread is kept so that checkRegisterResult can later read its status, id and
				// description.
				registerThread = new LoginThread(game, 0);
				registerThread.setCredentialsWithPhone(account, password, nickname);
				registerThread.start();
				System.out.println((new StringBuffer()).append(account).append("").append(nickname).toString());
			} else
				bshowMsg = true;
			break;

		// -7 returns to the login menu, and -6 opens input form 3.
		case -7:
			game.openLoginMenu();
			break;

		case -6:
			game.openInputForm(3);
			break;
		}
	}

	/**
	 * Reads a leading byte that must be 1, then a status byte. STATE_0 stores the credentials as
	 * checkRegisterResult does and returns 0. STATE_7 clears the fields, sets resultCode 7 and
	 * reopens this screen, also returning 0. Every other case, including a leading byte other than
	 * 1, returns -3. Store errors propagate out of this method.
	 */
	public int onResponse(PacketReader reader) throws Exception {
		int result = 0;
		int longRegisterResule = -1;
		longRegisterResule = reader.readByte();
		if (longRegisterResule == 1) {
			longRegisterResule = reader.readByte();
			if (longRegisterResule == ProtocolCodes.STATE_0) {
				game.setLoadingMessage("\u6CE8\u518C\u6210\u529F");

				String tag = "true";
				byte account1[] = account.getBytes("UTF-8");
				byte password1[] = password.getBytes("UTF-8");
				byte tag1[] = tag.getBytes("UTF-8");
				RecordFile store = new RecordFile();
				store.open("record_login");
				if (store.getNumRecords() > 0) {
					store.setRecord(1, account1);
					store.setRecord(2, password1);
					store.setRecord(3, tag1);
				} else {
					store.addRecord(account1);
					store.addRecord(password1);
					store.addRecord(tag1);
				}
				store.close();
				game.openLoginMenu();
			} else {
				account = "";
				password = "";
				nickname = "";
				game.setLoadingMessage((new StringBuffer()).append("\u6CE8\u518C\u5931\u8D25: ").append(longRegisterResule).toString());
				if (longRegisterResule == ProtocolCodes.STATE_7) {
					game.showResult = true;
					game.resultCode = 7;
					game.openRegister();
				} else {
					result = -3;
				}
			}
		} else {
			result = -3;
		}
		return result;
	}

	/**
	 * passwordText must be non-null, because its length sizes the mask. For "abc" the mask becomes
	 * "***"; inserting at index i is the same as appending.
	 */
	public void setCredentials(String accountText, String passwordText, String nicknameText) {
		account = accountText;
		password = passwordText;
		nickname = nicknameText;
		// the password is shown as asterisks
		int length = password.length();
		maskedPassword = new StringBuffer(length);
		for (int i = 0; i < length; i++)
			maskedPassword.insert(i, "*");

	}

	public void onKey(int keyCode) {
		handleKey(keyCode);
	}
}
