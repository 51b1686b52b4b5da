/*
 * A ResultField under another name, usable wherever a ResultField or FeedNode is expected.
 */
package ZenleDor;

public class ResultItem extends ResultField {
	public ResultItem(String name, String value) {
		super(name, value);
	}
}
