/*
 * Holds the fields shared by equipment and item entries and the factory that builds them.
 * createRecord parses the data code, picks EquipRecord or ItemRecord by numeric range and calls
 * load before returning. The base load, onTypeChanged and onCountChanged do nothing, so only
 * subclass overrides change state.
 */
package app.game.entity;

/**
 * 各种记录表，基类，处理无数据记录表和外部数据修改来更新自身数据
 */
public class Record {
	/**编号*/
	protected int id;
	/**种类数*/
	protected int type;
	/**所在组数*/
	protected int group;
	/**个数*/
	protected int count;
	protected String label;
	/**详细信息*/
	protected String description;
	protected String rawRecord;
	/**时间戳*/
	protected long timeStamp;
	/**图标路径*/
	protected String iconPath;
	/**数据*/
	protected String data;
	
	protected Record(){
		
	}
	
	//getters
	public int getId() {
		return id;
	}
	public int getType() {
		return type;
	}
	public int getGroup() {
		return group;
	}
	public int getCount() {
		return count;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	/**
	 * 获取图标资源路径
	 * @return 图标路径
	 */
	public String getIconPath() {
		return iconPath;
	}
	
	public String getData() {
		return data;
	}
	/**
	 * 1-100, 201-300, 401-500, 601-700 and 901-965 give EquipRecord; 801-898 and 991-1500 give
	 * ItemRecord. A code in a gap, e.g. 150 or 899, returns null, so callers must check the
	 * result. Null or non-numeric data throws NumberFormatException.
	 */
	public static Record createRecord(String data) {
		Record r = null;
		//初始化有data值的子类初始化
		int typeNum = Integer.parseInt(data);
		if (typeNum >= 1 && typeNum <= 100) {
			r = new EquipRecord(data);
			r.load();
		} else if (typeNum >= 201 && typeNum <= 300) {
			r = new EquipRecord(data);
			r.load();
		} else if (typeNum >= 401 && typeNum <= 500) {
			r = new EquipRecord(data);
			r.load();
		} else if (typeNum >= 601 && typeNum <= 700) {
			r = new EquipRecord(data);
			r.load();
		} else if (typeNum >= 801 && typeNum <= 898) {
			r = new ItemRecord(data);
			r.load();
		} else if (typeNum >= 901 && typeNum <= 965) {
			r = new EquipRecord(data);
			r.load();
		} else if (typeNum >= 991 && typeNum <= 1500) {
			r = new ItemRecord(data);
			r.load();
		}
		return r;
	}
	/**
	 * The subclass constructors only set data, so a record built directly stays empty until load
	 * is called; createRecord does that call.
	 */
	protected void load() {
		}
	
	public String getLabel() {
		return label;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getRawRecord() {
		return rawRecord;
	}
	
	//setters
	public void setId(int id) {
		this.id = id;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void onTypeChanged(int type){
		//nothing to do
	}
	public void setGroup(int group) {
		this.group = group;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void onCountChanged(int count){
		//nothing to do
	}
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public void setIconPath(String path){
		this.iconPath = path;
	}
	
	public void setData(String data){
		this.data = data;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setDescription(String desc) {
		this.description = desc;
	}
	public void setRawRecord(String strTemp) {
		this.rawRecord = strTemp;
	}
	
}
