/*
 * Performs one register or login exchange with the game server over HTTP on a background thread.
 * The constructor fixes the mode, and setAccount or setAccountAndPhone supply the credentials.
 * start() then makes run() write the request (openConnection's shared header followed by
 * sendRegistInfo's or sendLoginInfo's body), decode the binary reply with readRegistInfo or
 * readLoginInfo, and call back into the owner's register or login screen. The connection and
 * stream fields are shared between the send and read steps, and every failure is reported only by
 * setting status to 1, which the screen reads through getStatus.
 */
package app.core.api;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import prirevel.GameCanvasView;
import prirevel.Prirevel;

/**
 * mode 0 selects registration and any other value selects login; as a Thread, each instance can be
 * started once, so each attempt needs a new client.
 */
public class LoginClient extends Thread {

    private int mode;
    /**
     * Holds the status field from the server's reply, or 1 when sending or reading failed; for
     * login it ends as the second record's status.
     */
    private int status;
    private int userId;

    /**
     * Sent as a length-prefixed byte string at the start of every request.
     */
    private String clientVersion = "1.2";
    private String account;
    private String password;
    private String phone;
    private String phoneBackup;
    private String sessionId;
    private String loginDescription;
    private String loginSessionDescription;

    /**
     * Used for the direct connection; when Prirevel.stateMode is 1 the request goes to the gateway
     * address instead.
     */
    private String serverUrl = "http://203.0.113.2:8080/gamev/all.mo";

    private HttpConnection connection;
    private DataOutputStream output;
    private OutputStream rawOutput;
    private InputStream rawInput;
    private DataInputStream input;

    private GameCanvasView owner;

    /**
     * Drops the connection and stream references after a completed read; it closes nothing, so the
     * readers close input before calling it.
     */
    private void resetStreams() {
        output = null;
        rawOutput = null;
        input = null;
        rawInput = null;
        connection = null;
    }

    /**
     * Reads up to len bytes in chunks of at most 1024 and returns early at end of stream, so the
     * array can be shorter than len; for len 2500 with full reads it takes 1024, 1024, then 452
     * bytes. Zero gives an empty array without reading, and a negative length throws, which the
     * readers turn into status 1.
     */
    private byte[] readField(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid field length: " + len);
        }
        int chunkSize = Math.min(len, 1024);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than requested, so remaining is reduced by the actual
            // count n rather than by the chunk size.
            int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                break;
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    public String getDescription() {
        return loginDescription;
    }

