/*
 * An immutable role entry holding four strings in list order; the getters return them unchanged,
 * with no parsing, so the level stays text.
 */
package app.ui;

/**
 * One role of the account, in the order the role list sends it: name, level, job, sex.
 */
public class RoleInfo {
	private String name;
	private String level;
	private String occupation;
	private String sex;

	public RoleInfo(String name, String level, String occupation, String sex) {
		this.name = name;
		this.level = level;
		this.occupation = occupation;
		this.sex = sex;
	}

	public String getName() {
		return name;
	}

	/** The value the enter-game request (54) sends after the name: the role's level. */
	public String getRoleId() {
		return level;
	}

	public String getOccupation() {
		return occupation;
	}

	public String getSex() {
		return sex;
	}
}
