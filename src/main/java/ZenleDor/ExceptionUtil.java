package ZenleDor;

/**
 * The message of an exception, under the name some files use (see StringUtils.describe).
 */
public class ExceptionUtil {
	public static String getMessage(Throwable e) {
		return StringUtils.describe(e);
	}
}
