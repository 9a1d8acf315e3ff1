package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the account ("portal") server, POST /gamev/all.mo, in exactly the bytes
 * app/net/LoginThread writes and reads (all big-endian, str = int32 length + UTF-8):
 *
 *   request : int32 3, "1.2", int32 5, u8 1, int32 8, then
 *             login    int32 1080, int32 len, (str account, str password), int32 1103, int32 0
 *             register int32 1000, int32 len, (str account, str password, str phone, str phoneAlt)
 *   login reply   : int32 total | 1080, int32 len, int32 status, str text, int32 userId
 *                                | 1103, int32 len, int32 status, str text, str sessionId
 *   register reply: int32 total | 1000, int32 len, int32 status, str text, int32 userId, str password
 *
 * Status 0 is success. The client shows any other status with the text (LoginScreen: error 11
 * with the description; RegisterScreen: "昵称已存在"); the stand-in uses 2 for a wrong password,
 * 3 for an unknown account and 7 for a taken name (the numbers of the game servers' tables).
 * Accounts live in the State shared with the game servers.
 */
final class AccountServer {
    static final int WRONG_PASSWORD = 2, NO_ACCOUNT = 3, NAME_TAKEN = 7, BAD_REQUEST = 1;

    private final State st;

    AccountServer(State st) { this.st = st; }

    byte[] handle(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        byte[] version = new byte[in.readInt()];
        in.readFully(version);
        in.readInt();
        in.readByte();
        in.readInt();
        int function = in.readInt();
        in.readInt();
        synchronized (st) {
            if (function == 1080) return login(str(in), str(in));
            if (function == 1000) return register(str(in), str(in));
        }
        return block(BAD_REQUEST, "未知功能号", 0, "");
    }

    private byte[] login(String name, String password) throws IOException {
        State.Account a = st.account(name);
        int status = a == null ? NO_ACCOUNT : a.password.equals(password) ? 0 : WRONG_PASSWORD;
        String text = status == 0 ? "登录成功" : status == NO_ACCOUNT ? "用户名或密码错误" : "密码错误";
        if (status == 0) a.session = UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        part(d, 1080, status, text, w -> w.writeInt(a == null ? 0 : a.userId));
        part(d, 1103, status, text, w -> w.write(strBytes(status == 0 ? a.session : "")));
        return total(b.toByteArray());
    }

    private byte[] register(String name, String password) throws IOException {
        if (name.isEmpty() || password.isEmpty()) return block(BAD_REQUEST, "请输入完整信息", 0, "");
        if (st.account(name) != null) return block(NAME_TAKEN, "已存在这个用户名", 0, "");
        State.Account a = st.addAccount(name, password);
        return block(0, "注册成功", a.userId, password);
    }

    /** A register reply: status, text, user id, password. */
    private byte[] block(int status, String text, int userId, String password) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        part(d, 1000, status, text, w -> {
            w.writeInt(userId);
            w.write(strBytes(password));
        });
        return total(b.toByteArray());
    }

    private interface Tail { void write(DataOutputStream d) throws IOException; }

    /** function id, length of what follows, status, text, then the tail fields. */
    private static void part(DataOutputStream d, int function, int status, String text, Tail tail) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(b);
        w.writeInt(status);
        w.write(strBytes(text));
        tail.write(w);
        d.writeInt(function);
        d.writeInt(b.size());
        d.write(b.toByteArray());
    }

    private static byte[] total(byte[] rest) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(rest.length);
        d.write(rest);
        return b.toByteArray();
    }

    private static byte[] strBytes(String s) throws IOException {
        return total(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String str(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
