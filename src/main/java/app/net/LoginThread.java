/*
 * Runs one registration or login exchange with the game server on its own thread and keeps the
 * server's answer in fields that callers read through the getters. The caller sets credentials,
 * then starts the thread. run() sends a request through a connection that openConnection() opens
 * and starts with a header, then reads the binary response from that same connection. Every value
 * is a big-endian int, or a UTF-8 string preceded by its byte length. Any exception sets status to
 * 1 and does not stop the rest of run().
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import prirevel.GameCanvasView;
import prirevel.Prirevel;

public class LoginThread extends Thread
{
    /**
     * Set from the server's status field, or set to 1 when any send or read step throws; during
     * login the second response block overwrites the first block's value.
     */
    private int status;
    private int userId;
    private String username;
    private String password;
    private String description;
    private String otherDescription;
    private String sessionId;
    private String phone;
    /**
     * 0 selects the registration path in run(); any other value selects login.
     */
    private int loginType;
    private String phoneAlt;
    private HttpConnection connection;
    private String protocolVersion;
    private String serverUrl;

    private OutputStream rawOut;
    private DataOutputStream dataOut;
    private InputStream rawIn;
    private DataInputStream dataIn;

    private GameCanvasView listener;

    public LoginThread(GameCanvasView canvas, int type) {
        protocolVersion = "1.2";
        status = 0;
        userId = 0;
        username = null;
        password = null;
        description = null;
        otherDescription = null;
        sessionId = null;
        phone = "13800000001";
        phoneAlt = "13800000002";
        connection = null;

        serverUrl = "http://203.0.113.20:8080/gamev/all.mo";

        rawOut = null;
        dataOut = null;
        rawIn = null;
        dataIn = null;

        listener = null;
        loginType = 0;

        listener = canvas;
        loginType = type;
    }

    /**
     * Only drops the references so a later call starts fresh; it closes nothing.
     */
    private void resetStreams() {
        dataOut = null;
        rawOut = null;
        dataIn = null;
        rawIn = null;
        connection = null;
    }

    public String getDescription() {
        return description;
    }
    public String getOtherDescription() {    return otherDescription;    }
    public String getUsername() {    return username;    }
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
     * Reads two blocks from one stream. The first block holds total length, function number,
     * remaining length, status, a length-prefixed description and the user id. The second block
     * has no total length: function number, remaining length, status, a length-prefixed
     * description and a length-prefixed session id. Only status, the two descriptions, the user id
     * and the session id are kept; the length and function fields are only logged.
     */
    private void readLoginResponse() {
        try {
            rawIn = ((InputConnection)connection).openInputStream();
            dataIn = new DataInputStream(rawIn);

            int int1 = dataIn.readInt();
            System.out.println("数据总长度: " + int1);

            int int2 = dataIn.readInt();
            System.out.println("功能号： " + int2);

            int int3 = dataIn.readInt();
            System.out.println("后面数据长度: " + int3);

            status = dataIn.readInt();
            System.out.println("状态: " + status);

            int int4 = dataIn.readInt();
            System.out.println("描述信息长度: " + int4);

            // The size comes from the server: a description of "OK" arrives as 2 followed by 2
            // bytes, and a negative size throws and ends up in the catch below.
            byte[] param1 = new byte[int4];
            dataIn.readFully(param1);
            description = new String(param1, "UTF-8");
            System.out.println("描述信息: " + description);

            userId = dataIn.readInt();
            System.out.println("用户ID: " + userId);

            // second response block follows in the same stream
            int int5 = dataIn.readInt();
            System.out.println("功能号： " + int5);

            int int6 = dataIn.readInt();
            System.out.println("后面数据长度: " + int6);

            status = dataIn.readInt();
            System.out.println("状态: " + status);

            int int7 = dataIn.readInt();
            System.out.println("描述信息长度: " + int7);

            byte[] param2 = new byte[int7];
            dataIn.readFully(param2);
            otherDescription = new String(param2, "UTF-8");
            System.out.println("描述信息: " + otherDescription);

            int int8 = dataIn.readInt();
            System.out.println("会话ID长度: " + int8);

            byte[] param3 = new byte[int8];
            dataIn.readFully(param3);
            sessionId = new String(param3, "UTF-8");
            System.out.println("会话ID: ******");

            dataIn.close();
            resetStreams();
        } catch (Exception e) {
            status = 1;
            System.out.println("Read login info error: " + e.getMessage());
        }
    }

    /**
     * The layout matches the first block of the login response, followed by a length-prefixed
     * password that replaces the stored password.
     */
    private void readRegistResponse() {
        try {
            rawIn = ((InputConnection)connection).openInputStream();
            dataIn = new DataInputStream(rawIn);

            int int1 = dataIn.readInt();
            System.out.println("数据总长度: " + int1);

            int int2 = dataIn.readInt();
            System.out.println("功能号： " + int2);

            int int3 = dataIn.readInt();
            System.out.println("后面数据长度: " + int3);

            status = dataIn.readInt();
            System.out.println("状态: " + status);

            int int4 = dataIn.readInt();
            System.out.println("描述信息长度: " + int4);

            byte[] param1 = new byte[int4];
            dataIn.readFully(param1);
            description = new String(param1, "UTF-8");
            System.out.println("描述信息: " + description);

            userId = dataIn.readInt();
            System.out.println("用户ID: " + userId);

            int int5 = dataIn.readInt();
            System.out.println("密码长度: " + int5);

            byte[] param2 = new byte[int5];
            dataIn.readFully(param2);
            password = new String(param2, "UTF-8");
            System.out.println("密码: ******");

            dataIn.close();
            resetStreams();
        } catch (Exception e) {
            status = 1;
            System.out.println("Read regist info error: " + e.getMessage());
        }
    }

    /**
     * Each read has to follow its send because it opens the input of the connection that the send
     * just opened and wrote to.
     */
    public void run() {
        if (loginType == 0) {
            sendRegistRequest();
            readRegistResponse();
            // The registration result is pushed to the register screen only when one exists;
            // otherwise it stays in the fields for polling.
            if (listener.registerScreen != null) {
                listener.registerScreen.checkRegisterResult();
            }
        } else {
            sendLoginRequest();
            readLoginResponse();
            // No screen of this version starts a portal login (mode 1); its result stays on this thread.
        }
    }

    /**
     * When Prirevel.stateMode is 1, the request goes to a gateway and the X-Online-Host header
     * names the real host; otherwise it goes straight to serverUrl. The mode argument 3 is
     * Connector.READ_WRITE, and true asks for timeout exceptions.
     */
    private void openConnection() {
        try {
            if (Prirevel.stateMode == 1) {
                // route through the WAP gateway proxy
                connection = (HttpConnection)Connector.open("http://10.0.0.172:80/gamev/all.mo", 3, true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("X-Online-Host", "203.0.113.20:8080");
            } else {
                connection = (HttpConnection)Connector.open(serverUrl, 3, true);
                connection.setRequestMethod("POST");
            }

            rawOut = ((OutputConnection)connection).openOutputStream();
            dataOut = new DataOutputStream(rawOut);

            // request header: protocol version, then fixed header fields
            int length;
            // For "1.2" this writes 3 and then the 3 version bytes; the fixed fields after it are
            // the same for every request type.
            length = protocolVersion.getBytes().length;
            dataOut.writeInt(length);
            dataOut.write(protocolVersion.getBytes());

            dataOut.writeInt(5);
            dataOut.writeByte(1);
            dataOut.writeInt(8);
        } catch (Exception e) {
            status = 1;
            System.out.println("Send head error: " + e.getMessage());
        }
    }

    /**
     * Writes function number 1080, then the body length, then the body. The body is built in a
     * buffer first so that its size is known in advance. For username "ab" and password "xyz" the
     * body is 4+2+4+3 = 13 bytes, so 13 is written before it.
     */
    private void sendLoginRequest() {
        try {
            openConnection();

            dataOut.writeInt(1080);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream bufOut = new DataOutputStream(buffer);

            // A null username or password throws here, so setCredentials must run before start().
            bufOut.writeInt(username.getBytes("UTF-8").length);
            bufOut.write(username.getBytes("UTF-8"));

            bufOut.writeInt(password.getBytes("UTF-8").length);
            bufOut.write(password.getBytes("UTF-8"));

            byte[] data = buffer.toByteArray();
            dataOut.writeInt(data.length);
            dataOut.write(data);

            // A second function number, 1103, with a zero body length follows; the response
            // carries a second block to match.
            dataOut.writeInt(1103);
            dataOut.writeInt(0);
            bufOut.close();

            // Closing the data stream ends the request body, while the connection field stays set
            // for the response read.
            dataOut.close();
        } catch (Exception e) {
            status = 1;
            System.out.println("Send login info error: " + e.getMessage());
        }
    }

    /**
     * Writes function number 1000 and one body of four length-prefixed strings: username,
     * password, phone and phoneAlt. phone is the constructor default unless
     * setCredentialsWithPhone replaced it, and phoneAlt is always the constructor value.
     */
    private void sendRegistRequest() {
        try {
            openConnection();

            dataOut.writeInt(1000);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream bufOut = new DataOutputStream(buffer);

            bufOut.writeInt(username.getBytes("UTF-8").length);
            bufOut.write(username.getBytes("UTF-8"));

            bufOut.writeInt(password.getBytes("UTF-8").length);
            bufOut.write(password.getBytes("UTF-8"));

            bufOut.writeInt(phone.getBytes("UTF-8").length);
            bufOut.write(phone.getBytes("UTF-8"));

            bufOut.writeInt(phoneAlt.getBytes("UTF-8").length);
            bufOut.write(phoneAlt.getBytes("UTF-8"));

            byte[] data = buffer.toByteArray();
            dataOut.writeInt(data.length);
            dataOut.write(data);

            bufOut.close();

            dataOut.close();
        } catch (Exception e) {
            status = 1;
            System.out.println("Send regist info error: " + e.getMessage());
        }
    }

    /**
     * Leaves phone at its current value, so registration sends the default unless the
     * three-argument setter was used.
     */
    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setCredentialsWithPhone(String username, String password, String phone) {
        this.username = username;
        this.password = password;
        this.phone = phone;
    }
}
