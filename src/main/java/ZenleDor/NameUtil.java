package ZenleDor;

/**
 * The helpers of StringUtils (normalize) under the name some files use.
 */
public class NameUtil extends StringUtils {
}
