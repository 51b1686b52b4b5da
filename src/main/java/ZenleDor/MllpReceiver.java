package ZenleDor;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
* Handles the mllp receiving workflow
*
*/
public class MllpReceiver extends ConnectionWorker {
	
	/** 
	* Path of the file that receives the data.
	*/
	private String filePath	= "";
	
	/** 
	* OutputStream that receives the data.
	*/
	private OutputStream outputStream = null;
	
	/** 
	* In-memory buffer that receives the data when no stream or file is set.
	*/
	private ByteSink outputData = new ByteSink();	
		
	private FrameProtocolServer server = null;
	private OutputStream fileOutput = null;
	
	/**
	 * -1 means no timeout is armed. Otherwise this holds an absolute time in milliseconds.
	 */
	private long timeoutTime = -1;
	/**
	 * -1 while idle, reset to 0 at each start block, then a running total of message bytes.
	 */
	private long bytesReceived = -1;
	/**
	 * Parse state: 0 waits for a start block, 1 tells an ACK/NAK frame from a message, 2 copies
	 * message bytes up to the end block, and 3 expects the EOL after it.
	 */
	private int state = 0;
	private String buffer = "";
	
	private InputStream inputStream = null;
	private byte[] ack = EMPTY_BYTES;
	
	private boolean isAcknowledged = false;
	private boolean isNegativelyAcknowledged = false;
	/**
	 * Holds the bytes of state 1 while fewer than four are available, carrying them across chunks.
	 */
	private ByteSink unprocessedData = new ByteSink();
	
	/**
	* Initializes this instance
	* 
	* @param server	an instance representation of the current server
	* @param socket	target of this mllp instance
	* @param config	settings of the server
	* @param connectionId	id assigned to this instance
	*/
	MllpReceiver(FrameProtocolServer server, Socket socket, Object config, String connectionId) {
		super(server, socket, config, connectionId);
		this.server = server;
	}
	
	@Override
	public void onDataReceived(byte[] data, boolean last ) {
		
		/*
		Prevent this instance from starting to receive another chunk while it is still 
		handling the previous chunk.
		*/
		synchronized (receiveLock) {			
			
			super.onDataReceived(data, last);
			
			try {
					
				// The timeout is re-armed on every chunk, and only when a positive receive timeout
				// is configured.
				if (server.getReceiveTimeout() > 0) {
					this.armTimeout(server.getReceiveTimeout());
				}
			
				processBytes(data);
			}
			catch(Exception ex) {
				onError(ex);
			}
			
		}
		
	}
		
