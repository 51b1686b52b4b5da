package ZenleDor;

/**
 * Turns a logged message and its level into the line a type 5 LogWriter writes.
 */
interface LogFormatter {
	String format(int level, String message);
}
