package ZenleDor;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A TCP client connection: a read thread hands each chunk to onBytes and a timer calls onTick(1) once a second.
 * Subclasses take the settings and get the events.
 */
public class BaseReceiver {
	private Socket socket;
	private Timer timer;

	public BaseReceiver(Object listener, Object config) {
	}

	public void connect(String host, int port) throws IOException {
		socket = new Socket(host, port);
		Socket connected = socket;
		Thread reader = new Thread(() -> readLoop(connected), "BaseReceiver read");
		reader.setDaemon(true);
		reader.start();
		timer = new Timer("BaseReceiver tick", true);
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					onTick(1);
				} catch (RuntimeException e) {
					reportError(e);
				}
			}
		}, 1000, 1000);
		onConnect(0, connected.getInetAddress().getHostAddress());
	}

	private void readLoop(Socket connected) {
		byte[] chunk = new byte[65536];
		try {
			InputStream in = connected.getInputStream();
			for (int n; (n = in.read(chunk)) >= 0;)
				onBytes(Arrays.copyOf(chunk, n), in.available() > 0);
			disconnect(0, "Remote host closed the connection.");
		} catch (IOException e) {
			disconnect(0, ProtocolException.describe(e));
		}
	}

	/** Closes the connection and reports onDisconnect once. */
	public void disconnect(int code, String message) {
		synchronized (this) {
			if (socket == null)
				return;
			timer.cancel();
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
		onDisconnect(code, message);
	}

	/** Applies "Name=value" or answers the query "Name". */
	public String config(String setting) {
		return applyProperty(new ConnectionProperty(setting));
	}

	/** The base has no settings of its own. */
	protected String applyProperty(ConnectionProperty property) {
		throw new ProtocolException("Unknown setting: " + property.getName() + ".");
	}

	/** The base has no settings to restore. */
	public void reset() {
	}

	void onTick(int ticks) throws PemException {
	}

	public void onBytes(byte[] bytes, boolean more) {
	}

	public void sendBytes(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
	}

	public void reportError(Exception e) {
		ProtocolException error = new ProtocolException(e);
		onError(error.getCode(), error.getMessage());
	}

	public void onConnect(int code, String description) {
	}

	public void onElement(String structure, int number, String elementData, String elementDataType) {
	}

	public void onError(int code, String message) {
	}

	public void onDisconnect(int code, String message) {
	}

	public void onMessage(int level, String message, String messageType) {
	}
}