	/**
	* Processes the incoming byte data
	* @throws Exception
	*/
	private void processBytes(byte[] data) throws Exception {	
			
		server.logDebug(getConnectionId() , "Receiving " + data.length + " bytes of data.");
		
		for (int index = 0; index  < data.length;) {				
						
			switch (state) {
			
				case 0:
					
					//find start block flag
					int startBlockIndex = indexOfByte(data, server.getStartBlockChar(), index);
					
					// Bytes ahead of the start block are reported and dropped. With no start block
					// at all, the rest of the chunk is dropped and the state stays 0.
					if (startBlockIndex != index) {
						
						byte[] invalidData = ByteUtils.subArray(data, index, ((startBlockIndex < 0) ? data.length : startBlockIndex) - index);
						
						server.fireError(getConnectionId(), 671, "Data received prior to " +
							"receiving a start block character; ignoring... (HexEncoded Data: " + ByteUtils.toHex(invalidData) + ").");
						
						server.logInfo(getConnectionId(), "Data received prior to " +
								"receiving a start block character; ignoring... (HexEncoded Data: " + ByteUtils.toHex(invalidData) + ").");
						if (startBlockIndex < 0) {
							index = data.length;
							break;
						}
					}
									
					server.logDebug(getConnectionId(), "Received a start block character.");	
					
					bytesReceived = 0;
					outputData.clear();
					state = 1;
							
					// The index is left on the start block itself, so state 1 compares the four
					// bytes start, ack/nak, end, EOL as one whole frame.
					index = startBlockIndex ;							
					
					break;
					
				case 1: 
				{
					/*
					Until we receive 4 bytes of data, this strategy will store the data and follow
					it up with at least 4 bytes of data.
					 */
					if ( (unprocessedData.length() + data.length - index ) < 4) {	

						unprocessedData.append(ByteUtils.subArray(data, index, data.length - index));
						index = data.length;
						continue;
					}
					
					// The held bytes are joined with the rest of this chunk, and data is replaced,
					// so every index after this refers to the combined array.
					if (unprocessedData.length() > 0) {
						
						unprocessedData.append(ByteUtils.subArray(data, index , data.length - index));
						data = unprocessedData.toByteArray();
						
						unprocessedData.clear();
						index = 0;
							
					}
					
					byte[] ackNakBytes = ByteUtils.subArray(data, index, 4);
												
					if (ByteUtils.matches(ackNakBytes, buildAckBytes())) {	
						
						isAcknowledged = true;
						state = 0 ;						
						
						server.onAcknowledgement(getConnectionId(), true);
						
						index += 4;	
						
					} else if (ByteUtils.matches(ackNakBytes, buildNakBytes())) {
						
						isNegativelyAcknowledged = true;
						state = 0 ;
						
						server.onAcknowledgement(getConnectionId(), false);						
												
						index += 4;
						
					} else {
						
						// Anything other than an ACK or NAK frame starts a message. A configured
						// file is opened anew for each message, and FileOutputStream truncates it.
						server.onMessageStart(getConnectionId());

						if (this.getFilePath().length() > 0) {
							this.fileOutput = new FileOutputStream(this.getFilePath());
						}
						
						// Only the start block is skipped. The three bytes compared after it are
						// message data.
						index++;
						state = 2;
					
					}									
					
					break;
				}
				case 2:
					int endBlockIndex = indexOfByte(data, server.getEndBlockChar(), index);	
					
					// Without an end block, the rest of the chunk is written and state 2 carries
					// on into the next chunk.
					int bytesToWrite = (endBlockIndex < 0) ? data.length - index: endBlockIndex - index;		
					
					byte[] myData = ByteUtils.subArray(data, index, bytesToWrite);
					
					// Running total per message, so pieces of 10 and 5 bytes report 10 and then
					// 15.
					bytesReceived = bytesReceived + bytesToWrite;
					
					server.logDebug(getConnectionId(), "Received " + bytesToWrite + " bytes of data.");							
					
					server.onMessageData(getConnectionId(), bytesReceived, myData);				
					
					writeData(myData , endBlockIndex >= 0);							
					
					// if reached end of data (we found the end-block char).
					if (endBlockIndex >= 0) {
						server.logDebug(getConnectionId(), "Received an end block character.");
						state = 3;
					}
					
					// Processing resumes just past the end block, where state 3 expects the EOL.
					index = (endBlockIndex >= 0) ? endBlockIndex + 1 : data.length ;
					
					
					break;
				case 3:
					
					boolean[] isSuccess = new boolean[] { true }; 
					
					// State 3 is entered only while bytes remain. If the end block closed the
					// chunk, the EOL check waits for the next chunk.
					if (data[index] != server.getEolChar()) {
						server.fireError(getConnectionId(), 671,
								"An EOL character was not received immediately after " +
								"the end block character.");
						
						server.logInfo(getConnectionId(), "An EOL character was not received immediately " +
								"after the end block character.");	
						
						// A missing EOL byte is not consumed and is read again in state 0. The
						// single-element array lets validateMessage change the outcome.
						isSuccess = new boolean[] { false };
					} else {
						server.logDebug(getConnectionId(), "Received an EOL character.");
						index++;
					}
					
					server.onMessageEnd(getConnectionId());
					
					// An ACK or NAK is sent only when commit acknowledgement is enabled. Otherwise
					// the sender gets no reply.
					if (server.isCommitAcknowledgementEnabled()) {
						
						server.validateMessage(getConnectionId(), isSuccess);
						
						if (isSuccess[0]) {
							
							server.logInfo(getConnectionId(), "MLLP version 2 protocol in use; sending positive commit acknowledgement (ACK).");
							send(buildAckBytes());
							
						} else {
							
							server.logInfo(getConnectionId(), "MLLP version 2 protocol in use; sending negative commit acknowledgement (NAK).");
							send(buildNakBytes());
						}
					}						
					
					server.logInfo(getConnectionId(), "Received data successfully.");
					
					state = 0;
					break;
			}
					
		}
		
		// The timeout is cleared only when a chunk ends between messages.
		if (state == 0) {
			this.timeoutTime = -1;
		}	
	}
	
