package ZenleDor;

/**
 * Switches for tracing: with ENABLED the normalizer prints the statement after each rule.
 */
public class DebugFlags {
	public static boolean ENABLED = false;
}
