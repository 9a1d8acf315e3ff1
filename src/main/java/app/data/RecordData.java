/*
 * Decodes one record as UTF-8 text and splits it at commas; getField hands out a trimmed field and
 * needs parse to have run first. toText and split are also used on their own by the keyed record
 * parser.
 */
package app.data;

import java.util.Vector;

/**
 * One record_item record: UTF-8 text, fields separated by ','.
 */
public class RecordData {
	private Vector fields;

	public RecordData() {
	}

	public void parse(byte[] data) {
		fields = split(toText(data), ',');
	}

	public String getField(int index) {
		return ((String) fields.elementAt(index)).trim();
	}

	public void clear() {
		fields = null;
	}

	public static String toText(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return new String(data);
		}
	}

	public static Vector split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		// The text after the last separator is always added, so "a,,b" gives three fields and text
		// with no separator gives one.
		parts.addElement(text.substring(start));
		return parts;
	}
}
