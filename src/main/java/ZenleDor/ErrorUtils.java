package ZenleDor;

/**
 * The message of an exception, under the name some files use (see StringUtils.describe).
 */
public class ErrorUtils {
	public static String toCause(Throwable e) {
		return StringUtils.describe(e);
	}
}
