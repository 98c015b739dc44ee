/*
 * Plain holder for one ICD row. The six ID columns map to IcdSet through Key6, and setKeyAndName
 * splits NODE_NAME into ItemKey and Name, the two texts the list adapter shows. NodeType and
 * IsFavourite have setters here but no getters.
 */
package eu.ixtetro.NativeMedAbbrev;

/**
 * One row of table ICD as listed by the browser. NODE_NAME is stored as "KEY|name".
 */
public class ListItem {
	private int IcdSet;
	private int Section;
	private int Subsection;
	private int Category;
	private int Node;
	private int Key5;
	private int Key6;
	private int NodeType;
	/**
	 * Both default to the empty string, so an item whose name was never set still shows without
	 * null text.
	 */
	private String ItemKey = "";
	private String Name = "";
	private int ItemLeaf;
	private int IsFavourite;
	/**
	 * Stays null until setItemUrl is called.
	 */
	private String ItemUrl;

	public int getIcdSet() { return IcdSet; }
	public int getSection() { return Section; }
	public void setSection(int value) { Section = value; }
	public int getSubsection() { return Subsection; }
	public void setSubsection(int value) { Subsection = value; }
	public int getCategory() { return Category; }
	public void setCategory(int value) { Category = value; }
	public int getNode() { return Node; }
	public void setNode(int value) { Node = value; }
	public int getKey5() { return Key5; }
	public void setKey5(int value) { Key5 = value; }
	public int getKey6() { return Key6; }
	public void setKey6(int value) { Key6 = value; }
	public void setNodeType(int value) { NodeType = value; }
	public int getItemLeaf() { return ItemLeaf; }
	public void setItemLeaf(int value) { ItemLeaf = value; }
	public void setIsFavourite(int value) { IsFavourite = value; }
	public String getItemUrl() { return ItemUrl; }
	public void setItemUrl(String value) { ItemUrl = value; }
	public String getItemKey() { return ItemKey; }
	public String getName() { return Name; }

	/**
	 * "KEY|name" gives key "KEY" and name "name"; a value without '|' is all key.
	 */
	public void setKeyAndName(String keyAndName) {
		// Only the first '|' splits the value: "КАРД|a|b" gives key "КАРД" and name "a|b", and
		// "|x" gives an empty key with name "x".
		int sep = keyAndName.indexOf('|');
		ItemKey = sep < 0 ? keyAndName : keyAndName.substring(0, sep);
		Name = sep < 0 ? "" : keyAndName.substring(sep + 1);
	}
}
