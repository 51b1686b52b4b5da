package ZenleDor;

/**
 * Log and error messages with {0}-style places (see StringUtils.format).
 */
public class Messages extends StringUtils {
}
