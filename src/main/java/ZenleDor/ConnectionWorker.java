/*
 * Runs one accepted socket. start launches a daemon reader thread, whose loop passes a copy of
 * each chunk read, up to 64 KiB, to onDataReceived, which is empty here. The end of the stream and
 * an IOException both lead to disconnect. disconnect removes the id from the server's connections
 * first, so only the call that actually removed it closes the socket and reports onDisconnected.
 */
package ZenleDor;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * One connection of a TcpServer: a read thread hands each chunk to onDataReceived; the end of the stream or a
 * read error disconnects it.
 */
public class ConnectionWorker implements TcpConnection {
	static final byte[] EMPTY_BYTES = Constants.EMPTY_BYTES;
	protected final Object receiveLock = new Object();
	private final TcpServer server;
	private final Socket socket;
	private final String connectionId;

	ConnectionWorker(TcpServer server, Socket socket, Object config, String connectionId) {
		this.server = server;
		this.socket = socket;
		this.connectionId = connectionId;
	}

	public void start() {
		Thread reader = new Thread(this::readLoop, "TcpServer connection " + connectionId);
		// As a daemon, the reader thread does not keep the JVM running after the other threads
		// end.
		reader.setDaemon(true);
		reader.start();
	}

	private void readLoop() {
		byte[] chunk = new byte[65536];
		try {
			InputStream in = socket.getInputStream();
			for (int n; (n = in.read(chunk)) >= 0;)
				onDataReceived(Arrays.copyOf(chunk, n), false);
			disconnect(0, "Remote host closed the connection.");
		} catch (IOException e) {
			disconnect(0, ProtocolException.describe(e));
		}
	}

	public String getConnectionId() {
		return connectionId;
	}

	public void onDataReceived(byte[] data, boolean last) {
	}

	public void send(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
	}

	public void onError(Exception e) {
		ProtocolException error = new ProtocolException(e);
		server.fireError(connectionId, error.getCode(), error.getMessage());
	}

	/** Closes the socket and tells the server once. */
	public void disconnect(int reason, String message) {
		// A null result means another call already disconnected, for example an explicit
		// disconnect before the read loop ends, so this call returns without closing or reporting
		// again.
		if (server.getConnections().remove(connectionId) == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
		}
		server.onDisconnected(connectionId, reason, message);
	}
}
