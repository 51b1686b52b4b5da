/*
 * A FeedNode under its own type, holding a name and value.
 */
package ZenleDor;

public class FeedElement extends FeedNode {
	public FeedElement(String name, String value) {
		super(name, value);
	}
}
