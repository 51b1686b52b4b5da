/*
 * Parses MLLP-framed data arriving through onBytes with a four-state parser. The states are:
 * waiting for a start block; deciding between an ACK/NAK frame and a data block; copying data up
 * to the end block; and checking the EOL after it. Data goes to the output stream when one is set,
 * else to a file named by fileName, else to outputData. Under version 2, each finished block is
 * answered with an ACK or NAK frame chosen through the listener's onCommit. Each chunk pushes a
 * deadline forward; onTick reports a timeout when it passes and drops the partial block.
 */
package ZenleDor;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MllpClientReceiver extends BaseReceiver {
	
	
	/**
	 * Fields
	 */
	
	private String fileName = "";
	/**
	 * When non-null, this stream takes every data piece ahead of the file and outputData.
	 */
	private OutputStream outputStream = null;
	private ByteSink outputData = new ByteSink();
	/**
	 * Opened at each data block when fileName is non-empty. It is closed after the block's last
	 * piece, on a write error, or on a disconnect in mid-block.
	 */
	private OutputStream fileOutputStream = null;
	/**
	 * An ACK or NAK frame is four bytes long and may arrive split across chunks, so up to three
	 * bytes after a start block wait here.
	 */
	private ByteSink pendingBuffer = new ByteSink();
	private String tempName = "";
	private InputStream inputStream = null;
	private byte[] delimiterBytes = Constants.EMPTY_BYTES;
	private int mllpVersion = 2;
	/**
	 * The framing bytes default to the values in the Hex strings below; those strings are what a
	 * property query returns until a set replaces both.
	 */
	private byte startBlockChar = 11;
	private byte endBlockChar = 28;
	private byte eolChar = 13;
	private byte ackChar = 6;
	private byte nakChar = 21;
	private boolean ackReceived = false;
	private boolean nakReceived = false;
	/**
	 * 0 waits for a start block, 1 has seen one, 2 is inside a data block, and 3 has seen the end
	 * block and expects EOL.
	 */
	private int state = 0;
	/**
	 * A running total of the current block's bytes, passed to onData; it restarts at 0 at each
	 * start block.
	 */
	private int blockLength = -1;
	/**
	 * Wall-clock milliseconds after which onTick reports a timeout; a value of 0 or less means
	 * none.
	 */
	private long deadline = -1L;
	/**
	 * In seconds; 0 means chunks never arm the deadline.
	 */
	private int receiveTimeout = 0;
	private int logLevel = 1;
	private String startBlockHex = "0x0B";
	private String endBlockHex = "0x1C";
	private String eolHex = "0x0D";
	private String ackHex = "0x06";
	private String nakHex = "0x15";
	/**
	 * Stays null when the constructor's listener is not an MllpCallback, and every notify method
	 * then does nothing.
	 */
	private MllpCallback listener = null;

	
	
	
	
	/**
	 * Public Methods
	 */
	
	
	public MllpClientReceiver(Object aListener, Object config) {
		super(aListener, config);
		if (aListener instanceof MllpCallback) {
			this.listener = (MllpCallback)aListener;
		}
	}
	

	
	public String getFileName() {
		return fileName;
	}

	
	
	/**
	 * internal: Stream to which received data is written when set.
	 */
	public OutputStream getOutputStream() { 
		return outputStream;
	}

	
	
	/**
	 * internal: Time in milliseconds at which the receive timeout expires.
	 */
	public long getDeadline() {
		return deadline;
	}

	
	
	public void setDeadlineSeconds(long deadlineSeconds) {
		// For example, 30 seconds at time T gives T + 30000 ms.
		deadline = System.currentTimeMillis() + (deadlineSeconds * 1000);
	}

	
	
	@Override
	protected String applyProperty(ConnectionProperty property) {
		// A query returns the stored hex text. A set keeps the low byte of the integer and the
		// given text; for example, 268 keeps byte 12. Names not handled here go to the base class.
		if (property.hasName("StartBlockChar")) {
			if (property.isQuery()) {
				return startBlockHex;
			} else {
				startBlockChar = (byte) (property.getInt() & 0xFF);
				startBlockHex = property.getString();
				return "";
			}
		} else if (property.hasName("EndBlockChar")) {
			if (property.isQuery()) {
				return endBlockHex;
			} else {
				endBlockChar = (byte) (property.getInt() & 0xFF);
				endBlockHex = property.getString();
				return "";
			}
		} else if (property.hasName("EOLChar")) {
			if (property.isQuery()) {
				return eolHex;
			} else {
				eolChar = (byte) (property.getInt() & 0xFF);
				eolHex = property.getString();
				return "";
			}
		} else if (property.hasName("ACKChar")) {
			if (property.isQuery()) {
				return ackHex;
			} else {
				ackChar = (byte) (property.getInt() & 0xFF);
				ackHex = property.getString();
				return "";
			}
		} else if (property.hasName("NAKChar")) {
			if (property.isQuery()) {
				return nakHex;
			} else {
				nakChar = (byte) (property.getInt() & 0xFF);
				nakHex = property.getString();
				return "";
			}
		} else if (property.hasName("ReceiveTimeout")) {
			if (property.isQuery()) {
				return receiveTimeout + "";
			} else {
				// This only arms the deadline when the next chunk arrives.
				receiveTimeout = property.getInt();
				return "";
			}
		} else if (property.hasName("LogLevel")) {
			if (property.isQuery()) {
				return logLevel + "";
			} else {
				logLevel = property.getInt();
				return "";
			}
		}
		return super.applyProperty(property);
	}	
	
	
	
	@Override
	public void reset() {
		super.reset();
		
		inputStream = null;
		tempName = "";
		delimiterBytes = null;
		mllpVersion = 2;
		startBlockChar = 11;
		endBlockChar = 28;
		eolChar = 13;
		ackChar = 6;
		nakChar = 21;
		ackReceived = false;
		nakReceived = false;
		startBlockHex = "0x0B";
		endBlockHex = "0x1C";
		eolHex = "0x0D";
		ackHex = "0x06";
		nakHex = "0x15";
		outputStream = null;
		fileName = "";
		outputData.reset();
		state = 0;
		blockLength = -1;
		receiveTimeout = 0;
		deadline = -1L;
		logLevel = 1;
						
	}	
	
	
	
	@Override
	void onTick(int ticks) throws PemException {
		super.onTick(ticks);
		// Past the deadline, the partial block is reported and abandoned by returning to state 0.
		// Disarming the deadline makes the error fire once.
		if ((getDeadline() > 0L) && (System.currentTimeMillis() > getDeadline())) {
			onError(671, "Receive Timeout. Server failed to send full data block; data received as part of the current incoming transfer may be invalid and will be ignored.");
			this.state = 0;
			this.deadline = -1L;
		}
	}	
	
	
	@Override
	public void onBytes(byte[] bytes, boolean more) {
		try {
			// Each chunk pushes the deadline forward, so the timeout measures silence between
			// chunks rather than the length of the whole block.
			if (this.receiveTimeout > 0) {
				setDeadlineSeconds(this.receiveTimeout);
			}
			processBytes(bytes);
		} catch (Exception e) {
			// Parse and write errors go to reportError and do not reach the caller.
			reportError(e);
		}
	}		
	
		
	private void processBytes(byte[] bytes) throws Exception {
		logVerbose("Receiving " + bytes.length + " bytes of data.");
		byte[] ackNakBytes = null;
		int pos = 0;
		// Each state consumes part of the chunk and advances pos; continue re-enters the switch in
		// the new state until the chunk is used up.
		while (pos < bytes.length) {
			int endBlockPos;
			switch (this.state) {
			case 0:
				int startPos = indexOfByte(bytes, this.startBlockChar, pos);
				// Bytes before a start block are reported and skipped; with no start block at all,
				// the rest of the chunk is dropped.
				if (startPos != pos) {
					if (startPos < 0) {
						ackNakBytes = ByteUtils.copyRange(bytes, pos, bytes.length - pos);
					} else {
						ackNakBytes = ByteUtils.copyRange(bytes, pos, startPos - pos);
					}
					onError(671, "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + ByteUtils.toHex(ackNakBytes) + ").");
					logInfo("Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + ByteUtils.toHex(ackNakBytes) + ").");
					if (startPos < 0) {
						pos = bytes.length;
						continue;
					}
				}
				logVerbose("Received a start block character.");
				this.blockLength = 0;
				this.outputData.reset();
				// pos stays on the start character, because state 1 compares four bytes beginning
				// with it to the ACK and NAK frames.
				pos = startPos;
				this.state = 1;
				continue;
			case 1:
				// With fewer than four bytes in all, they are held for the next chunk. For
				// example, a chunk ending in the start and ACK bytes leaves two held, and a later
				// chunk with the end and EOL bytes makes four.
				if (this.pendingBuffer.size() + bytes.length - pos < 4) {
					this.pendingBuffer.append(ByteUtils.copyRange(bytes, pos, bytes.length - pos));
					pos = bytes.length;
				} else {
					if (this.pendingBuffer.size() > 0) {
						this.pendingBuffer.append(ByteUtils.copyRange(bytes, pos, bytes.length - pos));
						// The held bytes plus the rest of this chunk become the array parsed from
						// 0 onward.
						bytes = this.pendingBuffer.toArray();
						this.pendingBuffer.reset();
						pos = 0;
					}
					ackNakBytes = ByteUtils.copyRange(bytes, pos, 4);
					// A whole ACK or NAK frame is consumed, and the parser waits for the next
					// start block.
					if (ByteUtils.matches(ackNakBytes, this.ackFrame())) {
						this.ackReceived = true;
						this.state = 0;
						this.notifyAck(true);
						pos += ackFrame().length;
					} else if (ByteUtils.matches(ackNakBytes, this.nakFrame())) {
						this.nakReceived = true;
						this.state = 0;
						this.notifyAck(false);
						pos += nakFrame().length;
					} else {
						// Otherwise this is a data block: only the start character is skipped, and
						// a file is opened for this block when a name is set.
						this.notifyDataStart();
						if (this.getFileName().length() > 0) {
							this.fileOutputStream = new FileOutputStream(getFileName());
						}
						++pos;
						this.state = 2;
					}
				}
				continue;
			case 2:
				endBlockPos = indexOfByte(bytes, this.endBlockChar, pos);
				// Without an end block in this chunk, everything left is data and state 2 carries
				// over. For example, with 10 bytes left and the end block at pos+6, the piece is 6
				// bytes and the end block is skipped.
				int count = (endBlockPos < 0) ? (bytes.length - pos) : (endBlockPos - pos);
				byte[] dataBytes = ByteUtils.copyRange(bytes, pos, count);
				this.blockLength += count;
				logVerbose("Received " + count + " bytes of data.");
				this.notifyData(this.blockLength, dataBytes);
				// The flag is true only for the piece that ends the block, and that piece closes
				// the file.
				this.writeData(dataBytes, endBlockPos >= 0);
				if (endBlockPos >= 0) {
					logVerbose("Received an end block character.");
					this.state = 3;
				}
				pos = (endBlockPos >= 0) ? (endBlockPos + 1) : bytes.length;
				continue;
			case 3:
				boolean[] commitOk = { true };
				// If the end block was the chunk's last byte, this check waits for the next chunk.
				// A byte other than EOL is not consumed: it is parsed again in state 0, and the
				// commit is marked failed.
				if (bytes[pos] != this.eolChar) {
					onError(671, "An EOL character was not received immediately after the end block character.");
					logInfo("An EOL character was not received immediately after the end block character.");
					commitOk = new boolean[] { false };
				} else {
					logVerbose("Received an EOL character.");
					++pos;
				}
				this.notifyBlockEnd();
				if (this.mllpVersion == 2) {
					// The flag as the listener leaves it decides between ACK and NAK.
					this.notifyCommit(commitOk);
					if (commitOk[0]) {
						logInfo("MLLP version 2 protocol in use; sending positive commit acknowledgement (ACK).");
						ackNakBytes = new byte[] { this.startBlockChar, this.ackChar, this.endBlockChar, this.eolChar };
						sendBytes(ackNakBytes);
					} else {
						logInfo("MLLP version 2 protocol in use; sending negative commit acknowledgement (NAK).");
						ackNakBytes = new byte[] { this.startBlockChar, this.nakChar, this.endBlockChar, this.eolChar };
						sendBytes(ackNakBytes);
					}
				}
				logInfo("Received data successfully.");
				this.state = 0;
				continue;
			}
		}
		// The deadline is cleared only when the chunk ends between blocks; a partial block keeps
		// it armed.
		if (this.state == 0) {
			this.deadline = -1L;
		}
	}
	
	
	private void writeData(byte[] dataBytes, boolean lastBlock) throws Exception {
		// Only one destination is used, the first that applies: the output stream, the open file,
		// then outputData.
		if (getOutputStream() != null) {
			logInfo("Writing received data to the output stream.");
			getOutputStream().write(dataBytes);
		} else if (this.fileOutputStream != null) {
			try {
				try {
					logInfo("Writing received data to the output file \"" + getFileName() + "\".");
					this.fileOutputStream.write(dataBytes);
				} catch (Exception e) {
					// After a failed write the file is closed and dropped before the error is
					// rethrown, so later pieces of the block go to outputData unless an output
					// stream is set.
					try {
						this.fileOutputStream.close();
					} catch (Exception e1) {
					} finally {
						this.fileOutputStream = null;
					}
					throw e;
				}
			} finally {
				// After the block's last piece the file is closed and dropped, so the next block
				// opens a fresh one.
				if ((lastBlock) && (this.fileOutputStream != null)) {
					try {
						this.fileOutputStream.close();
					} catch (Exception e) {
					} finally {
						this.fileOutputStream = null;
					}
				}
			}
		} else {
			logInfo("Writing received data to OutputData.");
			this.outputData.append(dataBytes);
		}
	}	
	
	
	@Override
	public void onConnect(int statusCode, String description) {
		logInfo("Remote host connected.");
		if (this.listener != null) {
			this.listener.onConnect(statusCode, description);
		}
	}
	
	
	@Override
	public void onElement(String structure, int number, String elementData, String elementDataType) {
		if (this.listener != null) {
			this.listener.onElement(structure, number, elementData);
		}
	}	
	
	
	@Override
	public void onError(int statusCode, String message) {
		if (this.listener != null) {
			this.listener.onError(statusCode, message);
		}
	}		
	
	
	@Override
	public void onDisconnect(int statusCode, String message) {
		super.onDisconnect(statusCode, message);
		logInfo("Remote host disconnected.");
		// Only a disconnect in mid-block with a file open closes that file and reports 672.
		if ((this.state != 0) && (this.fileOutputStream != null)) {
			onError(672, "A network interruption forced the closure of the file stream.");
			try {
				this.fileOutputStream.close();
			} catch (Exception e) {
			} finally {
				this.fileOutputStream = null;
			}
		}
		if (this.listener != null) {
			this.listener.onDisconnect(statusCode, message);
		}
	}	

	
	@Override
	public void onMessage(int logLevel, String message, String messageType) {
		if (this.listener != null) {
			this.listener.onMessage(logLevel, message, messageType);
		}
	}	
	
	
	public void notifyAck(boolean ack) {
		if (this.listener != null) {
			this.listener.onAck(ack);
		}
	}	
	
	
	public void notifyCommit(boolean[] commitOk) {
		if (this.listener != null) {
			this.listener.onCommit(commitOk);
		}
	}	
	
	
	public void notifyDataStart() {
		if (this.listener != null) {
			this.listener.onDataStart();
		}
	}		
	
	
	public void notifyData(long recvLen, byte[] dataBytes) {
		if (this.listener != null) {
			this.listener.onData(recvLen, dataBytes);
		}
	}	
	
	
	public void notifyBlockEnd() {
		if (this.listener != null) {
			this.listener.onBlockEnd();
		}
	}	
	
	
	private int indexOfByte(byte[] data, byte targetByte, int startPos) {
		// Null data, empty data and a start past the end all give -1, the same as not found.
		if ((data == null) || (data.length == 0) || (startPos >= data.length)) {
			return -1;
		}
		for (int i = startPos; i < data.length; ++i) {
			if (data[i] == targetByte) {
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * The frame is rebuilt from the current framing bytes on each call, so property changes apply
	 * at once.
	 */
	private byte[] ackFrame() {
		return new byte[] { this.startBlockChar, this.ackChar, this.endBlockChar, this.eolChar };
	}	
	
	
	private byte[] nakFrame() {
		return new byte[] { this.startBlockChar, this.nakChar, this.endBlockChar, this.eolChar };
	}	
	
	
	private void logInfo(String message) {
		log(1, message, "INFO");
	}	
	
	
	private void logVerbose(String message) {
		log(2, message, "VERBOSE");
	}	
	
	
	private void log(int messageLevel, String message, String messageType) {
		// INFO is level 1 and VERBOSE level 2, so the default logLevel of 1 drops verbose
		// messages.
		if (messageLevel > this.logLevel) {
			return;
		}
		onMessage(messageLevel, message, messageType);
	}
}
