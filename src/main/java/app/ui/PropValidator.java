/*
 * Walks the player through a multi-screen upload of an item or an experience amount to a remote
 * service, then reports the outcome in the game's task dialog. fetchAreaList starts a worker
 * thread whose run method posts the current url, splits the '|'-separated reply and, depending on
 * step, builds the area choice, builds the server choice, or handles the upload result.
 * commandAction drives the forms: confirming an area fetches its servers, confirming a server
 * shows the account form, and confirming the account starts the upload. The step field is shared
 * between the UI thread and the worker, and reset clears the flow state after a failure or a
 * finished upload.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import app.game.GameWorld;
import app.game.entity.Record;
import app.command.CommandQueue;
import prirevel.Prirevel;

public class PropValidator implements Runnable, CommandListener {
	public static final byte STEP_FETCH_AREAS = 6;

	public static final byte STEP_UPLOADING = 4;

	public static final byte STEP_ACCOUNT = 3;

	public static final byte STEP_AREA = 2;

	public static final byte STEP_SERVER = 1;

	
	public static final byte STEP_FETCH_SERVERS = 5;
	
	public static final byte STEP_FINISHED = 7;
	
	
	/**
	 * Replaced with a new Thread on each network request, because a thread can only be started
	 * once.
	 */
	Thread worker = null;
	
	/**
	 * Loop flag for run; it is cleared after one reply is handled, so each started thread makes
	 * exactly one request.
	 */
	private boolean running;
	
	private Record item;
	
	/**
	 * Starts at STEP_FETCH_AREAS so the first worker run parses an area list; run reads step after
	 * the reply arrives, so it must be set before the worker starts.
	 */
	int step = STEP_FETCH_AREAS;

	Form form = null;

	TextField accountField = null;

	ChoiceGroup uploadTypeChoice = null;

	ChoiceGroup areaChoice = null;

	ChoiceGroup serverChoice = null;

	// 消息内容
	String message = null;

	// 所有游戏区名称
	String[] areaNames = null;

	// 所有游戏区内服务器名称
	String[] serverNames = null;

	// 选择的游戏区名称
	String areaName = null;

	// 选择的服务器名称
	String serverName = null;

	// 输入的游戏帐号
	String account = null;

	// 当时选择或者输入后需要连接网络的地址
	String url = null;
	
	// 是否执行结束,或者终止
	boolean finished = false;

	// 是否可见
	boolean visible = false;
	
	int spare = 0;

	//交换道具的数量 或者经验的多少
	int amount = 0;
	
	/**
	 * Stays null when the constructor's type is neither 1 nor 2.
	 */
	String sendType = null; //上传类型  MS 道具，JY 经验
	
	/**
	 * Maps type 1 to "MS" and type 2 to "JY"; amount is sent unchanged in the upload request.
	 */
	public PropValidator(Record _item, int type, int _amount) {
		if (type == 1) {
			sendType = "MS";
		} else if(type == 2) {
			sendType = "JY";
		}
		
		this.item = _item;
		amount = _amount;
	}
	
	
	/**
	 * Reuses the single form by deleting the item at index 0 until the form is empty, or builds it
	 * with cancel and OK commands on first use. Only STEP_ACCOUNT, STEP_AREA and STEP_SERVER add
	 * content and update step; any other value leaves the form empty. STEP_AREA and STEP_SERVER
	 * expect areaChoice or serverChoice to have been built by run.
	 */
	public void showStep(byte pStep) {
		// 先删除所有元素
		if (form != null) {
			int i = 0;
			while (i < form.size()) {
					form.delete(i);
			}
		} else {
			form = new Form("道具验证");
			form.addCommand(new Command("返回", Command.CANCEL, 1));
			form.addCommand(new Command("确定", Command.OK, 1));
		}

		if (pStep == STEP_ACCOUNT) {
			step = pStep;
			// Constraint 0 accepts any text, limited to 20 characters.
			accountField = new TextField("请输入您的用户信息", "", 20, 0);
			uploadTypeChoice = new ChoiceGroup("选择上传帐号方式", 1);
			uploadTypeChoice.append("游戏帐号:", null);
			uploadTypeChoice.append("盛大通行证:", null);
			form.append(accountField);
			form.append(uploadTypeChoice);
		}
		// 选择游戏大区
		else if (pStep == STEP_AREA) {
			step = pStep;
			form.append(areaChoice);
		}
		// 选择游戏服务器
		else if (pStep == STEP_SERVER) {
			step = pStep;
			form.append(serverChoice);
		}

		form.setCommandListener(this);
		Prirevel host = Prirevel.instance;
		host.display.setCurrent(form);
	}

	/**
	 * Clears the flow state so a later fetchAreaList starts over, and drops the item detail screen
	 * reference held by the client.
	 */
	public void reset() {
		form = null;

		accountField = null;

		areaChoice = null;

		serverChoice = null;

		message = null;

		areaNames = null;

		serverNames = null;

		areaName = null;

		serverName = null;

		account = null;

		url = null;

		worker = null;
		
		finished = false;

		sendType = null;
		
		item = null;
		GameWorld.getInstance().client.itemDetailScreen = null;
	}

	/**
	 * OK advances the flow and CANCEL steps back one form; on the area form CANCEL sets visible
	 * and shows the same form again.
	 */
	public void commandAction(Command c, Displayable d) {
		// 确定
		if (c.getCommandType() == Command.OK) {
			if (step == STEP_ACCOUNT) {
				// 输入帐号
				if (uploadTypeChoice.getSelectedIndex() == 0) {
					account = accountField.getString();
				} else {
					// The second upload type appends ".pt" to the account; an empty field still
					// yields ".pt", so only the first type can reach the empty branch below.
					account = accountField.getString() + ".pt";
				}
				if (account == null || account.length() == 0) {
					
				} else {
					// Builds the upload query from the area and server chosen on earlier forms,
					// the account, amount and sendType; the worker thread sends it.
					step = STEP_UPLOADING;
					url = "http://api.example:3734/legendliteonline/ValiProp.asp?GameArea="
							+ areaName
							+ "&GameGroup="
							+ serverName
							+ "&gameAccount="
							+ account
							+ "&Amount="
							+ String.valueOf(amount)
							+ "&SendType="
							+ sendType + "&IsUTF8=111";
					
					GameWorld.getInstance().client.showLoading();
					GameWorld.getInstance().client.setLoadingMessage("上传道具连接服务器");
					Prirevel host = Prirevel.instance;
					host.display.setCurrent(GameWorld.getInstance().client);
					// running must be true before start so that run enters its loop.
					running = true;
					worker = new Thread(this);
					worker.start();
				}
			} else if (step == STEP_AREA) {
				// 输入游戏区
				areaName = areaChoice.getString(areaChoice.getSelectedIndex());
				// Setting step before start tells run to parse the reply as a server list.
				step = STEP_FETCH_SERVERS; // 得到该游戏区的所有服务器
				url = "http://api.example:3734/legendliteonline/GetServerList.asp?area="
						+ areaName
						+ "&IsUTF8=111";

				Prirevel host = Prirevel.instance;
				host.display.setCurrent(GameWorld.getInstance().client);
				GameWorld.getInstance().client.showLoading();
				GameWorld.getInstance().client.setLoadingMessage("上传道具连接服务器");
				
				running = true;
				worker = new Thread(this);
				worker.start();
				
			} else if (step == STEP_SERVER) {
				serverName = serverChoice.getString(serverChoice.getSelectedIndex());
				showStep(STEP_ACCOUNT);
			}
		}
		// 返回
		else if (c.getCommandType() == Command.CANCEL) {
			// 有页返回
			if (step == STEP_SERVER) {
				showStep(STEP_AREA);
			} else if (step == STEP_ACCOUNT) {
				showStep(STEP_SERVER);
			} else if(step == STEP_AREA) {
				
				visible = true;
				Prirevel host = Prirevel.instance;
				host.display.setCurrent( this.form);
			}
		}
	}

	/**
	 * Encodes ss into UTF-8 by hand: ASCII chars take one byte, chars below 0x800 take two and
	 * other chars take three; for example 'A' gives 0x41 and 'é' (0xE9) gives 0xC3 0xA9. The
	 * buffer is sized at four bytes per char and then copied into an array of exactly pos bytes.
	 */
	private byte[] toUtf8(String ss) {
		int l = ss.length();
		byte[] buf = new byte[l << 2];
		int pos = 0;
		for (int i = 0; i < l; i++) {
			char c = ss.charAt(i);
			if (c < 0x80) { // 0~0x80
				buf[pos++] = (byte) c;
			} else if (c < 0x800) { // 8~11
				buf[pos++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
				buf[pos++] = (byte) (0x80 | (c & 0x3f));
			} else if (c < 0x10000) { // 12~16
				buf[pos++] = (byte) (0xe0 | ((c >> 12) & 0xf));
				buf[pos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
				buf[pos++] = (byte) (0x80 | (c & 0x3f));
			} else if (c < 0x200000) { // 17~21
				buf[pos++] = (byte) (0xf8 | ((c >> 18) & 0x7));
				buf[pos++] = (byte) (0x80 | ((c >> 12) & 0x3f));
				buf[pos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
				buf[pos++] = (byte) (0x80 | (c & 0x3f));
			}
		}
		byte[] tmp = buf;
		buf = new byte[pos];
		for (int i = 0; i < pos; i++) {
			buf[i] = tmp[i];
		}
		return buf;
	}

	/**
	 * 抓取游戏区列表
	 */
	public void fetchAreaList() {
		// Resets finished and points url at the area list before starting the worker; the loading
		// screen stays up until run shows a form or a dialog.
		step = STEP_FETCH_AREAS; // 得到所有的游戏区
		finished = false;
		url ="http://api.example:3734/legendliteonline/GetAreaList.asp";

		GameWorld.getInstance().client.showLoading();
		GameWorld.getInstance().client.setLoadingMessage("上传道具连接服务器");

		running = true;
		worker = new Thread(this);
		worker.start();
	}
	

	/**
	 * The POST body is the UTF-8 encoded url, sent to a forwarding endpoint rather than to the url
	 * itself, and the reply is decoded as UTF-8. Any exception leaves content null, which shows a
	 * failure dialog and resets the flow.
	 */
	public void run() {
		String content = null;
		while(running) {
			HttpConnection hc = null;
			InputStream is = null;
			OutputStream os = null;
			DataOutputStream outDos = null;
			try {
				// With stateMode 1 the connection goes through a fixed gateway and names the real
				// host in the X-Online-Host header.
				if (Prirevel.stateMode == 1) {
					// 开connection
					hc = (HttpConnection) Connector.open("http://10.0.0.172:80/PostToGet/proxy");
					hc.setRequestProperty("X-Online-Host", "api.example:8080");

				} else {

					hc = (HttpConnection) Connector.open("http://api.example:8080/PostToGet/proxy");
				}

				hc.setRequestMethod(HttpConnection.POST);
				os = hc.openOutputStream();

				byte[] requestBody = toUtf8(url);
				os.write(requestBody, 0, requestBody.length);
				os.close();

				is = hc.openInputStream();

				// 取得type
				String contentType = hc.getType();
				// 取得长度
				int length = (int) hc.getLength();
				byte[] ret = null;
				// When the length is unknown (reported as 0 or less) the reply is read byte by
				// byte until end of stream; otherwise it is read into an array of exactly that
				// length.
				if (length <= 0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					int b = 0;
					while ((b = is.read()) != -1) {
						dos.writeByte(b);
					}
					ret = bos.toByteArray();

				} else {

					int index = 0;
					int readLen = 0;
					ret = new byte[length];
					while (index != length) {
						if (readLen == -1)
							break;
						readLen = is.read(ret, index, length - index);
						index += readLen;
					}
				}
				if (is != null)
					is.close();
				if (hc != null)
					hc.close();

				// 返回回来的内容---UTF-8编码的  
				content = new String(ret, 0, ret.length, "UTF-8");

			} catch (Exception ex) {
				// 连接失败时 content 仍为 null
			}
			// The failure message goes into the task dialog, created on demand, and reset then
			// drops the flow state before the thread ends.
			if (content == null) {
				Prirevel host = Prirevel.instance;
				host.display.setCurrent(GameWorld.getInstance().client);
				GameWorld.getInstance().client.screenState = 9;
				if(GameWorld.getInstance().client.taskDialog == null) {
					GameWorld.getInstance().client.taskDialog = new TaskListScreen(GameWorld.getInstance().client, null);
				}
				GameWorld.getInstance().client.taskDialog.enter(40);
				message = "上传道具失败";
				GameWorld.getInstance().client.taskDialog.setItemsWithLimit(message,
				 40);
				GameWorld.getInstance().client.subState = 25;
				reset();
				return;
			}
			// 按 '|' 拆分返回内容
			int len = content.length();
			Vector items = new Vector();
			int temp = -1;
			for (int i = 0; i < len; i++) {
				if (content.charAt(i) == '|') {
					items.addElement(content.substring(temp + 1, i));
					temp = i;
				} else if (i == len - 1) {
					items.addElement(content.substring(temp + 1, i + 1));
				}
			}
			
			items.trimToSize();
	
			switch (step) {
			// 上传道具
			case STEP_UPLOADING:
				
				// Defaults to 5, which shares the network-failure message with result 1.
				int result = 5;
				if(items != null) {
					result = Integer.parseInt((String)items.elementAt(1));
				}
				switch (result) {
					
					// Only result 0 grants the item; for "JY" the experience log is queued before
					// grantItem.
					case 0:// 成功
						message = item.getDescription()+ "上传成功，请到电脑世界中找老兵换取";
						if (this.sendType.equals("MS")) {
							message = message + "道具";
						} else if (this.sendType.equals("JY")) {
							message = message + "经验";
							logExpReward();
						}
						grantItem();
						break;
					case 1:
					case 5:
						message = "网络连接失败，请重新上传";
						
						break;
					case 2:
					case 3:
					case 4:
						// For results 2 to 4 the reply's third field is shown before the fixed
						// suffix.
						message = (String)items.elementAt(2) +",请明天再来";
					
						break;
					default:
						message = "上传道具失败";
				}
				
				finished = true;
				Prirevel host = Prirevel.instance;
				host.display.setCurrent(GameWorld.getInstance().client);
				GameWorld.getInstance().client.screenState = 9;
				if(GameWorld.getInstance().client.taskDialog == null) {
					GameWorld.getInstance().client.taskDialog = new TaskListScreen(GameWorld.getInstance().client, null);
				}
				GameWorld.getInstance().client.taskDialog.enter(40);
				GameWorld.getInstance().client.taskDialog.setItemsWithLimit(message,
						 80);
				GameWorld.getInstance().client.subState = 25;
				reset();
				System.out.println(message);
				break;
			
			case STEP_FETCH_SERVERS:
				// The count in field 1 is capped by the names actually present; for example a
				// count of 5 with five items gives 3 servers, taken from indices 2 to 4.
				serverNames = new String[boundedCount(Integer
						.parseInt((String) items.elementAt(1)), items.size() - 2)];
				for (int i = 0; i < serverNames.length; i++) {
					serverNames[i] = (String) items.elementAt(i + 2);
				}
				// new servers
				serverChoice = new ChoiceGroup("请选择游戏服务器", 1, serverNames,
						null);
				showStep(STEP_SERVER);
				break;
			// get all game areas
			case STEP_FETCH_AREAS:
				// Drops the element at index 2 and lowers the count by one, so the first entry
				// after the count is skipped; "x|3|a|b|c" yields the areas b and c.
				items.removeElementAt(2);

				areaNames = new String[boundedCount(Integer
						.parseInt((String) items.elementAt(1)) - 1, items.size() - 2)];

				for (int i = 0; i < areaNames.length; i++) {
					areaNames[i] = (String) items.elementAt(i + 2);
				}

				// new areas
				areaChoice = new ChoiceGroup("请选择游戏区域", 1, areaNames, null);
				showStep(STEP_AREA);
				break;

			default:
				break;
			}

			// Clearing running here makes the while loop exit after this single reply.
			items.removeAllElements();
			items = null;
			running = false;
			
		}
	
		

	}

	/**
	 * Draws only after CANCEL on the area form has set visible.
	 */
	public void paint(Graphics g) {

		if (visible == true) {
			g.drawString("啦啦啦！", 100, 200, Graphics.TOP
					| Graphics.LEFT);
		
			g.drawString(message, 0, 0, 0);
		}

	}

	/**
	 * Clamps count to at most available and at least 0: (5, 3) gives 3 and (-1, 4) gives 0.
	 */
	private int boundedCount(int count, int available) {
		if (count > available) {
			count = available;
		}
		return count < 0 ? 0 : count;
	}

	/**
	 * Queues command 60 with the client's user and role names and the experience amount as a
	 * string.
	 */
	private void logExpReward() {
		CommandQueue.getInstance().enqueue(60, GameWorld.getInstance().client.userName,
				GameWorld.getInstance().client.roleName, String.valueOf(amount), null, null, null, GameWorld.getInstance().client);		
	}


	/**
	 * 上传成功,发放道具
	 */
	private void grantItem() {
		// Takes one unit off the item's stack, removing the item from the player's list when it
		// was the last one, then sends a single entry holding the item's timestamp and quantity 1
		// through sendItemList.
		if (item.getGroup() > 1) {
			item.setGroup(item.getGroup() - 1);	
		} else {
			GameWorld.getInstance().player.items.removeElement(item);
		}
		
		Vector gifts = new Vector();
		long[] rewardItem = new long[2];
		rewardItem[0] = item.getTimeStamp();
		rewardItem[1] = 1;
		gifts.addElement(rewardItem);
		GameWorld.getInstance().sendItemList(gifts);
		gifts = null;
		
	}
}
