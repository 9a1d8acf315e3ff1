/*
 * Holds one gem-shop entry as plain mutable fields: a selection flag that the shop view toggles, a
 * label collected on purchase, display text, a price string parsed as an integer when buying, and
 * a description shown for the highlighted row.
 */
package app.shop.ui;

public class ShopItem {
	private boolean selected;// 是否选中
	private String label = null;// 购买时提交的标识
	private String text = null;//购买商品信息
	private String kind = null; // 价格文本
	private String amount;// 选中时显示的说明
	
	public ShopItem() {
		selected = false;
		amount=null;
	}
	public boolean isSelected() {
		return selected;
	}
	public String getLabel() {
		return label;
	}
	public String getAmount() {
		return amount;
	}
	public String getText() {
		return text;
	}
	public String getKind() {
		return kind;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setAmount(String value) {
		this.amount= value;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setKind(String value) {
		this.kind = value;
		
	}
}
