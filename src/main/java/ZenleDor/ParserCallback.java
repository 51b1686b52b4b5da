/*
 * Each of the eight default methods forwards its arguments, unchanged and in order, to one of the
 * eight abstract handlers, so an implementer writes only those handlers and the default names
 * reach them too.
 */
package ZenleDor;

/**
 * The HTTP events of ConnectionListener under the names the SOAP requests use.
 */
public interface ParserCallback extends ConnectionListener {
	void onStatus(int statusCode, String description);
	void onFinished(int result);
	void onFlag(String name, boolean[] done);
	void onEntry(String catalog, String schema, String rel, String value, String v2, boolean v3);
	void onCode(int code);
	void onNamedValue(String name, int type, String value);
	void onPair(int code, String subCode, String value);
	void onBinary(int partId, long size, int flag, byte[] bytes);

	default void onStatusMessage(int statusCode, String description) { onStatus(statusCode, description); }
	default void onComplete(int flags) { onFinished(flags); }
	default void onAttribute(String name, boolean[] done) { onFlag(name, done); }
	default void onEntity(String catalog, String schema, String rel, String value, String v2, boolean v3) { onEntry(catalog, schema, rel, value, v2, v3); }
	default void onProgress(int done) { onCode(done); }
	default void onElement(String name, int type, String value) { onNamedValue(name, type, value); }
	/**
	 * Arguments change meaning here: msgLength arrives as code, msg as subCode and charset as
	 * value.
	 */
	default void onNotify(int msgLength, String msg, String charset) { onPair(msgLength, msg, charset); }
	/**
	 * timestamp arrives as size and lastChunk as flag, so handlers must read them by position.
	 */
	default void onBinaryData(int type, long timestamp, int lastChunk, byte[] chunk) { onBinary(type, timestamp, lastChunk, chunk); }
}
