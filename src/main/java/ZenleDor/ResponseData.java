package ZenleDor;

/**
 * The values of a page's response, such as its rows@next page token.
 */
public class ResponseData extends ResponseContext {
	/** The value at path; null when it is missing, unless required. */
	public String getValue(String path, boolean required) {
		if (required && count(path) == 0)
			throw new MarketoException("ResponseData", "The response has no " + path + ".");
		return get(path);
	}
}
