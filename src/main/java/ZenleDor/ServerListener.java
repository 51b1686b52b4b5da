package ZenleDor;

/**
 * Receives the events of a FrameProtocolServer: connections, message start and end, data, log lines, errors and
 * the acknowledgement flags.
 */
public interface ServerListener {
	void onConnected(String connectionId, int code, String description);

	void onConnectionRequest(String connectionId, int port, boolean[] accept);

	void onDisconnected(String connectionId, int code, String description);

	void onMessageStart(String connectionId);

	void onMessageEnd(String connectionId);

	void onMessageData(String connectionId, long length, byte[] data);

	void onLog(String connectionId, int level, String message, String levelName);

	void onError(String connectionId, int code, String description);

	void onAcknowledgement(String connectionId, boolean ack);

	void validateMessage(String connectionId, boolean[] commitOk);
}
