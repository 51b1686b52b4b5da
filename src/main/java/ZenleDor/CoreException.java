package ZenleDor;

/**
 * A failure of a worker's state change; describe gives the message of any exception, under the
 * name some files use (see StringUtils.describe).
 */
public class CoreException extends Exception {
	public static String describe(Throwable e) {
		return StringUtils.describe(e);
	}
}
