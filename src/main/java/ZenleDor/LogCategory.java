package ZenleDor;

/**
 * What a log message is about.
 */
public enum LogCategory {
	GENERAL, QUERY
}
