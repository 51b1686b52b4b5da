package ZenleDor;

/**
 * Where a part reports what it is doing, with a verbosity level.
 */
interface ActivityLog {
	void log(String message, int level);
}
