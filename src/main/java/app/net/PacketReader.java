/*
 * Wraps one reply frame in a DataInputStream and reads it field by field, so callers must read in
 * exactly the order the command sends its fields. Every read advances the same stream, and reading
 * past the end throws EOFException.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads one reply frame: u8 command, u8 status, then the command's fields in the codings of
 * PacketWriter. readByte returns 0..255, so a status sent as -1 reads as 255. The header byte
 * has several names in the versions of the callers.
 */
public class PacketReader {
  private DataInputStream in;

  public PacketReader(byte[] data) {
    this.in = new DataInputStream(new ByteArrayInputStream(data));
  }

  public int readByte() throws IOException {
    return this.in.readUnsignedByte();
  }

  public int readCode() throws IOException { return readByte(); }
  public int readValue() throws IOException { return readByte(); }
  public int getType() throws IOException { return readByte(); }

  public int readInt() throws IOException {
    return this.in.readInt();
  }

  public int readCount() throws IOException { return readInt(); }

  public long readLong() throws IOException {
    return this.in.readLong();
  }

  public String readString() throws IOException {
    byte[] data = readBytes();
    return new String(data, "UTF-8");
  }

  public byte[] readBytes() throws IOException {
    // The int32 length sets the size of the buffer. readFully then waits for all of those bytes or
    // throws, so a length of 5 with only 3 bytes left ends in EOFException.
    byte[] data = new byte[this.in.readInt()];
    this.in.readFully(data);
    return data;
  }
}
