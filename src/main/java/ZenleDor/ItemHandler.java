/*
 * A handler that receives each item as its index together with its string values.
 */
package ZenleDor;

public abstract interface ItemHandler extends Handler {
	public abstract void process(int index, String[] values);
}
