/*
 * Runs a MIDP form with two working modes: login (mode 2) and account registration (mode 3).
 * setMode rebuilds the items and the OK and Cancel commands for a mode. commandAction reads the
 * fields and queues a request through CommandQueue with this form as the listener, and onResponse
 * decodes the server reply. Account, password and a save flag live in the "record_login" store as
 * records 1, 2 and 3; they are written after a login attempt or a successful registration and read
 * back to prefill the login form. The shared mode and choiceIndex fields decide which branch each
 * callback takes, so setMode must run before the form is used.
 */
package app.ui;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import game.client.store.RecordFile;
import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import app.net.PacketReader;
import app.net.PacketWriter;
import app.net.ResponseListener;
import prirevel.GameCanvasView;
import prirevel.Prirevel;

public class LoginForm extends Form
	implements CommandListener, ItemStateListener, ResponseListener
{

	/**
	 * Only the owner is kept here; every item and command stays null until setMode builds them,
	 * and choiceIndex starts at -1.
	 */
	public LoginForm(GameCanvasView owner1)
	{
		super(" ");
		mode = 0;
		choiceIndex = -1;
		okCommand = null;
		cancelCommand = null;
		quickLoginCommand = null;
		accountField = null;
		passwordField = null;
		treasureField = null;
		challengeField = null;
		optionGroup = null;
		account = null;
		password = null;
		treasurePassword = null;
		challengeInput = null;
		challengeCode = null;
		owner = null;
		owner = owner1;
	}

	/**
	 * Called after Cancel to drop the commands, the item references and the entered credentials.
	 * Items already appended stay on the form until the next setMode clears them with deleteAll;
	 * challengeCode is not cleared.
	 */
	public void reset()
	{
		clearCommands();
		optionGroup = null;
		accountField = null;
		passwordField = null;
		treasureField = null;
		challengeField = null;
		account = null;
		password = null;
		treasurePassword = null;
		challengeInput = null;
		System.gc();
		Thread.yield();
	}

	/**
	 * setMode always creates and adds okCommand and cancelCommand together, so testing okCommand
	 * covers both. Nulling them afterwards makes a repeated call do nothing.
	 */
	private void clearCommands()
	{
		if(okCommand != null)
		{
			super.removeCommand(okCommand);
			super.removeCommand(cancelCommand);
		}
		if(quickLoginCommand != null)
			super.removeCommand(quickLoginCommand);
		okCommand = null;
		cancelCommand = null;
		quickLoginCommand = null;
	}

	public void commandAction(Command cmd, Displayable disp)
	{
		if(cmd == okCommand)
		{
			switch(mode)
			{
			case 0:
			case 1:
			default:
				break;

			// Login: empty optional fields are turned into null, so the queued request carries
			// null for them rather than an empty string.
			case 2:
				account = accountField.getString();
				password = passwordField.getString();
				treasurePassword = treasureField.getString();
				challengeInput = challengeField.getString();
				if(treasurePassword.equals(""))
					treasurePassword = null;
				if(challengeInput.equals(""))
					challengeInput = null;
				// Account and password are required; the alert returns to this form, leaving the
				// entered text in place.
				if(account.equals("") || password.equals(""))
				{
					Alert alert1 = new Alert("");
					alert1.setString("请输入完整的信息");
					Prirevel.display.setCurrent(alert1, this);
					break;
				}
				// Option 0 of the save choice keeps the password. Any other index stores an empty
				// password record and the flag "false", which setMode reads to leave the password
				// field blank.
				String isStored = "";
				if(choiceIndex != 0)
					isStored = "false";
				else
					isStored = "true";
				try
				{
					byte byteno[] = account.getBytes("UTF-8");
					byte bytepass[] = (choiceIndex != 0 ? "" : password).getBytes("UTF-8");
					byte byteisStored[] = isStored.getBytes("UTF-8");
					RecordFile rs1 = new RecordFile();
					rs1.open("record_login");
					int recordNum = rs1.getNumRecords();
					// When records already exist, records 1 to 3 are overwritten in place.
					// Otherwise they are appended in the order account, password, flag, which is
					// the order the reads in setMode expect.
					if(recordNum > 0)
					{
						rs1.setRecord(1, byteno);
						rs1.setRecord(2, bytepass);
						rs1.setRecord(3, byteisStored);
					} else
					{
						rs1.addRecord(byteno);
						rs1.addRecord(bytepass);
						rs1.addRecord(byteisStored);
					}
					rs1.close();
					rs1 = null;
				}
				catch(Exception e) { }
				// The challenge reply is "3" followed by the digits shown on the form; for
				// example, code "5213" gives "35213".
				StringBuffer response1 = new StringBuffer();
				response1.append("3");
				response1.append(challengeCode);
				owner.showLoading();
				// The reply to request -2 arrives in onResponse under result -2.
				CommandQueue.getInstance().enqueue(-2, account, password, treasurePassword, challengeInput, new String(response1), "1.2.20", this);
				break;

			// Registration: the two passwords are compared before the empty-field check. A
			// mismatch shows its own alert and keeps the entries.
			case 3:
				account = accountField.getString();
				password = passwordField.getString();
				treasurePassword = treasureField.getString();
				if(password.equals(treasurePassword))
				{
					if(account == null || account.equals("") || password == null || password.equals("") || treasurePassword == null || treasurePassword.equals(""))
					{
						Alert alert2 = new Alert("");
						alert2.setString("请输入完整的信息");
						Prirevel.display.setCurrent(alert2, this);
						break;
					}
					owner.showLoading();
					// Gender index 0 is sent as 1 and index 1 as 0; -1 is sent only when no option
					// is selected.
					int sex = -1;
					if(choiceIndex == 0)
						sex = 1;
					else
					if(choiceIndex == 1)
						sex = 0;
					CommandQueue.getInstance().enqueue(-1, account, password, String.valueOf(sex), "3", null, null, this);
					break;
				}
				Alert alert = new Alert("");
				alert.setString("二次输入的密码不一样，请重新输入");
				Prirevel.display.setCurrent(alert, this);
				break;
			}
		} else
		if(cmd == cancelCommand)
		{
			// Cancel returns to the owner's login menu first and then clears this form's state.
			owner.show();
			owner.openLoginMenu();
			reset();
			switch(mode)
			{
			case 0:
			case 1:
			case 2:
			default:
				break;
			}
		} else
		if(cmd == quickLoginCommand && mode == 2)
		{
			String userId = null;
			String userPass = null;
			RecordFile rs = new RecordFile();
			rs.open("record_quick");
			if(rs.getNumRecords() > 0)
			{
				try
				{
					userId = new String(rs.getRecord(1), "UTF-8");
					userPass = new String(rs.getRecord(2), "UTF-8");
				}
				catch(UnsupportedEncodingException e1) { }
			}
			rs.close();
			rs = null;
			owner.showLoading();
			PacketWriter writer = new PacketWriter();
			writer.start(-3);
			writer.writeString(account);
			writer.writeString(password);
			writer.writeString(treasurePassword);
			writer.writeString(challengeInput);
			writer.writeString("3");
			writer.writeString("1.2.20");
			writer.writeString(userId);
			writer.writeString(userPass);
			CommandQueue.getInstance().enqueue(-3, writer, owner);
		}
	}

	// four random digits, each from 1 to m
	private String generateChallenge(int m)
	{
		StringBuffer challenge = new StringBuffer();
		Random rand = new Random();
		// Math.abs(...) % m gives 0 to m-1, and the +1 shifts it to 1 to m. With m = 6, a draw of
		// 4 appends "5". m must stay at 9 or below for each value to be one character.
		int a = Math.abs(rand.nextInt()) % m;
		challenge.append(String.valueOf(1 + a));
		a = Math.abs(rand.nextInt()) % m;
		challenge.append(String.valueOf(1 + a));
		a = Math.abs(rand.nextInt()) % m;
		challenge.append(String.valueOf(1 + a));
		a = Math.abs(rand.nextInt()) % m;
		challenge.append(String.valueOf(1 + a));
		return new String(challenge);
	}

	public void onError(int id)
	{
	}

	/**
	 * Only modes 2 and 3 copy the selected index into choiceIndex. commandAction then reads it as
	 * the save-password choice or the gender.
	 */
	public void itemStateChanged(Item item)
	{
		switch(mode)
		{
		case 0:
		case 1:
		default:
			break;

		case 2:
		case 3:
			choiceIndex = optionGroup.getSelectedIndex();
			break;
		}
	}

	/**
	 * Reads a status byte, then an error byte, and decodes the rest according to both. The return
	 * value is always 0.
	 */
	public int onResponse(PacketReader r)
		throws Exception
	{
		int ret = 0;
		int command = -1;
		// readByte is treated as giving 0 to 255 here; values above 127 are folded back, so 254
		// becomes -2.
		int result = r.readByte();
		// unsigned byte to signed
		if(result > 127)
			result -= 256;
		switch(result)
		{
		case -2: 
			int errcode = r.readByte();
			// On STATE_0 an int state follows. Only state 0 carries the role list; any other state
			// leads to the upgrade prompt.
			if(errcode == ProtocolCodes.STATE_0)
			{
				int state = r.readInt();
				if(state == 0)
				{
					String channelInfo = r.readString();
					// Each entry is four consecutive values: name string, ip string, time string
					// and state int. A negative count is rejected before any array is sized with
					// it.
					int itemCount = r.readInt();
					if(itemCount < 0)
						throw new Exception("invalid item count: " + itemCount);
					Vector btList = new Vector();
					Vector ipList = new Vector();
					Vector timeList = new Vector();
					Vector stateList = new Vector();
					for(int i = 0; i < itemCount; i++)
					{
						btList.addElement(r.readString());
						ipList.addElement(r.readString());
						timeList.addElement(r.readString());
						stateList.addElement(new Integer(r.readInt()));
					}
					String itembt[] = new String[itemCount];
					String itemtime[] = new String[itemCount];
					String itemip[] = new String[itemCount];
					String itemImg[] = new String[itemCount];
					int itemState[] = new int[itemCount];
					for(int i = 0; i < itemCount; i++)
					{
						itembt[i] = (String)btList.elementAt(i);
						itemip[i] = (String)ipList.elementAt(i);
						itemtime[i] = (String)timeList.elementAt(i);
						// The image address is a scheme prefix followed by the ip and then the
						// time string, with no separator between them.
						itemImg[i] = (new StringBuffer()).append("http://").append(itemip[i]).append(itemtime[i]).toString();
						itemState[i] = ((Integer)stateList.elementAt(i)).intValue();
					}
					
					owner.setRoles(itemCount, itembt, itemImg, itemState, itemip, itemtime);
					
                	// The owner receives the credentials only after the whole role list has been
                	// parsed.
                	owner.userName = account;
                	owner.password = password;
					
					owner.openMessage(channelInfo);
					break;
				}
				// Sets both flags on the owner so that it can act on the upgrade once the message
				// is dismissed.
				owner.openLoginMenuWithError("按OK键升级新版");
				owner.reloginRequired = true;
				owner.upgradeRequired = true;
			} else
			{
				// Each known code maps to a fixed message, and unknown codes get a generic one.
				// Codes 60 and 63 read extra strings from the packet and insert them into the
				// message.
				String s3 = "";
				if(errcode == 1)
					s3 = "其他错误";
				else
				if(errcode == 2)
					s3 = "密码错误";
				else
				if(errcode == 3)
					s3 = "用户名或密码错误";
				else
				if(errcode == 4)
					s3 = "访问失败";
				else
				if(errcode == 5)
					s3 = "没有数据";
				else
				if(errcode == 6)
					s3 = "系统错误";
				else
				if(errcode == 7)
					s3 = "账号正在使用";
				else
				if(errcode == 8)
					s3 = "玩家离线";
				else
				if(errcode == 9)
					s3 = "玩家在线";
				else
				if(errcode == 11)
					s3 = "没有摆摊数据";
				else
				if(errcode == 51)
					s3 = "密码错误";
				else
				if(errcode == 52)
					s3 = "用户不存在";
				else
				if(errcode == 53)
					s3 = "静态密码验证成功，需要验证动态令牌";
				else
				if(errcode == 54)
					s3 = "静态密码验证成功，需要验证挑战码机制的动态密宝";
				else
				if(errcode == 55)
					s3 = "用户帐号未绑定";
				else
				if(errcode == 56)
					s3 = "动态令牌登陆失败,请到https://token.example/index.asp校准时间";
				else
				if(errcode == 57)
					s3 = "动态令牌登陆失败";
				else
				if(errcode == 58)
					s3 = "请输入保留密码";
				else
				if(errcode == 59)
					s3 = "拒绝登录";
				else
				if(errcode == 60)
					s3 = (new StringBuffer()).append("原《传奇世界手机版》账号已升级为云海通行证，请使用").append(r.readString()).append(r.readString()).append("进行登录,密码不变。").toString();
				else
				if(errcode == 61)
					s3 = "没有数据";
				else
				if(errcode == 62)
					s3 = "玩家在线";
				else
				if(errcode == 63)
					s3 = (new StringBuffer()).append("原《传奇世界手机版》账号已升级为云海通行证,由于您原来的账号").append(account).append("含有非法字符，请使用").append(r.readString()).append("进行登录,密码不变").toString();
				else
					s3 = "未知错误";
				// Rebuilding the login form also makes a new challenge code, so a retry has to
				// answer new digits.
				setMode(2);
				Alert loginAlert = new Alert("");
				loginAlert.setString(s3);
				Prirevel.display.setCurrent(loginAlert, this);
			}
			break;

		case -1: 
			int errcode1 = r.readByte();
			if(errcode1 == ProtocolCodes.STATE_0)
			{
				// A successful registration saves the new credentials with the flag "true", so the
				// next login form shows the password prefilled.
				String isStored = "true";
				byte byteno[] = account.getBytes("UTF-8");
				byte bytepass[] = password.getBytes("UTF-8");
				byte byteisStored[] = isStored.getBytes("UTF-8");
				RecordFile rs2 = new RecordFile();
				rs2.open("record_login");
				int recordNum = rs2.getNumRecords();
				if(recordNum > 0)
				{
					rs2.setRecord(1, byteno);
					rs2.setRecord(2, bytepass);
					rs2.setRecord(3, byteisStored);
				} else
				{
					rs2.addRecord(byteno);
					rs2.addRecord(bytepass);
					rs2.addRecord(byteisStored);
				}
				rs2.close();
				rs2 = null;
				owner.openTextInput(2);
				Alert loginAlert = new Alert("");
				loginAlert.setString("注册成功");
				Prirevel.display.setCurrent(loginAlert, this);
			} else{
				
			// On failure the entered credentials are discarded before the message is shown over
			// text input 3.
			account = "";
			password = "";
			treasurePassword = "";
			String s3 = "";
			if(errcode1 == 1)
				s3 = "其他错误";
			else
			if(errcode1 == 2)
				s3 = "密码错误";
			else
			if(errcode1 == 3)
				s3 = "用户名或密码错误";
			else
			if(errcode1 == 4)
				s3 = "访问失败";
			else
			if(errcode1 == 5)
				s3 = "没有数据";
			else
			if(errcode1 == 6)
				s3 = "系统错误";
			else
			if(errcode1 == 7)
				s3 = "账号正在使用";
			else
			if(errcode1 == 8)
				s3 = "玩家离线";
			else
			if(errcode1 == 9)
				s3 = "玩家在线";
			else
			if(errcode1 == 11)
				s3 = "没有摆摊数据";
			else
			if(errcode1 == 51)
				s3 = "用户名已存在";
			else
			if(errcode1 == 52)
				s3 = "注册失败";
			else
			if(errcode1 == 53)
				s3 = "用户名为空";
			else
			if(errcode1 == 54)
				s3 = "昵称中包含非法字符";
			else
			if(errcode1 == 55)
				s3 = "用户名必须为小写字母开头";
			else
			if(errcode1 == 56)
				s3 = "用户名长度为4-16位小写字母及数字!用户名必须为小写字母开头";
			else
			if(errcode1 == 57)
				s3 = "用户名过长";
			else
			if(errcode1 == 58)
				s3 = "用户名过短";
			else
			if(errcode1 == 59)
				s3 = "密码为空";
			else
			if(errcode1 == 60)
				s3 = "密码太长";
			else
			if(errcode1 == 61)
				s3 = "密码太短";
			else
			if(errcode1 == 62)
				s3 = "密码必须由字母和数字组成";
			else
			if(errcode1 == 63)
				s3 = "注册功能已关闭，开启时间请关注官网";
			else
				s3 = "未知错误";
			owner.openTextInput(3);
			Alert loginAlert = new Alert("");
			loginAlert.setString(s3);
			Prirevel.display.setCurrent(loginAlert, this);
			}
			break;
		}
		return ret;
	}

	/**
	 * Rebuilds the form from scratch for the given mode. choiceIndex is reset to 0 so that an
	 * untouched choice counts as the first option.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		choiceIndex = 0;
		super.deleteAll();
		clearCommands();
		int style = 16;
		switch(this.mode)
		{
		case 0:
		case 1:
		default:
			break;

		case 2:
			super.setTitle("登录游戏");
			RecordFile recordStore = new RecordFile();
			recordStore.open("record_login");
			int record = recordStore.getNumRecords();
			String na = "";
			String nb = "";
			String nc = "";
			String nd = "";
			// The account always comes from record 1. The password is filled only when record 3
			// reads "true", and a read failure leaves the fields blank.
			if(record > 0)
			{
				try
				{
					String temp = new String(recordStore.getRecord(3), "UTF-8");
					na = new String(recordStore.getRecord(1), "UTF-8");
					if(temp.equals("true"))
						nb = new String(recordStore.getRecord(2), "UTF-8");
					else
						nb = "";
				}
				catch(Exception e) { }
			} else
			{
				na = "";
				nb = "";
			}
			recordStore.close();
			recordStore = null;
			accountField = new TextField("云海通行证", na, style, 0);
			passwordField = new TextField("通行证密码", nb, style, 0);
			treasureField = new TextField("云海密宝", nc, style, 0);
			// A fresh challenge is made on every rebuild, and commandAction sends the stored code,
			// not the text of the label.
			challengeCode = generateChallenge(6);
			challengeField = new TextField((new StringBuffer()).append("输入挑战码: ").append(challengeCode).toString(), nd, style, 0);
			super.append(accountField);
			super.append(passwordField);
			super.append(treasureField);
			super.append(challengeField);
			super.append("【如果您没有绑定云海密宝或挑战码，上面的二行可以不用输入】");
			// Option order matters: index 0 is what commandAction treats as saving the password.
			optionGroup = new ChoiceGroup("是否保存密码", 1);
			optionGroup.append("是", null);
			optionGroup.append("否", null);
			super.append(optionGroup);
			super.setItemStateListener(this);
			okCommand = new Command("确定", 4, 1);
			cancelCommand = new Command("取消 ", 4, 1);
            super.addCommand(okCommand);
            super.addCommand(cancelCommand);
			break;

		case 3:
			super.setTitle("账号注册");
			accountField = new TextField("云海通行证", "", style, 0);
			passwordField = new TextField("输入密码", "", style, 0);
			treasureField = new TextField("重复输入密码", "", style, 0);
			super.append(accountField);
			super.append(passwordField);
			super.append(treasureField);
			// Index 0 here is sent as gender 1 and index 1 as gender 0.
			optionGroup = new ChoiceGroup("性别", 1);
			optionGroup.append("男", null);
			optionGroup.append("女", null);
			super.append(optionGroup);
			super.setItemStateListener(this);
			okCommand = new Command("确定", 4, 1);
			cancelCommand = new Command("取消 ", 4, 1);
            super.addCommand(okCommand);
            super.addCommand(cancelCommand);
			break;
		}
		// The listener is set for every mode, including modes that add no commands.
		super.setCommandListener(this);
	}

	private ChoiceGroup optionGroup;
	private Command quickLoginCommand;
	private Command cancelCommand;
	private Command okCommand;
	/**
	 * Index of the selected option in optionGroup, set by setMode and itemStateChanged and read by
	 * commandAction.
	 */
	private int choiceIndex;
	/**
	 * Which form is built: 2 for login, 3 for registration; other values build an empty form.
	 */
	private int mode;
	private GameCanvasView owner;
	private String account;
	private String password;
	private String treasurePassword;
	private String challengeInput;
	/**
	 * Digits shown in the challenge label, used to build the login reply.
	 */
	private String challengeCode;
	private TextField accountField;
	private TextField passwordField;
	private TextField treasureField;
	private TextField challengeField;
}
