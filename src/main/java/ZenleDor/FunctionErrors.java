package ZenleDor;

/**
 * The errors of SQL functions (see ErrorFactory.create) and their messages.
 */
public class FunctionErrors extends ErrorFactory {
	public static String format(String text, Object[] args) {
		return StringUtils.format(text, args);
	}
}
