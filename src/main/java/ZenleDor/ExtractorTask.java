package ZenleDor;

import java.util.List;

/**
 * Sends an extractor's request on a thread of its own and keeps its records, or its failure,
 * which is also logged.
 */
public class ExtractorTask extends Thread {
	private final DriverConnection connection;
	private final Extractor extractor;
	List<RequestParams> records;
	Exception error;

	public ExtractorTask(DriverConnection connection, Extractor extractor) {
		this.connection = connection;
		this.extractor = extractor;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			extractor.sendBulkRequest();
			records = extractor.getRecords();
		} catch (Exception e) {
			error = e;
			connection.logException(e, 1);
		}
	}
}
