/*
 * Holds one list row as four strings that a reply sets one at a time and screens such as
 * RankScreen read back; nothing is checked, so a field never set stays null.
 */
package game.client.panel;

/**
 * One row of the rank list (122) or the record list (105), four strings in reply order.
 */
public class ListEntry {
	private String name;
	private String value;
	private String time;
	private String note;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getTime() {
		return time;
	}

	public String getNote() {
		return note;
	}
}
