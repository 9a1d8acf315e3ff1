/*
 * Loads keyed comma-separated records into a Hashtable with parse, and looks them up with
 * getField. getValue instead scans a jar resource for one key of one section and keeps nothing.
 */
package app.script;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import app.data.RecordData;

/**
 * Keyed text records, UTF-8, one per line: key=field0,field1,... Lines "[name]" start a
 * section. getField gives null for a missing key or field.
 */
public class RecordParser {
	private Hashtable table;

	public RecordParser() {
	}

	public void parse(byte[] data) {
		table = new Hashtable();
		Vector lines = RecordData.split(RecordData.toText(data), '\n');
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.elementAt(i)).trim();
			int eq = line.indexOf('=');
			// eq > 0 skips lines without '=' and lines that start with it. Section headers are
			// dropped too, so keys from all sections share one table, and a later duplicate key
			// replaces the earlier one.
			if (eq > 0) {
				table.put(line.substring(0, eq).trim(), RecordData.split(line.substring(eq + 1), ','));
			}
		}
	}

	public String getField(String key, int index) {
		if (table == null || table.get(key) == null) {
			return null;
		}
		Vector fields = (Vector) table.get(key);
		return index < fields.size() ? ((String) fields.elementAt(index)).trim() : null;
	}

	/** Value of key in section [section] of a jar text file, or null. */
	public String getValue(String path, String section, String key) throws Exception {
		InputStream in = getClass().getResourceAsStream(path);
		byte[] data = new byte[in.available()];
		new DataInputStream(in).readFully(data);
		in.close();
		Vector lines = RecordData.split(RecordData.toText(data), '\n');
		boolean inSection = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.elementAt(i)).trim();
			int eq = line.indexOf('=');
			if (line.startsWith("[")) {
				// Each header switches matching on or off, so a key is matched only between
				// [section] and the next header.
				inSection = line.equals("[" + section + "]");
			} else if (inSection && eq > 0 && line.substring(0, eq).trim().equals(key)) {
				return line.substring(eq + 1).trim();
			}
		}
		return null;
	}

	public void release() {
		table = null;
	}
}
