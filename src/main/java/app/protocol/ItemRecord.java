package app.protocol;

/**
 * Plain holder of an int, six longs, six strings and two objects, each with a
 * getter and a setter. CommandQueue keeps one queued command in it: the code, the six values
 * (read back through getInt1 to getInt6), the six strings, the listener (target) and a packet the
 * caller built.
 */
public class ItemRecord {

	/**
	 * The only int field. Like the six long fields, it uses -1 as its unset value.
	 */
	private int slot;
	private String code;
	/**
	 * payload and extra accept any object. Callers must cast what they read back.
	 */
	private Object payload;
	private String name;
	private Object extra;
	private String icon;
	private String desc;
	private String kind;
	private String label;
	private long amount;
	private long startTime;
	private long endTime;

	private long duration;

	private long cost;
	private long price;

	/**
	 * -1 marks every numeric field as unset, and the object and string fields start as null. A
	 * getter returning -1 means the value was never set, or was set to -1 on purpose.
	 */
	public ItemRecord() {
		this.slot = -1;
		this.amount = -1;
		this.startTime = -1;
		this.endTime = -1;
		this.duration = -1;
		this.cost = -1;
		this.price = -1;
		this.name = null;
		this.code = null;
		this.icon = null;
		this.desc = null;
		this.kind = null;
		this.label = null;
		this.payload = null;
		this.extra = null;
	}

	public Object getTarget() {
		return payload;
	}

	public Object getPacket() {
		return extra;
	}

	public int getCode() {

		return slot;
	}

	public long getInt1() {

		return amount;
	}

	public long getInt2() {
		return startTime;
	}

	public long getInt3() {
		return endTime;
	}

	public void setTarget(Object obj) {
		this.payload = obj;
	}

	public void setPacket(Object obj) {
		this.extra = obj;
	}

	public void setCode(int slot) {
		this.slot = slot;
	}

	public void setValue1(long amount) {
		this.amount = amount;
	}

	public void setValue2(long startTime) {
		this.startTime = startTime;
	}

	public void setValue3(long endTime) {
		this.endTime = endTime;
	}

	public String getStr1() {
		return name;

	}

	public long getInt4() {
		return duration;
	}

	public long getInt5() {
		return cost;
	}

	public long getInt6() {
		return price;
	}

	public String getStr2() {
		return code;
	}

	public String getStr3() {
		return icon;
	}

	public String getStr4() {
		return desc;
	}

	public String getStr5() {
		return kind;
	}

	public String getStr6() {
		return label;
	}

	public void setStr1(String name) {
		this.name = name;
	}

	public void setValue4(long duration) {
		this.duration = duration;
	}

	public void setValue5(long cost) {
		this.cost = cost;
	}

	public void setValue6(long price) {
		this.price = price;
	}

	public void setStr2(String code) {
		this.code = code;
	}

	public void setStr3(String icon) {
		this.icon = icon;
	}

	public void setStr4(String desc) {
		this.desc = desc;
	}

	public void setStr5(String kind) {
		this.kind = kind;
	}

	public void setStr6(String label) {
		this.label = label;
	}

}
