package ZenleDor;

/**
 * One accepted connection of a TcpServer.
 */
public interface TcpConnection {
	String getConnectionId();

	/** Starts reading; called once the connection is registered. */
	void start();

	void disconnect(int reason, String message);
}
