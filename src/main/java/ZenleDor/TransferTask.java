package ZenleDor;

import java.time.Instant;

/**
 * A transfer under a base path; cancelled turns its events off, finished ends it.
 */
class TransferTask {
	private final String basePath;
	public boolean cancelled;
	boolean finished;

	TransferTask(String basePath) {
		this.basePath = basePath;
	}

	String getBasePath() {
		return basePath;
	}

	boolean isFinished() {
		return finished;
	}

	/** The time (ms since 1970) as ISO-8601 in UTC, e.g. 2024-01-01T00:00:00Z. */
	String formatTime(long time) {
		return Instant.ofEpochMilli(time).toString();
	}
}
