package ZenleDor;

/**
 * A named value of a response.
 */
public class FeedNode {
	public final String name;
	public final String value;

	public FeedNode(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
