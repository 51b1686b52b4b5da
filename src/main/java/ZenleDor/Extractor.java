package ZenleDor;

import java.util.List;

/**
 * An operation whose request a DataReceiver sends (see BulkExtractor.startReceiver).
 */
public interface Extractor {
	/** Sends the request; the rows go to the listener the extractor was started with. */
	void sendBulkRequest() throws Exception;

	List<RequestParams> getRecords() throws Exception;

	/** A request not yet sent is not sent. */
	void cancel();
}
