package ZenleDor;

/**
 * The events of an HTTP exchange, as SoapInvoker delivers them: each response header, the body in
 * chunks (onBinaryData with type 1) and its end (onComplete with 1). The other events are
 * ignored unless a listener takes them.
 */
public interface ConnectionListener {
	default void onStatusMessage(int statusCode, String description) {}
	default void onHeader(String name, int type, String value) {}
	default void onInfo(int statusCode, String description) {}
	void onComplete(int flags);
	default void onWarning(int statusCode, String description) {}
	void onHeaderReceived(String name, String value);
	default void onAttribute(String name, boolean[] done) {}
	default void onData(byte[] value, String data, String longData, String isBinary, boolean[] done) {}
	default void onText(String value) {}
	default void onEntity(String catalog, String schema, String rel, String value, String v2, boolean v3) {}
	default void onProgress(int done) {}
	default void onElement(String name, int type, String value) {}
	default void onNotify(int msgLength, String msg, String charset) {}
	void onBinaryData(int type, long timestamp, int lastChunk, byte[] chunk);
}
