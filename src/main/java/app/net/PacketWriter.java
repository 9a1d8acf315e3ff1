/*
 * Collects a request in memory through a DataOutputStream over a ByteArrayOutputStream. Each write
 * appends to the end, so setCommand has to come first, and toByteArray returns everything written
 * so far. The write methods swallow IOException.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds one request body: the command as a signed byte, then each field in the order it is
 * written. A String goes out as an int32 byte length and its UTF-8 bytes (null as length 0), an
 * int as int32, a long as int64, all big-endian. The versions of the callers name the same
 * operations differently, so each one has several names.
 */
public class PacketWriter {
  private ByteArrayOutputStream bytes;
  private DataOutputStream out;

  public PacketWriter() {
    this.bytes = new ByteArrayOutputStream();
    this.out = new DataOutputStream(this.bytes);
  }

  public void setCommand(int command) {
    try {
      // writeByte keeps only the low 8 bits, so commands 255 and -1 give the same byte.
      this.out.writeByte(command);
    } catch (IOException ignored) {
    }
  }

  public void setOpcode(int command) { setCommand(command); }
  public void start(int command) { setCommand(command); }
  public void writeCommand(int command) { setCommand(command); }
  public void writeOpcode(int command) { setCommand(command); }
  public void writeType(int command) { setCommand(command); }

  public void writeString(String text) {
    try {
      if (text == null) {
        this.out.writeInt(0);
        return;
      }
      // The length is the UTF-8 byte count, not the character count; a two-character Chinese text
      // writes length 6.
      byte[] data = text.getBytes("UTF-8");
      this.out.writeInt(data.length);
      this.out.write(data);
    } catch (IOException ignored) {
    }
  }

  public void addString(String text) { writeString(text); }
  public void write(String text) { writeString(text); }

  public void writeInt(int value) {
    try {
      this.out.writeInt(value);
    } catch (IOException ignored) {
    }
  }

  public void addInt(int value) { writeInt(value); }

  public void writeLong(long value) {
    try {
      this.out.writeLong(value);
    } catch (IOException ignored) {
    }
  }

  public void write(long value) { writeLong(value); }

  public byte[] toByteArray() {
    // Each call returns a new copy, so ConnectionManager can call it again for every retry of the
    // same writer.
    return this.bytes.toByteArray();
  }
}
