/*
 * Shop item entry: load fetches the record at the index ScreenDrawer derives from the data code in
 * the item record store and parses it. It then copies fields 0 to 8 into the description, raw
 * text, label, type, title, count, price, stock and icon path.
 */
package app.game.entity;

import app.data.RecordData;
import app.draw.GameConfig;
import app.draw.ScreenDrawer;
import game.client.store.RecordFile;

public class ItemRecord extends Record{
	/**物品价格*/
	private int price;
	/**库存*/
	private int stock;
	/**种类名称*/
	private String title;
	
	public ItemRecord(String data){
		this.setData(data);
	}
	
	public int getPrice() {
		return price;
	}
	public int getStock() {
		return stock;
	}
	public String getTitle() {
		return title;
	}
	
	public void load() {
		RecordData headRCD = new RecordData();
		RecordFile itemMng = new RecordFile();
		itemMng.open(GameConfig.recordItem);
		byte[] itemByte = itemMng.getRecord(ScreenDrawer.getInstance().indexOfCode(this.data));
		itemMng.close();
		itemMng = null;
		headRCD.parse(itemByte);
		this.setDescription(headRCD.getField(0));
		this.setRawRecord(headRCD.getField(1));
		this.setLabel(headRCD.getField(2));
		// Fields 3, 5, 6 and 7 go through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException partway through load.
		this.setType(Integer.parseInt(headRCD.getField(3)));
		this.setTitle(headRCD.getField(4));
		this.setCount(Integer.parseInt(headRCD.getField(5)));
		this.setPrice(Integer.parseInt(headRCD.getField(6)));
		this.setStock(Integer.parseInt(headRCD.getField(7)));
		// As in EquipRecord, the id is count times four; the icon path is the last field read,
		// field 8.
		this.setId(this.getCount()*4);//计算指针
		this.setIconPath(headRCD.getField(8));//图片地址
		headRCD.clear();
		headRCD = null;
	}
	
	public void setPrice(int price) {
		this.price = price;
	}
	public void setStock(int stock) {
		this.stock = stock;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
