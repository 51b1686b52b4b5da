package ZenleDor;

/**
 * Makes empty parameter sets.
 */
public class RequestParamsFactory {
	public static RequestParams newParams() {
		return new ResponseContext();
	}
}
