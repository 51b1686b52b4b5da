package ZenleDor;

/**
 * The message of an exception, under the name some files use (see StringUtils.describe), and
 * whether it is fatal.
 */
public class ExceptionUtils {
	public static String getMessage(Throwable e) {
		return StringUtils.describe(e);
	}

	public static String describe(Throwable e) {
		return StringUtils.describe(e);
	}

	/** True for an error that should stop the rules after it: neither none nor a MarketoException. */
	public static boolean isFatal(Exception e) {
		return e != null && !(e instanceof MarketoException);
	}
}