    public String getSessionDescription() {
        return loginSessionDescription;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Decodes the login reply: a leading total length, then two records, each with a function
     * code, body length, status and length-prefixed UTF-8 description. The first record is
     * followed by the user id, the second by a length-prefixed session id. The reads must stay in
     * exactly this order because nothing in the stream marks field boundaries; the total, function
     * codes and body lengths are only logged, never checked.
     */
    private void readLoginInfo() {
        try {
            // Reuses the connection that openConnection opened for the send step; the request body
            // must already be written and its stream closed before the reply is read.
            rawInput = ((InputConnection) connection).openInputStream();
            input = new DataInputStream(rawInput);

            int totalLen = input.readInt();
            System.out.println("数据总长度: " + totalLen);

            int funcCode = input.readInt();
            System.out.println("功能号： " + funcCode);

            int bodyLen = input.readInt();
            System.out.println("后面数据长度: " + bodyLen);

            status = input.readInt();
            System.out.println("状态: " + status);

            int descLen = input.readInt();
            System.out.println("描述信息长度: " + descLen);

            byte[] descBytes = readField(descLen);
            loginDescription = new String(descBytes, "UTF-8");
            System.out.println("描述信息: " + loginDescription);

            userId = input.readInt();
            System.out.println("用户ID: " + userId);

            funcCode = input.readInt();
            System.out.println("功能号： " + funcCode);

            bodyLen = input.readInt();
            System.out.println("后面数据长度: " + bodyLen);

            // Overwrites the first record's status, so getStatus reports the session record's
            // result.
            status = input.readInt();
            System.out.println("状态: " + status);

            descLen = input.readInt();
            System.out.println("描述信息长度: " + descLen);

            byte[] desc2Bytes = readField(descLen);
            loginSessionDescription = new String(desc2Bytes, "UTF-8");
            System.out.println("描述信息: " + loginSessionDescription);

            int sessionIdLen = input.readInt();
            System.out.println("会话ID长度: " + sessionIdLen);

            byte[] sessionBytes = readField(sessionIdLen);
            sessionId = new String(sessionBytes, "UTF-8");

            input.close();
            resetStreams();
        } catch (Exception e) {
            // Any I/O, encoding or length failure ends here with status 1; fields decoded before
            // the failure keep their new values.
            status = 1;
            System.out.println("Read login info error: " + e.getMessage());
        }
    }

    /**
     * Decodes the registration reply: a total length, then one record with function code, body
     * length, status, length-prefixed description and user id. It is followed by a length-prefixed
     * password that replaces the password field, so getPassword returns the server's value
     * afterwards.
     */
    private void readRegistInfo() {
        try {
            rawInput = ((InputConnection) connection).openInputStream();
            input = new DataInputStream(rawInput);

            int totalLen = input.readInt();
            System.out.println("数据总长度: " + totalLen);

            int funcCode = input.readInt();
            System.out.println("功能号： " + funcCode);

            int bodyLen = input.readInt();
            System.out.println("后面数据长度: " + bodyLen);

            status = input.readInt();
            System.out.println("状态: " + status);

            int descLen = input.readInt();
            System.out.println("描述信息长度: " + descLen);

            byte[] descBytes = readField(descLen);
            loginDescription = new String(descBytes, "UTF-8");
            System.out.println("描述信息: " + loginDescription);

            userId = input.readInt();
            System.out.println("用户ID: " + userId);

            int passLen = input.readInt();
            System.out.println("密码长度: " + passLen);

            byte[] passBytes = readField(passLen);
            password = new String(passBytes, "UTF-8");

            input.close();
            resetStreams();
        } catch (Exception e) {
            status = 1;
            System.out.println("Read regist info error: " + e.getMessage());
        }
    }

    /**
     * Sending, reading and the screen callback always run in this order. The callback fires even
     * when status is 1, so the screen has to check getStatus, and a null screen simply skips it.
     */
    public void run() {
        if (mode == 0) {
            sendRegistInfo();
            readRegistInfo();
            if (owner.registerScreen != null) {
                owner.registerScreen.checkRegisterResult();
            }
        } else {
            sendLoginInfo();
            readLoginInfo();
            if (owner.loginScreen != null) {
                owner.loginScreen.login();
            }
        }
    }

    /**
     * Opens a read-write POST connection with timeouts enabled (mode 3 is Connector.READ_WRITE)
     * and writes the header that both request types share. With Prirevel.stateMode 1 it connects
     * to the gateway and names the real server in X-Online-Host; otherwise it uses serverUrl
     * directly. On failure output stays null, so the caller's first write throws and its own catch
     * sets status 1.
     */
    private void openConnection() {
        try {
            if (Prirevel.stateMode == 1) {
                // go through the WAP gateway, naming the real host in X-Online-Host
                String targetUrl = "http://10.0.0.172:80/gamev/all.mo";
                this.connection = (HttpConnection) Connector.open(targetUrl, 3, true);
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Accept", "*/*");
                this.connection.setRequestProperty("X-Online-Host", "203.0.113.2:8080");
            }else {
                this.connection = (HttpConnection) Connector.open(serverUrl, 3, true);
                this.connection.setRequestMethod("POST");
            }

            rawOutput = ((OutputConnection) connection).openOutputStream();
            output = new DataOutputStream(rawOutput);

            // getBytes() uses the platform's default encoding; for the version "1.2" this writes
            // the int 3 followed by the three characters.
            int versionLen = clientVersion.getBytes().length;
            output.writeInt(versionLen);
            output.write(clientVersion.getBytes());

            // These fixed values follow the version in this exact order and width (int, byte,
            // int); the server reads by position, so changing a width shifts every later field.
            int bodyFieldCount = 5;
            output.writeInt(bodyFieldCount);

            int flag2 = 1; // byte
            output.writeByte(flag2);

            int flag3 = 8;
            output.writeInt(flag3);
        } catch (Exception e) {
            status = 1;
            System.out.println("Send head error: " + e.getMessage());
        }
    }

    /**
     * Writes function id 1080 after the shared header, then the body with length-prefixed account
     * and password, then two fixed trailing ints. A null account or password throws here and
     * leaves status 1.
     */
    private void sendLoginInfo() {
        try {
            openConnection();

            output.writeInt(1080); // 登录功能ID

            // The body is built in a side buffer first so its total length can be written ahead of
            // it.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buf);

            // 写入账号
            dos.writeInt(account.getBytes("UTF-8").length);
            dos.write(account.getBytes("UTF-8"));
            // 写入密码
            dos.writeInt(password.getBytes("UTF-8").length);
            dos.write(password.getBytes("UTF-8"));

            byte[] bodyBytes = buf.toByteArray();
            // For account "ab" and password "xyz" the body is 4 + 2 + 4 + 3 = 13 bytes, so 13 is
            // written and then those 13 bytes.
            output.writeInt(bodyBytes.length); // 包体长度
            output.write(bodyBytes);
            output.writeInt(1103);
            output.writeInt(0);
            dos.close();
            // Closing output completes the request body before readLoginInfo opens the reply
            // stream.
            output.close();
        } catch (Exception e) {
            status = 1;
            System.out.println("Send login info error: " + e.getMessage());
        }
    }

    /**
     * Uses the same framing as sendLoginInfo, with function id 1000, four length-prefixed fields
     * (account, password, phone, phoneBackup) and no trailing ints.
     */
    private void sendRegistInfo() {
        try {
            openConnection();

            output.writeInt(1000); // 注册功能ID

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buf);

            // 写入账号
            dos.writeInt(account.getBytes("UTF-8").length);
            dos.write(account.getBytes("UTF-8"));
            // 写入密码
            dos.writeInt(password.getBytes("UTF-8").length);
            dos.write(password.getBytes("UTF-8"));
            // 写入手机号
            dos.writeInt(phone.getBytes("UTF-8").length);
            dos.write(phone.getBytes("UTF-8"));
            // 写入手机号备用
            dos.writeInt(phoneBackup.getBytes("UTF-8").length);
            dos.write(phoneBackup.getBytes("UTF-8"));

            byte[] bodyBytes = buf.toByteArray();
            output.writeInt(bodyBytes.length); // 包体长度
            output.write(bodyBytes);

            dos.close();
            output.close();
        } catch (Exception e) {
            status = 1;
            System.out.println("Send regist info error: " + e.getMessage());
        }
    }

    // ==================== 外部接口 ====================

    public void setAccount(String username, String pwd) {
        // Must be called before start(), since the worker thread reads these fields while building
        // the request.
        this.account = username;
        this.password = pwd;
    }

    /**
     * Leaves phoneBackup at its constructor default.
     */
    public void setAccountAndPhone(String username, String pwd, String mobile) {
        this.account = username;
        this.password = pwd;
        this.phone = mobile;
    }

    // ==================== 构造方法 ====================

    public LoginClient(GameCanvasView canvas, int mode) {
        // Gives every field a known starting value; phone and phoneBackup get defaults so a
        // registration sent without setAccountAndPhone still has all four fields. owner and mode
        // are assigned last from the arguments.
        status = 0;
        userId = 0;
        account = null;
        password = null;
        loginDescription = null;
        loginSessionDescription = null;
        sessionId = null;
        phone = "13900000000";
        phoneBackup = "13900000001";
        connection = null;
        serverUrl = "http://203.0.113.2:8080/gamev/all.mo";
        rawOutput = null;
        output = null;
        rawInput = null;
        input = null;
        owner = null;
        this.mode = 0;

        this.owner = canvas;
        this.mode = mode;
    }
}
