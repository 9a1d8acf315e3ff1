/*
 * A mutable holder for one quest: each field is private with a getter and setter and no logic, so
 * the meaning of kind, flag and rewardKind is applied by the code that reads it. Fields that are
 * never set keep the Java defaults, which are 0 for numbers and null for strings and arrays, so a
 * quest without a kind 3 reward has null reward arrays.
 */
package app.game;

/**
 * A quest as GameWorld.loadQuests reads it. kind is the accept condition: 1 level intA..intB,
 * 2 item strA in the bag, 3 quest strB finished. flag is the objective: 2 hand in item strC,
 * 3 kill numA of monster strD (state counts kills, strE is the message), 4 collect numD of item
 * strG dropped by monster strF with chance numC per thousand (progress counts, strE message).
 * rewardKind 1 gives rewardA, 2 rewardB, 3 rewardCount entries of name, num, count, flag.
 */
public class Task {
	private String code;
	/**
	 * Picks which of intA and intB, strA or strB the accept check uses.
	 */
	private int kind;
	private int intA;
	private int intB;
	private String strA;
	private String strB;
	/**
	 * Picks which group of the fields from strC to progress describes the objective.
	 */
	private int flag;
	private String strC;
	private String strD;
	private int numA;
	/**
	 * Kill counter for objective 3; it starts at 0 and counts toward numA.
	 */
	private int state;
	private String strE;
	private String strF;
	/**
	 * A chance per thousand, so numC 250 means one drop in four kills on average.
	 */
	private int numC;
	private String strG;
	private int numD;
	/**
	 * Collected count for objective 4; it starts at 0 and counts toward numD.
	 */
	private int progress;
	/**
	 * The texts and names from here to extra are stored as read and never interpreted by this
	 * class.
	 */
	private String title;
	private String description;
	private String startText;
	private String endText;
	private String npcName;
	private String targetName;
	private String targetCode;
	private String extra;
	/**
	 * Only kind 3 uses rewardCount and the four arrays below.
	 */
	private int rewardKind;
	private int rewardA;
	private int rewardB;
	/**
	 * The length of the four reward arrays, which run in parallel: index i of names, nums, counts
	 * and flags describes one reward.
	 */
	private int rewardCount;
	private String[] rewardNames;
	private int[] rewardNums;
	private int[] rewardCounts;
	private int[] rewardFlags;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getKind() {
		return kind;
	}
	public void setKind(int kind) {
		this.kind = kind;
	}
	public int getIntA() {
		return intA;
	}
	public void setIntA(int intA) {
		this.intA = intA;
	}
	public int getIntB() {
		return intB;
	}
	public void setIntB(int intB) {
		this.intB = intB;
	}
	public String getStrA() {
		return strA;
	}
	public void setStrA(String strA) {
		this.strA = strA;
	}
	public String getStrB() {
		return strB;
	}
	public void setStrB(String strB) {
		this.strB = strB;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getStrC() {
		return strC;
	}
	public void setStrC(String strC) {
		this.strC = strC;
	}
	public String getStrD() {
		return strD;
	}
	public void setStrD(String strD) {
		this.strD = strD;
	}
	public int getNumA() {
		return numA;
	}
	public void setNumA(int numA) {
		this.numA = numA;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getStrE() {
		return strE;
	}
	public void setStrE(String strE) {
		this.strE = strE;
	}
	public String getStrF() {
		return strF;
	}
	public void setStrF(String strF) {
		this.strF = strF;
	}
	public int getNumC() {
		return numC;
	}
	public void setNumC(int numC) {
		this.numC = numC;
	}
	public String getStrG() {
		return strG;
	}
	public void setStrG(String strG) {
		this.strG = strG;
	}
	public int getNumD() {
		return numD;
	}
	public void setNumD(int numD) {
		this.numD = numD;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getStartText() {
		return startText;
	}
	public void setStartText(String startText) {
		this.startText = startText;
	}
	public String getEndText() {
		return endText;
	}
	public void setEndText(String endText) {
		this.endText = endText;
	}
	public String getNpcName() {
		return npcName;
	}
	public void setNpcName(String npcName) {
		this.npcName = npcName;
	}
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	public void setTargetCode(String targetCode) {
		this.targetCode = targetCode;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	public int getRewardKind() {
		return rewardKind;
	}
	public void setRewardKind(int rewardKind) {
		this.rewardKind = rewardKind;
	}
	public int getRewardA() {
		return rewardA;
	}
	public void setRewardA(int rewardA) {
		this.rewardA = rewardA;
	}
	public int getRewardB() {
		return rewardB;
	}
	public void setRewardB(int rewardB) {
		this.rewardB = rewardB;
	}
	public int getRewardCount() {
		return rewardCount;
	}
	public void setRewardCount(int rewardCount) {
		this.rewardCount = rewardCount;
	}
	/**
	 * Returns the stored array itself, so changing an element through it changes this quest's
	 * reward list.
	 */
	public String[] getRewardNames() {
		return rewardNames;
	}
	/**
	 * Keeps the caller's array rather than a copy, so later changes to that array show here too.
	 */
	public void setRewardNames(String[] rewardNames) {
		this.rewardNames = rewardNames;
	}
	public int[] getRewardNums() {
		return rewardNums;
	}
	public void setRewardNums(int[] rewardNums) {
		this.rewardNums = rewardNums;
	}
	public int[] getRewardCounts() {
		return rewardCounts;
	}
	public void setRewardCounts(int[] rewardCounts) {
		this.rewardCounts = rewardCounts;
	}
	public int[] getRewardFlags() {
		return rewardFlags;
	}
	public void setRewardFlags(int[] rewardFlags) {
		this.rewardFlags = rewardFlags;
	}
}
