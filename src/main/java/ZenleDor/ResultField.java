/*
 * A FeedNode under another name; the constructor passes the name and value through unchanged.
 */
package ZenleDor;

public class ResultField extends FeedNode {
	public ResultField(String name, String value) {
		super(name, value);
	}
}
