package ZenleDor;

/**
 * What a cursor reads of its connection: properties, the page timeout and the log.
 */
public interface DriverConnection {
	int getIntProperty(String name, int dflt);

	boolean getBooleanProperty(String name, boolean dflt);

	/** Seconds to wait for a page; 0 when not set. */
	int getPageTimeout();

	void logException(Exception e, int level);

	void log(int level, LogCategory category, String message);
}
