package ZenleDor;

/**
 * Makes empty parameter sets, under the name some files use (see RequestParamsFactory).
 */
public class ParamsFactory {
	public static RequestParams create() {
		return RequestParamsFactory.newParams();
	}
}
