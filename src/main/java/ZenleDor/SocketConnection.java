package ZenleDor;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A client connection on a connected Socket. doEvents is the event pump: each call hands over one whole line
 * (onData(line, true)) or what has come of an unfinished one (onData(part, false)), and throws 301 once the
 * time of startTimer is up while busy.
 */
public abstract class SocketConnection {
	static final class Codec {
		byte[] encode(String text) {
			return ByteUtils.toBytes(text);
		}
	}

	protected int status;
	protected int connectionMode;
	protected final Object lock = new Object();
	protected byte[] lineTerminator = ByteUtils.toBytes("\r\n");
	protected ProtocolException lastError;
	protected final Codec codec = new Codec();
	private Socket socket;
	private final ByteAccumulator pending = new ByteAccumulator();
	private final byte[] chunk = new byte[65536];
	private boolean lineMode;
	private boolean busy;
	private int timeout;
	private long deadline;

	SocketConnection(Object owner, Socket socket, Object context) {
		this.socket = socket;
		resetState();
	}

	/** Seconds that startTimer(0) allows; 0 waits without end. */
	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	public void setLineMode(boolean lineMode) {
		this.lineMode = lineMode;
	}

	byte[] getEol() {
		return lineTerminator;
	}

	/** 0: the reads of an upload take their default size. */
	int getBufferSize() {
		return 0;
	}

	/** Streams the caller gave are left open. */
	boolean shouldCloseStreams() {
		return false;
	}

	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	/** false closes the connection; the connection itself comes from the Socket given. */
	void setConnected(boolean connected, boolean notify) {
		if (connected || socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
		}
		socket = null;
		resetState();
	}

	void setBusy(boolean busy) {
		this.busy = busy;
		if (!busy)
			deadline = 0;
		updateState();
	}

	void beginRequest() {
		lastError = null;
	}

	void startTimer(int seconds) {
		int s = seconds == 0 ? timeout : seconds;
		deadline = s > 0 ? System.currentTimeMillis() + s * 1000L : 0;
	}

	abstract void updateState();

	void resetState() {
		busy = false;
		deadline = 0;
		pending.clear();
		connectionMode = 0;
		updateState();
	}

	/** -1 while not connected, else 0. */
	int getStatusOverride() {
		return isConnected() ? 0 : -1;
	}

	/** 1 while a request waits for its answer, else 0. */
	int getConnectionState() {
		return busy ? 1 : 0;
	}

	abstract void writeBytes(byte[] data, int mode) throws ProtocolException;

	void writeToSocket(byte[] data, int offset, int length, int mode) throws ProtocolException {
		try {
			socket.getOutputStream().write(data, offset, length);
		} catch (IOException e) {
			throw fireError(new ProtocolException(e));
		}
		if (mode != 1)
			onBytes(length, data);
	}

	ProtocolException fireError(ProtocolException error) {
		lastError = error;
		return error;
	}

	void doEvents() throws ProtocolException {
		if (busy && deadline > 0 && System.currentTimeMillis() > deadline)
			throw new ProtocolException(301, "Timeout.");
		byte[] eol = getEol();
		if (!lineMode || pending.indexOf(eol) < 0)
			read();
		byte[] data = pending.getBytes();
		int end = lineMode ? pending.indexOf(eol) : -1;
		if (end >= 0) {
			pending.remove(0, end + eol.length);
			onData(ByteUtils.copyRange(data, 0, end), true);
			return;
		}
		// A CR at the end may begin the EOL, so it waits for the next byte.
		end = lineMode && data.length > 0 && eol.length > 1 && data[data.length - 1] == eol[0] ? data.length - 1 : data.length;
		if (end > 0) {
			pending.remove(0, end);
			onData(ByteUtils.copyRange(data, 0, end), false);
		}
	}

	/** Waits a little for data while busy; otherwise takes only what has come. */
	private void read() {
		try {
			InputStream in = socket.getInputStream();
			if (!busy && in.available() == 0)
				return;
			socket.setSoTimeout(100);
			int n = in.read(chunk);
			if (n < 0)
				setConnected(false, false);
			else
				pending.write(chunk, 0, n);
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
			fireError(new ProtocolException(e));
			setConnected(false, false);
		}
	}

	public abstract void onData(byte[] data, boolean lineComplete);

	public abstract void onText(int code, String text);

	public abstract void onBytes(int count, byte[] data);
}
