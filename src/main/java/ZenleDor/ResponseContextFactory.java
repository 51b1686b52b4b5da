/*
 * Each create call returns a new, empty ResponseContext, so callers never share a record.
 */
package ZenleDor;

/**
 * Makes empty records.
 */
public class ResponseContextFactory {
	public static ResponseContext create() {
		return new ResponseContext();
	}
}
