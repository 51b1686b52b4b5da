package ZenleDor;

/**
 * The helpers of StringUtils (format) under the name some files use.
 */
public class MessageUtils extends StringUtils {
}
