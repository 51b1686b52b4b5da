/*
 * Holds an encoded and a decoded byte array and turns one into the other: set format 1, leave
 * fileMode false, set the input array, call process, then read the other array. Any other format,
 * or fileMode true, makes process throw ProtocolException.
 */
package ZenleDor;

/**
 * Encodes and decodes data in memory: process(1) decodes the encoded data, process(2) encodes the decoded data.
 * Format 1 is Base64.
 */
public class DataEncoder {
	private int format;
	private boolean fileMode;
	private byte[] encodedData = Constants.EMPTY_BYTES;
	private byte[] decodedData = Constants.EMPTY_BYTES;

	public DataEncoder(Object owner, Object lock) {
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setFileMode(boolean fileMode) {
		this.fileMode = fileMode;
	}

	public void setEncodedData(byte[] data) {
		encodedData = data;
	}

	public byte[] getEncodedData() {
		return encodedData;
	}

	public void setDecodedData(byte[] data) {
		decodedData = data;
	}

	public byte[] getDecodedData() {
		return decodedData;
	}

	public void process(int action) throws ProtocolException {
		if (format != 1 || fileMode)
			throw new ProtocolException("Only Base64 in memory is supported.");
		// Action 1 reads the encoded bytes as text, trims surrounding whitespace and decodes it;
		// any other action encodes the decoded bytes.
		if (action == 1)
			decodedData = StringUtils.fromBase64(ByteUtils.getString(encodedData, 0, encodedData.length).trim());
		else
			encodedData = ByteUtils.toBytes(StringUtils.toBase64(decodedData));
	}
}
