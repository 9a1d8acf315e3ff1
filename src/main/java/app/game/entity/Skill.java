/*
 * A plain holder for one learned skill: private fields with getters and setters, filled one field
 * at a time in packet order. No setter checks its value, so any range or link between fields, such
 * as currentExp against nextExp, is up to the code that fills and reads the skill.
 */
package app.game.entity;

/**
 * A learned skill, filled field by field from the skill packets in the order id, level, name,
 * needLevel, useMp, nbs, njf, nwt, mbs, mjf, mwt, currentExp, nextExp. currentExp counts uses;
 * at nextExp the skill is upgraded. nbs, njf and nwt are the fight's base factor, power factor
 * and divisor.
 */
public class Skill {
	private String id;
	private int level;
	private String name;
	private int needLevel;
	private int useMp;
	private int nbs;
	private int njf;
	private int nwt;
	/**
	 * mbs, mjf and mwt arrive right after nbs, njf and nwt in the same packet and are kept
	 * alongside them.
	 */
	private int mbs;
	private int mjf;
	private int mwt;
	/**
	 * Counts uses toward nextExp; with nextExp 20, the twentieth use reaches the upgrade point.
	 */
	private int currentExp;
	private int nextExp;
	/**
	 * Description is not part of the packet order above, so it stays null unless it is set on its
	 * own.
	 */
	private String description;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getNeedLevel() {
		return needLevel;
	}
	public void setNeedLevel(int needLevel) {
		this.needLevel = needLevel;
	}
	public int getUseMp() {
		return useMp;
	}
	public void setUseMp(int useMp) {
		this.useMp = useMp;
	}
	public int getNbs() {
		return nbs;
	}
	public void setNbs(int nbs) {
		this.nbs = nbs;
	}
	public int getNjf() {
		return njf;
	}
	public void setNjf(int njf) {
		this.njf = njf;
	}
	public int getNwt() {
		return nwt;
	}
	public void setNwt(int nwt) {
		this.nwt = nwt;
	}
	public int getMbs() {
		return mbs;
	}
	public void setMbs(int mbs) {
		this.mbs = mbs;
	}
	public int getMjf() {
		return mjf;
	}
	public void setMjf(int mjf) {
		this.mjf = mjf;
	}
	public int getMwt() {
		return mwt;
	}
	public void setMwt(int mwt) {
		this.mwt = mwt;
	}
	public int getCurrentExp() {
		return currentExp;
	}
	public void setCurrentExp(int currentExp) {
		this.currentExp = currentExp;
	}
	public int getNextExp() {
		return nextExp;
	}
	public void setNextExp(int nextExp) {
		this.nextExp = nextExp;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
