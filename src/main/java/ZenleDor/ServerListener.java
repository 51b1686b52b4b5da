package ZenleDor;

/**
 * Receives the events of a FrameProtocolServer: connections, message start and end, data, log lines, errors and
 * the acknowledgement flags.
 */
public interface ServerListener {
	void onConnected(String connectionId, int code, String description);

	void onConnectionRequest(String connectionId, int port, boolean[] accept);

	void onDisconnected(String connectionId, int code, String description);

	void onConnect(String connectionId);

	void onDisconnect(String connectionId);

	void sendBytes(String connectionId, long length, byte[] data);

	void dispatchLog(String connectionId, int level, String message, String levelName);

	void fireError(String connectionId, int code, String description);

	void setFlag(String connectionId, boolean flag);

	void setFlags(String connectionId, boolean[] flags);
}
