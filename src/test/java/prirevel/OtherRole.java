package prirevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player on the stand-ins, played by the test: an account registered at the account
 * server as the client's LoginThread does (1000), a role made and the world entered through the game
 * server's protocol (4 new role, 54 enter the world), then any request of that protocol (wire
 * format). Frames meant for it (chat, invitations, sales) come with its polls.
 */
final class OtherRole {
    final String account, name;

    /** Registers the account, makes the role and enters the world with it (the town). */
    OtherRole(String account, String name) throws IOException {
        this.account = account;
        this.name = name;
        // LoginThread's register request: version "1.2", its fixed header, function 1000, the fields.
        ByteArrayOutputStream register = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(register);
        out.writeInt(3);
        out.writeBytes("1.2");
        out.writeInt(5);
        out.writeByte(1);
        out.writeInt(8);
        out.writeInt(1000);
        // The fields are encoded first so their byte length can be written ahead of them.
        byte[] fields = encode(account, "pw", "13800000001", "13800000002");
        out.writeInt(fields.length);
        out.write(fields);
        DataInputStream reply = new DataInputStream(new ByteArrayInputStream(post("/gamev/all.mo", register.toByteArray())));
        reply.skipBytes(12); // total length, function, length
        // The int after those twelve bytes is the result; anything but 0 stops the test and names
        // the account.
        if (reply.readInt() != 0) throw new AssertionError("the account server refused " + account);
        // Command 4 makes the role and 54 enters the world. expect fails unless the reply has a
        // frame of that command with status 0.
        expect(send(4, account, name, "1", "1", "0"), 4);
        expect(send(54, account, name, "1", "3"), 54);
    }

    /** One frame of a reply: command, status and the fields after them. */
    static final class Frame {
        final int cmd, status;
        final DataInputStream in;

        Frame(byte[] bytes) throws IOException {
            in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Both leading bytes are read unsigned, so values up to 255 come back positive.
            cmd = in.readUnsignedByte();
            status = in.readUnsignedByte();
        }

        /**
         * Reads the next string field in encode's format. Fields must be read in the order the
         * server wrote them, because in is consumed as it goes.
         */
        String str() throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /** Fields (String, Integer, Long) in the wire format (stubs/Wire): int32 length + UTF-8, int32, int64. */
    static byte[] encode(Object... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (Object f : fields) {
            // Integer 5 becomes 4 bytes and Long 5L 8 bytes; anything else is taken as a String,
            // so "ab" becomes a length of 2 plus its 2 bytes.
            if (f instanceof Integer) out.writeInt((Integer) f);
            else if (f instanceof Long) out.writeLong((Long) f);
            else {
                byte[] b = ((String) f).getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
        }
        return body.toByteArray();
    }

    /** Posts a request body to the stand-ins' path (straight, not through the proxy) and returns the reply body. */
    private static byte[] post(String path, byte[] body) throws IOException {
        URL url = new URL("http://127.0.0.1:" + GameHarness.standIns.port() + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        // Reading the response sends the request; an HTTP error status makes getInputStream throw
        // IOException.
        try (InputStream is = c.getInputStream()) {
            return is.readAllBytes();
        }
    }

    /** Sends command and fields as this player and returns the reply's frames. */
    List<Frame> send(int cmd, Object... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The command goes as a single byte ahead of the fields; write(int) keeps only the low 8
        // bits.
        body.write(cmd);
        body.write(encode(fields));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(post("/MobModule/playing?", body.toByteArray())));
        List<Frame> frames = new ArrayList<>();
        // On a ByteArrayInputStream, available() is exactly the unread byte count, so the loop
        // ends with the reply, and an empty reply gives an empty list.
        while (in.available() > 0) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            frames.add(new Frame(frame));
        }
        return frames;
    }

    /** The chat/message poll (53), which also brings the frames waiting for this player. */
    List<Frame> poll() throws IOException {
        return send(53, account, name, "1", 0, 0);
    }

    /** Polls until a frame of that command arrives (20 s at most); returns all frames got meanwhile. */
    List<Frame> await(int cmd) throws Exception {
        List<Frame> got = new ArrayList<>();
        // 100 polls with 200 ms between them, and no wait before the first, give the 20 seconds.
        // The loop stops early once a matching frame is in got.
        for (int i = 0; i < 100 && find(got, cmd) == null; i++) {
            if (i > 0) Thread.sleep(200);
            got.addAll(poll());
        }
        if (find(got, cmd) == null) throw new AssertionError(name + " got no frame " + cmd);
        return got;
    }

    /** The first frame of that command, or null. */
    static Frame find(List<Frame> frames, int cmd) {
        // When several frames match, the list's order decides which one is returned.
        for (Frame f : frames) if (f.cmd == cmd) return f;
        return null;
    }

    private static void expect(List<Frame> frames, int cmd) {
        Frame f = find(frames, cmd);
        // A missing frame and a non-zero status both fail with the same message.
        if (f == null || f.status != 0) throw new AssertionError("the stand-in refused " + cmd);
    }
}
