/*
 * Drives a line-based command/reply exchange over a socket and moves payload data between the
 * socket and local files or streams. Commands are encoded and written, then waitForResponse pumps
 * doEvents until onData has placed one complete reply line into response. Partial data waits in
 * buffer, and extractResponse splits off each line at the end-of-line marker. Uploads read
 * inputStream or inputFile, line by line or in binary chunks. Received data goes to outputStream
 * or to a RandomAccessFile opened by openOutputFile. Byte counts flow through onBytes to the
 * onChunk hook.
 */
package ZenleDor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class ProtocolConnection extends SocketConnection {
	protected String inputFile = "";
	protected String outputFile = "";
	protected int errorAction = 0;
	protected OutputStream outputStream = null;
	protected InputStream inputStream = null;

	protected ByteAccumulator buffer = new ByteAccumulator();
	/**
	 * Holds the last complete reply line; waitForResponse nulls it and loops until it is set
	 * again.
	 */
	protected String response = null;
	protected ProtocolHandler[] handlers = { new ProtocolHandler(),
			new ProtocolHandler() };
	int readyState = 0;
	protected int retryCount;
	protected static final byte[] SPACE_BYTES = ByteUtils.toBytes(" ");
	protected static final byte[] DASH_BYTES = ByteUtils.toBytes("-");
	long totalBytes = 0L;

	private RandomAccessFile randomFile = null;

	ProtocolConnection(Object owner, Object context) {
		this(owner, null, context);
	}

	ProtocolConnection(Object owner, Socket socket, Object context) {
		super(owner, socket, context);
		setTimeout(60);
		setLineMode(true);
	}

	/**
	 * A non-zero status override wins; otherwise status is 2 when the connection state equals
	 * readyState, else 1.
	 */
	@Override
	void updateState() {
		status = getStatusOverride();
		if (status == 0)
			status = getConnectionState() == readyState ? 2 : 1;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int count) {
		retryCount = count;
	}

	public String getOutputFile() {
		return outputFile;
	}

	/**
	 * A non-empty path drops any output stream, so later writes go to the file; an empty path
	 * leaves the stream set.
	 */
	public void setOutputFile(String path) {
		outputFile = ByteUtils.nullToEmpty(path);
		if (outputFile.length() != 0)
			outputStream = null;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream stream) {
		outputStream = stream;
	}

	public void setInputFile(String path) {
		inputFile = ByteUtils.nullToEmpty(path);
		if (inputFile.length() != 0)
			inputStream = null;
	}

	public void setInputStream(InputStream stream) {
		inputStream = stream;
	}

	@Override
	void resetState() {
		super.resetState();
		connectionMode = 1;
	}

	void sendAndReceive(byte[] data) throws ProtocolException {
		writeBytes(data, 1);
		waitForResponse();
	}

	void sendCommand(String command, String suffix) throws ProtocolException {
		sendCommandWithPrefix(command, null, suffix);
	}

	/**
	 * A null command sends nothing and only waits for the next reply. A non-empty argument is
	 * joined with one space, e.g. "LIST", "a", "\r\n" sends "LIST a\r\n".
	 */
	void sendCommandWithPrefix(String command, String argument, String suffix) throws ProtocolException {
		if (command != null) {
			if (argument != null && argument.length() > 0)
				command = command + " " + argument;
			sendString(command + suffix);
		}
		waitForResponse();
	}

	void sendLine(String line, int mode) throws ProtocolException {
		writeBytes(codec.encode(line), mode);
	}

	void sendString(String text) throws ProtocolException {
		sendStringTo(text, null);
	}

	void sendStringTo(String text, OutputStream stream) throws ProtocolException {
		writeBytesTo(codec.encode(text), 1, stream);
	}

	void sendBinary(byte[] data) throws ProtocolException {
		writeBytes(data, 1);
	}

	@Override
	void writeBytes(byte[] data, int mode) throws ProtocolException {
		writeBytesRange(data, 0, data.length, mode, null);
	}

	void writeBytesTo(byte[] data, int mode, OutputStream stream) throws ProtocolException {
		writeBytesRange(data, 0, data.length, mode, stream);
	}

	/**
	 * With a stream, bytes go there, and onBytes reports them for any mode but 1; an IOException
	 * becomes code 304. Without a stream, writeToSocket handles them.
	 */
	void writeBytesRange(byte[] data, int offset, int length, int mode, OutputStream stream) throws ProtocolException {
		if (stream != null) {
			try {
				stream.write(data, offset, length);
				if (mode != 1)
					onBytes(length, data);
			} catch (IOException e) {
				throw new ProtocolException(304, e.getMessage());
			}
		} else {
			writeToSocket(data, offset, length, mode);
		}
	}

	/**
	 * Does nothing when already disconnected. Clearing buffer under the lock keeps leftover
	 * partial bytes from being read as a reply later.
	 */
	void disconnect() throws ProtocolException {
		synchronized (lock) {
			if (!isConnected())
				return;
			setBusy(false);
			buffer.clear();
			setConnected(false, true);
		}
	}

	// Returns the text up to the first blank line, keeping that line's CRLF.
	protected static String extractHeaders(String text) {
		// A terminator is appended so a blank line always exists: "A\r\nB" becomes
		// "A\r\nB\r\n\r\n" and yields "A\r\nB\r\n". A trailing "\r" is completed with "\n\r\n". If
		// the text already has a blank line, everything after the first one is dropped.
		if ((text == null) || (text.length() == 0))
			return "";
		text = text.endsWith("\r") ? text + "\n\r\n" : text + "\r\n\r\n";
		return text.substring(0, text.indexOf("\r\n\r\n") + 2);
	}

	// Answers a challenge with the user name and the lowercase hex HMAC-MD5 of the decoded challenge, keyed with the password.
	byte[] signRequest(byte[] challenge, String user, String password) throws ProtocolException {
		// The same encoder decodes the challenge (process(1)) and later encodes the reply
		// (process(2)), so both use its format setting.
		DataEncoder encoder = new DataEncoder(null, lock);
		encoder.setFormat(1);
		encoder.setFileMode(false);
		encoder.setEncodedData(challenge);
		encoder.process(1);
		try {
			MacAlgorithm mac = CryptoFactory.createMac("hmacmd5");
			CryptoFactory.setKey(mac, ByteUtils.encodeBytes(password));
			byte[] digest = mac.compute(encoder.getDecodedData());
			String hex = "";
			for (int i = 0; i < digest.length; i++) {
				// Pads each byte to two hex digits, e.g. 0x0A gives "a", which becomes "0a".
				String str = ByteUtils.toHexString(digest[i] & 0xFF).toLowerCase();
				hex = hex + (str.length() == 1 ? "0" + str : str);
			}
			encoder.setDecodedData(ByteUtils.encodeBytes(user + " " + hex));
			encoder.process(2);
		} catch (CryptoException e) {
			throw new ProtocolException(e.getMessage());
		}
		return encoder.getEncodedData();
	}

	protected boolean hasOutput() {
		return (outputStream != null) || (outputFile.length() != 0);
	}

	/**
	 * An input stream takes precedence and reports available(), which may be less than all
	 * remaining bytes; errors there give 0. Otherwise the input file's size is used, and a missing
	 * file throws code 303.
	 */
	protected long getAvailableLength() {
		if (inputStream != null) {
			try {
				return inputStream.available();
			} catch (Exception e) {
				return 0L;
			}
		}
		if ((inputFile != null) && (inputFile.length() > 0)) {
			File file = new File(inputFile);
			if (!file.exists())
				throw new ProtocolException(303, "Specified file does not exist.");
			return file.length();
		}
		return 0L;
	}

	protected void openOutputFile(long position) throws ProtocolException {
		try {
			randomFile = FileHelper.openForWrite(outputFile, position);
		} catch (IOException e) {
			ProtocolException error = new ProtocolException(304, "Cannot open/write file \"" + outputFile + "\".");
			// errorAction 0 throws, 1 reports through fireError and returns with no file open, and
			// other values ignore the failure. With no file open, writeWithSuffix writes nothing
			// unless an output stream is set.
			switch (errorAction) {
			case 0:
				throw error;
			case 1:
				fireError(error);
			}
		}
	}

	protected void writeWithSuffix(byte[] data, byte[] suffix) throws ProtocolException {
		writeWithSuffix(data, 0, data.length, suffix);
	}

	/**
	 * The output stream takes precedence over the random-access file, and the suffix is written
	 * only when non-empty. A write failure closes the outputs before code 304 is thrown.
	 */
	protected void writeWithSuffix(byte[] data, int offset, int length, byte[] suffix) throws ProtocolException {
		if (outputStream != null) {
			try {
				outputStream.write(data, offset, length);
				if (suffix.length > 0) {
					outputStream.write(suffix);
				}
			} catch (IOException e) {
				closeOutputs();
				throw new ProtocolException(304, "Cannot write to local stream.");
			}
		} else if (randomFile != null) {
			try {
				randomFile.write(data, offset, length);
				if (suffix.length > 0) {
					randomFile.write(suffix);
				}
			} catch (IOException e) {
				closeOutputs();
				throw new ProtocolException(304, "Cannot write file \"" + outputFile + "\".");
			}
		}
	}

	protected void closeOutputs() {
		// The output stream is closed and cleared only when shouldCloseStreams allows; otherwise
		// it stays set and open. The random-access file is always closed and cleared, and close
		// errors are ignored.
		if ((outputStream != null) && (shouldCloseStreams())) {
			try {
				outputStream.close();
			} catch (IOException e) {
			} finally {
				outputStream = null;
			}
		}
		if (randomFile != null)
			try {
				randomFile.close();
			} catch (IOException e) {
			} finally {
				randomFile = null;
			}
	}

	protected void readSource(String path, int mode, int format, boolean lineMode, OutputStream stream) throws ProtocolException {
		if (inputStream == null) {
			readFile(path, mode, format, lineMode, stream);
		} else {
			readStream(inputStream, mode, format, lineMode, stream);
		}
	}

	/**
	 * Format 1 wraps the file in ConvertingInputStream. If opening fails, input stays null and the
	 * close in finally throws, which its catch absorbs.
	 */
	protected void readFile(String path, int mode, int format, boolean lineMode, OutputStream stream) throws ProtocolException {
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(path));
			if (format == 1) {
				input = new ConvertingInputStream(input);
			}
			readStream(input, mode, format, lineMode, stream);
		} catch (IOException e) {
			throw new ProtocolException(303, "Cannot open file \"" + path + "\".");
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}

	protected void readStream(InputStream input, int mode, int format, boolean lineMode, OutputStream stream) throws ProtocolException {
		try {
			if (lineMode)
				readLines(new BufferedReader(new InputStreamReader(input)), mode);
			else {
				readBinary(input, mode, stream);
			}
		} finally {
			// Always closes a stream opened here (inputStream unset); a caller's stream is closed
			// only when shouldCloseStreams allows.
			if ((inputStream == null) || (shouldCloseStreams()))
				try {
					input.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Each line is re-encoded and followed by lineTerminator, so the source's own line endings are
	 * replaced by the connection's terminator. doEvents runs between lines during long uploads.
	 */
	private void readLines(BufferedReader reader, int mode) throws ProtocolException {
		try {
			String str;
			while ((str = reader.readLine()) != null) {
				sendLine(str, mode);
				writeBytes(lineTerminator, mode);
				synchronized (lock) {
					doEvents();
				}
			}
		} catch (IOException e) {
			throw new ProtocolException(305, "Could not read from file.");
		}
	}

	private void readBinary(InputStream input, int mode, OutputStream stream) throws ProtocolException {
		// A buffer size of 0 means chunks of 65536 bytes.
		byte[] chunk = new byte[getBufferSize() == 0 ? 65536 : getBufferSize()];
		int i = 0;
		while (true) {
			try {
				i = input.read(chunk, 0, chunk.length);
			} catch (IOException e) {
				throw new ProtocolException(305, e.getMessage());
			}
			if (i == -1)
				break;
			writeBytesRange(chunk, 0, i, mode, stream);
		}
	}

	/**
	 * Calls extractResponse with consume true, so a found line is moved into response and removed
	 * from buffer.
	 */
	boolean hasPendingResponse() {
		return extractResponse(true);
	}

	/**
	 * Finds the first end-of-line marker in buffer; an empty marker never matches. With consume,
	 * the text before the marker becomes response and both are removed, e.g. "220 ok\r\n250" with
	 * "\r\n" gives "220 ok" and leaves "250".
	 */
	boolean extractResponse(boolean consume) {
		int i = -1;
		int j = 0;
		byte[] eol = getEol();
		if (eol.length > 0) {
			i = buffer.indexOf(eol);
			j = eol.length;
		}
		if ((i != -1) && (consume)) {
			response = decodeString(buffer.getBytes(), 0, i);
			buffer.remove(0, i + j);
		}
		return i != -1;
	}

	void waitForResponse() throws ProtocolException {
		beginRequest();
		response = null;
		// A reply already waiting in buffer is taken at once, without busy state or timer.
		if ((buffer.length() <= 0) || (!hasPendingResponse())) {
			setBusy(true);
			startTimer(0);
			// Loops until onData sets response. A dropped connection throws lastError, or code
			// 32000 if none was recorded.
			while (response == null) {
				if (!isConnected())
					throw (lastError == null ? new ProtocolException(32000, "Connection closed.") : lastError);
				doEvents();
			}
		}
	}

	protected String decodeString(byte[] data, int offset, int length) {
		return ByteUtils.decodeBytes(data, offset, length);
	}

	@Override
	public void onData(byte[] data, boolean lineComplete) {
		// With nothing buffered, a complete line becomes the reply directly.
		if ((buffer.length() == 0) && (lineComplete)) {
			response = decodeString(data, 0, data.length);
		} else {
			buffer.append(data);
			// Restores the end-of-line marker so extractResponse can find where this line ends;
			// without a full line the method returns and stays busy.
			if (lineComplete)
				buffer.appendBytes(ByteUtils.copyBytes(getEol()));
			if (!hasPendingResponse())
				return;
		}
		setBusy(false);
	}

	@Override
	public void onText(int code, String text) {
	}

	public void onLine(int code, String line) {
	}

	public void onCode(int code) {
	}

	@Override
	public void onBytes(int count, byte[] data) {
		if (lastError == null) {
			totalBytes += count;
			onChunk(0, totalBytes, data);
		}
	}

	public void onChunk(int direction, long total, byte[] data) {
	}

	public void onProgress(int percent) {
	}
}
