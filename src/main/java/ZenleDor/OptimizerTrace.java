package ZenleDor;

/**
 * The optimizer's trace: written to standard error while debugOptimizer is set.
 */
public class OptimizerTrace {
	public static boolean debugOptimizer;

	public static void debug(String message) {
		System.err.println(message);
	}
}
