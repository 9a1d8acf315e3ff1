/*
 * An immutable row of three strings, set once by the constructor and returned unchanged by the
 * getters; level and state stay text as received, with no conversion.
 */
package app.dialog;

/**
 * A friend or player row as the list replies send it: name, level and online state.
 */
public class FriendEntry {
	private String name;
	private String level;
	private String state;

	public FriendEntry(String name, String level, String state) {
		this.name = name;
		this.level = level;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public String getLevel() {
		return level;
	}

	public String getState() {
		return state;
	}
}
