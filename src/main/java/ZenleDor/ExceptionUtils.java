package ZenleDor;

/**
 * The message of an exception, under the name some files use (see StringUtils.describe).
 */
public class ExceptionUtils {
	public static String getMessage(Throwable e) {
		return StringUtils.describe(e);
	}

	public static String describe(Throwable e) {
		return StringUtils.describe(e);
	}
}
