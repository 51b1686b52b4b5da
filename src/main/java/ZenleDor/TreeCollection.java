/*
 * Row extended with reset and with child rows, added by addChild and read by getChild.
 */
package ZenleDor;

public interface TreeCollection extends Row {
	void reset();
	Row getChild();
	void addChild(Row row);
	@Override
	int hashCode();
	@Override
	int size();
}
