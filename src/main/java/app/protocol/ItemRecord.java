package app.protocol;

/**
 * Plain holder of an int, six longs, six strings and two objects, each with a
 * getter and a setter.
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

	public Object getPayload() {
		return payload;
	}

	public Object getExtra() {
		return extra;
	}

	public int getSlot() {

		return slot;
	}

	public long getAmount() {

		return amount;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setPayload(Object obj) {
		this.payload = obj;
	}

	public void setExtra(Object obj) {
		this.extra = obj;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getName() {
		return name;

	}

	public long getDuration() {
		return duration;
	}

	public long getCost() {
		return cost;
	}

	public long getPrice() {
		return price;
	}

	public String getCode() {
		return code;
	}

	public String getIcon() {
		return icon;
	}

	public String getDesc() {
		return desc;
	}

	public String getKind() {
		return kind;
	}

	public String getLabel() {
		return label;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setCost(long cost) {
		this.cost = cost;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