	/**
	 * Writes the given data to the stream that is configured, as needed
	 * - If output stream defined, write to its output stream
	 * - If filestream defined, write to file stream
	 * - else write it to memory stream.
	 * @param data
	 * @param isLastChunk
	 * @throws Exception
	 */
	private void writeData(byte[] data, boolean isLastChunk) throws  Exception {
		
		// Output stream first, then file, then memory, checked for every chunk.
		if (this.getOutputStream() != null) {
			
			server.logInfo(getConnectionId(), "Writing received data to the output stream.");
			
			this.getOutputStream().write(data); 	
			
		}  else {
			
			if (fileOutput != null)  {
				
				try {
							
					server.logInfo(getConnectionId(), "Writing received data to the output file \"" + this.getFilePath() + "\").");
					fileOutput.write(data); 
					
				} catch(Exception ex) {
					
					// On a failed write the file is closed and dropped before rethrowing, so later
					// chunks of the same message fall through to outputData.
					try {
						fileOutput.close();
					} catch (Exception ex2) {
						//Ignore
					} finally {
						fileOutput = null;
					}				
					
					throw ex;	
								
				} finally {
					
					// The file is closed after the chunk that held the end block.
					if (isLastChunk && fileOutput != null) {
						try {
							fileOutput.close();
						} catch (Exception ex) {
							//Ignore
						} finally {
							fileOutput = null;
						}				
					}				
				}				
				
			} else {
				
				server.logInfo(getConnectionId(), "Writing received data to OutputData.");
				this.outputData.append(data);
				
			}	
			
		}
		
		
	}
	
	/**
	 * Resets the protocol state.
	 */
	public void resetState() {

		// Returns to waiting for a start block and disarms the timeout.
		this.timeoutTime = -1;
		this.bytesReceived = -1;
		this.state = 0;
	
	}
	
	/**
	* Disconnects the current instance from the server
	* 
	* @param reason	code that identifies the reason for disconnecting
	* @param errorMessage	description of the disconnect reason
	*/
	@Override
	public void disconnect(int reason, String errorMessage) {		
		super.disconnect(reason, errorMessage);		
		// The file is closed here only when a disconnect arrives in the middle of a message.
		if (state != 0) {
			if (fileOutput != null) {			
				server.fireError(getConnectionId(), 672,
						"A network interruption forced the closure of the file stream.");
				try {
					fileOutput.close();
				} catch (Exception ex) {
					//Ignore
				} finally {
					fileOutput = null;
				}				
			}						
		}
	}
	

	/* 
	 * Get method for file path
	 */ 
	public String getFilePath() {
		return this.filePath;
	}

	/* 
	 * Get method for OutputStream
	 */ 
	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	public long getTimeoutTime() {
		return this.timeoutTime;
	}
	/**
	 * This arms the instance timeout.
	 * @param secondsUntilTimeout
	 */
	public void armTimeout(long secondsUntilTimeout) {
		// Seconds become an absolute time, so 30 gives now plus 30000 ms.
		this.timeoutTime = System.currentTimeMillis() + (secondsUntilTimeout * 1000);
	}
	/**
	 * Returns the first instance of the 'byteToFind' after the given 'start' position.
	 * @param bytes
	 * @param byteToFind
	 * @param start
	 * @return
	 */
	private int indexOfByte(byte[] bytes, byte byteToFind, int start) {

		// Returns -1 for null or empty input, or when start is past the end.
		if (bytes == null || bytes.length == 0 || start >= bytes.length) {
			return -1;
		}

		int returnVal = -1;
		
		for (int index = start; index < bytes.length; index++) {

			if (bytes[index] == byteToFind) {
				returnVal = index;
				break;
				
			}
		}
		
		return returnVal;
		
	}	
	
	// builds the positive commit acknowledgement frame
	private byte[] buildAckBytes() {
		// Four bytes in the same order that state 1 compares.
		return new byte[] { this.server.getStartBlockChar(), this.server.getAckChar(), this.server.getEndBlockChar(), this.server.getEolChar() };	
	}
	
	// builds the negative commit acknowledgement frame
	private byte[] buildNakBytes() {
		return new byte[] { this.server.getStartBlockChar(), this.server.getNakChar(), this.server.getEndBlockChar(), this.server.getEolChar() };	
	}
	
	
	
	
}
