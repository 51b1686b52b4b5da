package ZenleDor;

/**
 * The message of an exception, under the name some files use (see StringUtils.describe).
 */
public class ErrorUtil {
	public static String describe(Throwable e) {
		return StringUtils.describe(e);
	}
}
