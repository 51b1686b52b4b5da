package ZenleDor;

/**
 * The helpers of StringUtils under the name some files use.
 */
public class TextUtil extends StringUtils {
}
