/*
 * Walks the player through uploading one item to a remote prop server: it fetches an area list,
 * then a server list for the chosen area, then asks for an account, and finally posts a validation
 * request whose reply decides the result dialog. Each network step sets requestUrl and state and
 * starts a worker thread running run(), which posts the URL text to a proxy, splits the
 * '|'-separated reply and, by state, builds the next ChoiceGroup and calls showStage or shows the
 * outcome. commandAction moves between the form stages as the user presses OK or Back.
 * loadAreaList must be called first to start the chain, and reset drops all state once a result or
 * failure is shown.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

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

import app.game.entity.Record;
import app.command.CommandQueue;
import app.game.GameWorld;
import prirevel.Prirevel;

public class PropUploadScreen implements Runnable, CommandListener
{
    private boolean running;
    TextField accountInput;
    ChoiceGroup areaChoice;
    String areaName;
    String groupName;
    int unusedValue;
    ChoiceGroup serverChoice;
    Thread worker;
    String requestUrl;
    String[] areaNames;
    String[] serverNames;
    int amount;
    /**
     * Holds one of the STATE_ values; run() uses it to decide how to parse a reply, and
     * commandAction uses it to pick the next step.
     */
    int state;
    public static final byte STATE_SERVER = 1;
    public static final byte STATE_AREA = 2;
    public static final byte STATE_ACCOUNT = 3;
    public static final byte STATE_UPLOADING = 4;
    public static final byte STATE_SERVER_LIST = 5;
    public static final byte STATE_AREA_LIST = 6;
    public static final byte STATE_IDLE = 7;
    Form form;
    ChoiceGroup accountTypeChoice;
    String account;
    /**
     * Set only after an upload reply (state 4) has been handled.
     */
    boolean finished;
    String message;
    private Record prop;
    String sendType;
    /**
     * Only the Back command in the area stage sets this, and paint draws the message only when it
     * is set.
     */
    boolean showMessage;
    
    /**
     * n picks the upload type sent as SendType: 1 gives "MS", 2 gives "JY", and anything else
     * leaves it null. state starts at 6, so the first reply run() sees is treated as an area list.
     */
    public PropUploadScreen(final Record prop, final int n, final int amount) {
        this.worker = null;
        this.state = 6;
        this.form = null;
        this.accountInput = null;
        this.accountTypeChoice = null;
        this.areaChoice = null;
        this.serverChoice = null;
        this.message = null;
        this.areaNames = null;
        this.serverNames = null;
        this.areaName = null;
        this.groupName = null;
        this.account = null;
        this.requestUrl = null;
        this.finished = false;
        this.showMessage = false;
        this.unusedValue = 0;
        this.amount = 0;
        this.sendType = null;
        if (n == 1) {
            this.sendType = "MS";
        }
        else if (n == 2) {
            this.sendType = "JY";
        }
        this.prop = prop;
        this.amount = amount;
    }
    
    /**
     * Rebuilds the single shared form for a stage: an existing form is emptied, otherwise it is
     * created with Back (type 3) and OK (type 4) commands. Stages 1 and 2 append the ChoiceGroup
     * that run() built from the last reply, so that group must exist first. Stage 3 creates fresh
     * account widgets. Any other value leaves the form empty and state unchanged.
     */
    public void showStage(final byte state) {
        if (this.form != null) {
            // removes items from the front until the form is empty
            final int i = 0;
            while (i < this.form.size()) {
                this.form.delete(i);
            }
        }
        else {
            ((Displayable)(this.form = new Form("道具验证"))).addCommand(new Command("返回", 3, 1));
            ((Displayable)this.form).addCommand(new Command("确定", 4, 1));
        }
        if (state == 3) {
            this.state = state;
            this.accountInput = new TextField("请输入您的用户信息", "", 20, 0);
            this.accountTypeChoice = new ChoiceGroup("选择上传帐号方式", 1);
            this.accountTypeChoice.append("游戏帐号:", null);
            this.accountTypeChoice.append("平台通行证:", null);
            this.form.append(this.accountInput);
            this.form.append(this.accountTypeChoice);
        }
        else if (state == 2) {
            this.state = state;
            this.form.append(this.areaChoice);
        }
        else if (state == 1) {
            this.state = state;
            this.form.append(this.serverChoice);
        }
        ((Displayable)this.form).setCommandListener(this);
        Prirevel.display.setCurrent(this.form);
    }
    
    /**
     * Drops every reference held for one upload, including the item record, and clears the
     * client's itemDetailScreen. After this the object needs loadAreaList and new choices before
     * it can be used again.
     */
    public void reset() {
        this.form = null;
        this.accountInput = null;
        this.areaChoice = null;
        this.serverChoice = null;
        this.message = null;
        this.areaNames = null;
        this.serverNames = null;
        this.areaName = null;
        this.groupName = null;
        this.account = null;
        this.requestUrl = null;
        this.worker = null;
        this.finished = false;
        this.sendType = null;
        this.prop = null;
        GameWorld.getInstance().client.itemDetailScreen = null;
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
        // Type 4 is the OK command added in showStage and type 3 is Back.
        if (command.getCommandType() == 4) {
            if (this.state == 3) {
                if (this.accountTypeChoice.getSelectedIndex() == 0) {
                    this.account = this.accountInput.getString();
                }
                else {
                    // Choice index 1 marks the account as the second kind by appending ".pt", so
                    // input abc becomes abc.pt.
                    this.account = String.valueOf(this.accountInput.getString()) + ".pt";
                }
                if (this.account != null && !this.account.equals("")) {
                    // State 4 tells run() to read the reply as an upload result.
                    this.state = 4;
                    this.requestUrl = "http://propserver.example:3734/legendliteonline/ValiProp.asp?GameArea=" + this.areaName + "&GameGroup=" + this.groupName + "&gameAccount=" + this.account + "&Amount=" + String.valueOf(this.amount) + "&SendType=" + this.sendType + "&IsUTF8=111";
                    GameWorld.getInstance().client.showLoading();
                    GameWorld.getInstance().client.setLoadingMessage("上传道具连接服务器");
                    Prirevel.display.setCurrent(GameWorld.getInstance().client);
                    // running must be true before the thread starts, since run() loops only while
                    // it is set.
                    this.running = true;
                    (this.worker = new Thread(this)).start();
                }
            }
            else if (this.state == 2) {
                this.areaName = this.areaChoice.getString(this.areaChoice.getSelectedIndex());
                // State 5 makes run() parse the reply as a server list for this area.
                this.state = 5;
                this.requestUrl = "http://propserver.example:3734/legendliteonline/GetServerList.asp?area=" + this.areaName + "&IsUTF8=111";
                Prirevel.display.setCurrent(GameWorld.getInstance().client);
                GameWorld.getInstance().client.showLoading();
                GameWorld.getInstance().client.setLoadingMessage("上传道具连接服务器");
                this.running = true;
                (this.worker = new Thread(this)).start();
            }
            else if (this.state == 1) {
                // The chosen server name becomes GameGroup in the upload request built in the
                // account stage.
                this.groupName = this.serverChoice.getString(this.serverChoice.getSelectedIndex());
                this.showStage((byte)3);
            }
        }
        else if (command.getCommandType() == 3) {
            // Back steps one stage toward the start: the server stage goes to the area stage, and
            // the account stage goes to the server stage.
            if (this.state == 1) {
                this.showStage((byte)2);
            }
            else if (this.state == 3) {
                this.showStage((byte)1);
            }
            else if (this.state == 2) {
                // From the area stage, Back only raises showMessage and shows the form again.
                this.showMessage = true;
                Prirevel.display.setCurrent(this.form);
            }
        }
    }
    
    /**
     * Encodes text as UTF-8 by hand into a buffer of four bytes per char, the most any branch
     * writes, then copies out the used prefix. Each char is encoded on its own. For example, é
     * (0xE9) takes the second branch and becomes 0xC3 0xA9, and 中 (0x4E2D) takes the third and
     * becomes three bytes. A Java char never exceeds 0xFFFF, so the third branch takes every char
     * from 0x800 up.
     */
    private byte[] encodeUtf8(final String text) {
        final int length = text.length();
        final byte[] array = new byte[length << 2];
        int n = 0;
        for (int i = 0; i < length; ++i) {
            final char char1 = text.charAt(i);
            if (char1 < '\u0080') {
                array[n++] = (byte)char1;
            }
            else if (char1 < '\u0800') {
                array[n++] = (byte)(0xC0 | (char1 >> 6 & 0x1F));
                // '?' is 0x3F, the six-bit mask for a continuation byte.
                array[n++] = (byte)(0x80 | (char1 & '?'));
            }
            else if (char1 < 65536) {
                array[n++] = (byte)(0xE0 | (char1 >> 12 & 0xF));
                array[n++] = (byte)(0x80 | (char1 >> 6 & 0x3F));
                array[n++] = (byte)(0x80 | (char1 & '?'));
            }
            else if (char1 < 2097152) {
                array[n++] = (byte)(0xF8 | (char1 >> 18 & 0x7));
                array[n++] = (byte)(0x80 | (char1 >> 12 & 0x3F));
                array[n++] = (byte)(0x80 | (char1 >> 6 & 0x3F));
                array[n++] = (byte)(0x80 | (char1 & '?'));
            }
        }
        // Trims the result to exactly n bytes so the caller can write array.length bytes.
        final byte[] array2 = new byte[n];
        for (int j = 0; j < n; ++j) {
            array2[j] = array[j];
        }
        return array2;
    }
    
    /**
     * Starts the chain: state 6 makes run() treat the reply as an area list, which leads to
     * showStage(2).
     */
    public void loadAreaList() {
        this.state = 6;
        this.finished = false;
        this.requestUrl = "http://propserver.example:3734/legendliteonline/GetAreaList.asp";
        GameWorld.getInstance().client.showLoading();
        GameWorld.getInstance().client.setLoadingMessage("上传道具连接服务器");
        this.running = true;
        (this.worker = new Thread(this)).start();
    }
    
    /**
     * Runs on the worker thread. Each pass posts requestUrl, UTF-8 encoded, as the body of a POST
     * to a proxy and reads the whole reply. Any exception during the transfer leaves s null, which
     * shows a failure dialog, resets and returns. Otherwise the reply is split and handled by
     * state, and running is cleared so the loop ends after one pass.
     */
    public void run() {
        String s = null;
        while (this.running) {
            HttpConnection httpConnection = null;
            InputStream inputStream = null;
            OutputStream openOutputStream = null;
            try {
                // In stateMode 1 the request goes through a fixed gateway and names the real host
                // in the X-Online-Host header; otherwise it goes to the host directly.
                if (Prirevel.stateMode == 1) {
                    httpConnection = (HttpConnection)Connector.open("http://10.0.0.172:80/PostToGet/proxy");
                    httpConnection.setRequestProperty("X-Online-Host", "propserver.example:8080");
                }
                else {
                    httpConnection = (HttpConnection)Connector.open("http://propserver.example:8080/PostToGet/proxy");
                }
                httpConnection.setRequestMethod("POST");
                openOutputStream = ((OutputConnection)httpConnection).openOutputStream();
                final byte[] utf8 = this.encodeUtf8(this.requestUrl);
                openOutputStream.write(utf8, 0, utf8.length);
                openOutputStream.close();
                inputStream = ((InputConnection)httpConnection).openInputStream();
                ((ContentConnection)httpConnection).getType();
                final int length = (int)((ContentConnection)httpConnection).getLength();
                int i = 0;
                byte[] array = null;
                // When the server gives no length (0 or -1), bytes are read one at a time until
                // end of stream; otherwise a buffer of exactly that length is filled by repeated
                // reads.
                if (length <= 0) {
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    while (true) {
                        i = inputStream.read();
                        if (i == -1) {
                            break;
                        }
                        dataOutputStream.writeByte(i);
                    }
                    array = byteArrayOutputStream.toByteArray();
                }
                else {
                    int read = 0;
                    byte[] array2 = null;
                    int j = 0;
                    byte[] array3 = new byte[length];
                    // read may return fewer bytes than asked for, so the offset advances until the
                    // buffer is full or the stream ends.
                    while (j != length && read != -1) {
                        array2 = array3;
                        read = inputStream.read(array2, j, length - j);
                        j += read;
                        array3 = array2;
                    }
                    array = array2;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (httpConnection != null) {
                    httpConnection.close();
                    httpConnection = null;
                }
                // Decoding happens only after the streams are closed; if anything above threw, s
                // stays null.
                s = new String(array, 0, array.length, "UTF-8");
                array = null;
            }
            catch (Exception ex) {}
            // On failure, the client is shown with its task dialog entered with 40 and holding the
            // failure text. subState is set to 25 and all upload state is dropped.
            if (s == null) {
                Prirevel.display.setCurrent(GameWorld.getInstance().client);
                GameWorld.getInstance().client.screenState = 9;
                if (GameWorld.getInstance().client.taskDialog == null) {
                    GameWorld.getInstance().client.taskDialog = new TaskListScreen(GameWorld.getInstance().client, null);
                }
                GameWorld.getInstance().client.taskDialog.enter(40);
                this.message = "上传道具失败";
                GameWorld.getInstance().client.taskDialog.setItemsWithLimit(this.message, 40);
                GameWorld.getInstance().client.subState = 25;
                this.reset();
                return;
            }
            // Splits the reply on '|'. A piece is added at each bar, and the text after the last
            // bar is added when the loop reaches the final char, so "ok|2|A|B" gives [ok, 2, A,
            // B]. A trailing bar adds no empty piece, and two bars in a row add an empty one.
            final int length2 = s.length();
            Vector tokens = new Vector();
            int n = -1;
            for (int k = 0; k < length2; ++k) {
                if (s.charAt(k) == '|') {
                    tokens.addElement(s.substring(n + 1, k));
                    n = k;
                }
                else if (k == length2 - 1) {
                    tokens.addElement(s.substring(n + 1, k + 1));
                }
            }
            tokens.trimToSize();
            switch (this.state) {
                case 5: {
                    // For a server list, token 1 is the count and the names follow, so "x|2|s1|s2"
                    // yields [s1, s2].
                    this.serverNames = new String[Integer.parseInt((String)tokens.elementAt(1))];
                    for (int l = 0; l < this.serverNames.length; ++l) {
                        this.serverNames[l] = (String)tokens.elementAt(l + 2);
                    }
                    this.serverChoice = new ChoiceGroup("请选择游戏服务器", 1, this.serverNames, null);
                    this.showStage((byte)1);
                    break;
                }
                case 6: {
                    // For an area list, the token at index 2 is dropped and the count is reduced
                    // by one to match, so "x|3|y|a|b" yields [a, b].
                    tokens.removeElementAt(2);
                    this.areaNames = new String[Integer.parseInt((String)tokens.elementAt(1)) - 1];
                    for (int l = 0; l < this.areaNames.length; ++l) {
                        this.areaNames[l] = (String)tokens.elementAt(l + 2);
                    }
                    this.areaChoice = new ChoiceGroup("请选择游戏区域", 1, this.areaNames, null);
                    this.showStage((byte)2);
                    break;
                }
                case 4: {
                    // The result code comes from token 1: 0 is success, 1 and 5 a network failure,
                    // 2 to 4 a refusal whose text comes from token 2, and anything else a generic
                    // failure.
                    int result = 5;
                    if (tokens != null) {
                        result = Integer.parseInt((String)tokens.elementAt(1));
                    }
                    switch (result) {
                        case 0: {
                            // Success builds the message from the item description plus a suffix
                            // chosen by SendType. "JY" also queues the experience command, and
                            // both types then take the item out through grantProp.
                            this.message = String.valueOf(this.prop.getDescription()) + "上传成功，请到电脑世界中找老兵换取";
                            if (this.sendType.equals("MS")) {
                                this.message = String.valueOf(this.message) + "道具";
                            }
                            else if (this.sendType.equals("JY")) {
                                this.message = String.valueOf(this.message) + "经验";
                                this.sendExperience();
                            }
                            this.grantProp();
                            break;
                        }
                        case 1:
                        case 5: {
                            this.message = "网络连接失败，请重新上传";
                            break;
                        }
                        case 2:
                        case 3:
                        case 4: {
                            this.message = String.valueOf((String)tokens.elementAt(2)) + ",请明天再来";
                            break;
                        }
                        default: {
                            this.message = "上传道具失败";
                            break;
                        }
                    }
                    // Whatever the code, the result is shown in the client's task dialog, and
                    // reset then clears everything, including prop, so nothing may use prop
                    // afterwards.
                    this.finished = true;
                    Prirevel.display.setCurrent(GameWorld.getInstance().client);
                    GameWorld.getInstance().client.screenState = 9;
                    if (GameWorld.getInstance().client.taskDialog == null) {
                        GameWorld.getInstance().client.taskDialog = new TaskListScreen(GameWorld.getInstance().client, null);
                    }
                    GameWorld.getInstance().client.taskDialog.enter(40);
                    GameWorld.getInstance().client.taskDialog.setItemsWithLimit(this.message, 80);
                    GameWorld.getInstance().client.subState = 25;
                    this.reset();
                    System.out.println(this.message);
                    break;
                }
                default: {
                    break;
                }
            }
            // Clearing running ends the while loop, so each worker thread handles exactly one
            // reply.
            tokens.removeAllElements();
            tokens = null;
            this.running = false;
        }
    }
    
    /**
     * Draws nothing unless the Back command in the area stage has set showMessage.
     */
    public void paint(final Graphics graphics) {
        if (this.showMessage) {
            graphics.drawString("啦啦啦！", 100, 200, 20);
            graphics.drawString(this.message, 0, 0, 0);
        }
    }
    
    /**
     * Queues command 60 for the client with the user name, the role name and the amount as text;
     * the remaining slots are null.
     */
    private void sendExperience() {
        CommandQueue.getInstance().enqueue(60, GameWorld.getInstance().client.userName, GameWorld.getInstance().client.roleName, String.valueOf(this.amount), null, null, null, GameWorld.getInstance().client);
    }
    
    /**
     * A record whose group value is above 1 loses one; otherwise it is removed from the player's
     * item list. Either way, one entry of {time stamp, 1} is sent through sendItemList.
     */
    private void grantProp() {
        if (this.prop.getGroup() > 1) {
            this.prop.setGroup(this.prop.getGroup() - 1);
        } else {
            GameWorld.getInstance().player.items.removeElement(this.prop);
        }
        Vector<long[]> items = new Vector<long[]>();
        items.addElement(new long[]{this.prop.getTimeStamp(), 1L});
        GameWorld.getInstance().sendItemList(items);
        items = null;
    }
}
