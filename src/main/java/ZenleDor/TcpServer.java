/*
 * Serves TCP on the loopback address only. listen opens the socket and starts two daemon threads:
 * the accept loop and a timer that calls poll(1) every second after a one-second delay. For each
 * socket, the accept loop gives an id, asks onConnectionRequest whether to keep it, and closes
 * refused sockets. It then builds a kept socket's connection with createConnection, stores it by
 * id, reports onConnected and calls start. shutdown stops the timer and then closes the socket,
 * which ends the accept loop. Settings go through config to processSetting, which subclasses
 * override.
 */
package ZenleDor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A TCP server on 127.0.0.1: accepts connections, names them "1", "2"..., keeps them by id and calls poll(1)
 * once a second. Subclasses make the connections, take the settings and get the events.
 */
public abstract class TcpServer {
	protected final Object serverConfig;
	private final Hashtable<String, TcpConnection> connections = new Hashtable<String, TcpConnection>();
	private ServerSocket serverSocket;
	private Timer timer;
	private int lastId;

	public TcpServer(Object owner, Object settings) {
		this.serverConfig = settings;
	}

	public void listen(int port) throws IOException {
		// Backlog of 50 pending connections, bound to the loopback address, so only local clients
		// can connect.
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::acceptLoop, "TcpServer accept");
		accept.setDaemon(true);
		accept.start();
		timer = new Timer("TcpServer poll", true);
		// poll's RuntimeException is caught and passed to fireError with an empty id, because a
		// TimerTask that throws ends the Timer and all later polls.
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					poll(1);
				} catch (RuntimeException e) {
					ProtocolException error = new ProtocolException(e);
					fireError("", error.getCode(), error.getMessage());
				}
			}
		}, 1000, 1000);
	}

	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops listening and closes every connection. */
	public void shutdown() throws IOException {
		timer.cancel();
		serverSocket.close();
		// Iterates over a copy of the values, so the loop does not read the map while connections
		// disconnect.
		for (TcpConnection connection : connections.values().toArray(new TcpConnection[0]))
			connection.disconnect(0, "Server shut down.");
	}

	private void acceptLoop() {
		// Closing the socket in shutdown makes accept throw, which returns from the loop.
		while (!serverSocket.isClosed()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			String id;
			// Ids count up from "1" for every accepted socket, refused ones included, so no id is
			// handed out twice.
			synchronized (this) {
				id = String.valueOf(++lastId);
			}
			// Starts true; a subclass refuses the socket by setting the single element to false.
			boolean[] accept = { true };
			onConnectionRequest(id, socket.getPort(), accept);
			if (!accept[0]) {
				try {
					socket.close();
				} catch (IOException e) {
				}
				continue;
			}
			TcpConnection connection = createConnection(socket, id);
			// Stored before onConnected and start, so handlers can already find the connection by
			// its id.
			connections.put(id, connection);
			onConnected(id, 0, socket.getInetAddress().getHostAddress());
			connection.start();
		}
	}

	/** Applies "Name=value" or answers the query "Name". */
	public String config(String setting) {
		return processSetting(new ConfigRequest(setting));
	}

	/** The base has no settings of its own. */
	protected String processSetting(ConfigRequest request) {
		// An unknown name, or any name when not overridden, throws ProtocolException.
		throw new ProtocolException("Unknown setting: " + request.getName() + ".");
	}

	/** The base has no settings to restore. */
	public void reset() {
	}

	protected abstract TcpConnection createConnection(Socket socket, String connectionId);

	void poll(int tick) throws PemException {
	}

	public Hashtable<String, TcpConnection> getConnections() {
		return connections;
	}

	protected void onConnectionRequest(String connectionId, int port, boolean[] accept) {
	}

	protected void onConnected(String connectionId, int code, String description) {
	}

	protected void onDisconnected(String connectionId, int code, String description) {
	}

	public void fireError(String connectionId, int code, String description) {
	}
}
