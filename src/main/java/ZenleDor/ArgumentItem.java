package ZenleDor;

/**
 * One column of a table definition that XmlBuilder writes.
 */
public class ArgumentItem {
	public String name;
	public String size;
	public String scale;
	public String type;
	public String typeName;
	public boolean nullable;
}
