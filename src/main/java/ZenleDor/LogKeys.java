package ZenleDor;

/**
 * The log categories of statement messages.
 */
public class LogKeys {
	public static final LogCategory QUERY = LogCategory.QUERY;
	public static final LogCategory CACHE_ERROR = LogCategory.GENERAL;
}
