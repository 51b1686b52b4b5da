package ZenleDor;

/**
 * Log and error messages with {0}-style places (see StringUtils.format).
 */
public class Messages {
	public static String format(String text, Object[] args) {
		return StringUtils.format(text, args);
	}
}
