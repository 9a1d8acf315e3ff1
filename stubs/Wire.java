package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the byte coding of the game servers' protocol (the server side of what
 * app.net.PacketWriter writes and app.net.PacketReader reads).
 *
 * Request body: s8 command, then the fields in the order the client wrote them.
 * Reply body:   frames of  int32 frameLen | u8 command | u8 status | fields.
 * Codings:      String = int32 byte length + UTF-8 (null is length 0), int = int32 BE,
 *               long = int64 BE, blob = int32 length + bytes.
 */
final class Wire {
    private Wire() {}

    /** Reads one request body. */
    static final class In {
        private final DataInputStream in;

        In(byte[] body) {
            this.in = new DataInputStream(new ByteArrayInputStream(body));
        }

        int command() throws IOException { return in.readByte(); }

        String str() throws IOException {
            int n = in.readInt();
            if (n <= 0) return "";
            byte[] b = new byte[n];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        int i32() throws IOException { return in.readInt(); }

        long i64() throws IOException { return in.readLong(); }
    }

    /** Writes the frames of one reply. */
    static final class Out {
        private final ByteArrayOutputStream all = new ByteArrayOutputStream();
        private ByteArrayOutputStream frame;
        private DataOutputStream d;

        /** Starts a frame: command and status. */
        Out frame(int command, int status) {
            end();
            frame = new ByteArrayOutputStream();
            d = new DataOutputStream(frame);
            return b(command).b(status);
        }

        Out b(int v) { try { d.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }

        Out i(int v) { try { d.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }

        Out l(long v) { try { d.writeLong(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }

        Out s(Object v) {
            byte[] b = v == null ? new byte[0] : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
            return i(b.length).raw(b);
        }

        Out blob(byte[] b) { return i(b.length).raw(b); }

        private Out raw(byte[] b) { try { d.write(b); } catch (IOException e) { throw new RuntimeException(e); } return this; }

        private void end() {
            if (frame == null) return;
            byte[] f = frame.toByteArray();
            all.write(f.length >>> 24); all.write(f.length >>> 16); all.write(f.length >>> 8); all.write(f.length);
            all.writeBytes(f);
            frame = null;
        }

        /** Appends frames encoded by another Out (a role's waiting messages). */
        Out append(byte[] frames) { end(); all.writeBytes(frames); return this; }

        byte[] bytes() { end(); return all.toByteArray(); }
    }
}
