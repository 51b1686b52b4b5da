package ZenleDor;

/**
 * One name=value pair of a URL query string.
 */
public class QueryParam {
	final String name;
	final String value;

	public QueryParam(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
