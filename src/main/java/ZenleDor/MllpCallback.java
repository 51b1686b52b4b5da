/*
 * The events an MllpClientReceiver passes on: connection changes, data-block progress,
 * acknowledgements and log messages.
 */
package ZenleDor;

/**
 * Receives the events of an MllpClientReceiver.
 */
public interface MllpCallback extends MllpEventListener {
	void onConnect(int code, String description);

	void onElement(String structure, int number, String data);

	void onError(int code, String message);

	void onDisconnect(int code, String message);

	void onMessage(int level, String message, String messageType);

	void onAck(boolean ack);

	/**
	 * commitOk holds one flag that the listener may change; the receiver answers with ACK or NAK
	 * according to its value after the call.
	 */
	void onCommit(boolean[] commitOk);

	void onDataStart();

	void onData(long length, byte[] data);

	void onBlockEnd();
}
