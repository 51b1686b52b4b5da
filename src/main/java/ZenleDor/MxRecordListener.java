package ZenleDor;

/**
 * Receives the MX records and errors of an MxRecordLookup.
 */
public interface MxRecordListener {
	void onMxRecord(int queryId, String queryName, String mxHost, int preference, int ttl, int rcode, String message, boolean ipAddress);

	void onError(int code, String message);
}
