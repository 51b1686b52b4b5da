package ZenleDor;

/**
 * The events of an HTTP exchange, as SoapInvoker delivers them: each response header, the body in
 * chunks (onBinaryData with type 1) and its end (onComplete with 1).
 */
public interface ConnectionListener {
	void onStatusMessage(int statusCode, String description);
	void onHeader(String name, int type, String value);
	void onInfo(int statusCode, String description);
	void onComplete(int flags);
	void onWarning(int statusCode, String description);
	void onHeaderReceived(String name, String value);
	void onAttribute(String name, boolean[] done);
	void onData(byte[] value, String data, String longData, String isBinary, boolean[] done);
	void onText(String value);
	void onEntity(String catalog, String schema, String rel, String value, String v2, boolean v3);
	void onProgress(int done);
	void onElement(String name, int type, String value);
	void onNotify(int msgLength, String msg, String charset);
	void onBinaryData(int type, long timestamp, int lastChunk, byte[] chunk);
}
