package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends an extractor's request and keeps what went wrong: start returns once the request is
 * done, and getErrors then lists the failures (none when it went through).
 */
public class DataReceiver {
	private final BulkExtractor extractor;
	private final List<Throwable> errors = new ArrayList<>();

	public DataReceiver(ConnectionContext connection, BulkExtractor extractor) {
		this.extractor = extractor;
	}

	public void start() {
		if (extractor.cancelled)
			return;
		try {
			extractor.sendBulkRequest();
		} catch (Throwable e) {
			errors.add(e);
		}
	}

	public List<Throwable> getErrors() {
		return errors;
	}
}
