package ZenleDor;

/**
 * The message of an exception, under the name some files use (see StringUtils.describe).
 */
public class ErrorMessages {
	public static String fromException(Throwable e) {
		return StringUtils.describe(e);
	}
}
