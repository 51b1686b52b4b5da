package ZenleDor;

/**
 * Told of each record transferred: where it is, its status (1 success), message and size.
 */
public interface RecordCallback {
	void onRecord(String group, String name, String path, int status, String message, long size, int index,
			String detail, String extra, boolean done);
}
