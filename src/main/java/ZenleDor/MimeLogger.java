package ZenleDor;

/**
 * Receives the log of an S/MIME session.
 */
interface MimeLogger {
	boolean isEnabled();

	int getLevel();

	void log(int level, String message, String category);
}
