package ZenleDor;

/**
 * The helper JdkSupport picks for the JDK level it detects.
 */
abstract class RuntimeHelper {
}
