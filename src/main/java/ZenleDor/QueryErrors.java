package ZenleDor;

/**
 * The error a failed statement reports.
 */
public class QueryErrors {
	/** e when it is a MarketoException, else one with its message and e as the cause. */
	public static Exception wrap(Exception e) {
		return (e instanceof MarketoException) ? e : new MarketoException("Query", StringUtils.describe(e), e);
	}
}
