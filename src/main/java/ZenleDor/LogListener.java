package ZenleDor;

/**
 * Receives each message a LogWriter logs, as formatted, with its level.
 */
interface LogListener {
	void write(String message, int level);
}
