/*
 * Carries up to fourteen optional strings with no checks: each setter stores its argument as
 * given, null included, and the matching getter returns that same reference.
 */
package app.shop.ui;

/**
 * Plain bean of fourteen string fields, each with a getter and a setter.
 */
public class LabelSet {
	/**
	 * Sets every field to null explicitly, the same value Java already gives an uninitialised
	 * String field, so a fresh instance returns null from all fourteen getters.
	 */
	public LabelSet(){
		this.title=null;
		this.note=null;
		this.name=null;
		this.description=null;
		this.url=null;
		this.path=null;
		this.label=null;
		this.hint=null;
		this.tag=null;
		this.value=null;
		this.key=null;
		this.text=null;
		this.detail=null;
		this.subtitle=null;
	}


	public String getTitle() {
		return title;
	}
	public String getSubtitle() {
		return subtitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public void setNote(String note) {
		this.note = note;
	}

	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}

	public void setName(String name) {
		this.name = name;
	}
	/**
	 * The parameter is named desc but the value lands in description, which getDescription
	 * returns.
	 */
	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getUrl() {
		return url;
	}
	public String getPath() {
		return path;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public String getLabel() {
		return label;
	}
	public String getHint() {
		return hint;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getTag() {
		return tag;
	}
	public String getValue() {
		return value;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	public void setValue(String value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}
	public String getText() {
		return this.text;
	}

	public void setKey(String key) {
		this.key = key;
	}
	public void setText(String text) {
		this.text = text;
	}

	public String getDetail() {
		return detail;
	}
	public String getNote() {
		return note;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	/**
	 * Fields are declared after the methods that use them, which Java allows; none has an
	 * initialiser, so only the constructor and setters change them.
	 */
	private String title;

	private String subtitle;
	private String name;

	private String description;
	private String url;

	private String path;
	private String label;

	private String hint;
	private String tag;

	private String value;
	private String key;

	private String text;
	private String detail;

	private String note;
}
