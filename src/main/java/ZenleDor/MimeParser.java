package ZenleDor;

/**
 * Skips a MIME header block at the start of the data, up to its blank line; data that does not
 * start with a header line passes through. process returns true when the output members hold the
 * data to use instead of the caller's; past a header block they always do.
 */
class MimeParser {
	// 0: first line not yet known to be a header, 1: in the header block, 2: past it
	private int state = 0;
	private boolean inBody = false;
	private int lineLength = 0;
	private ByteAccumulator held = new ByteAccumulator();
	private byte[] outputData = null;
	private int outputOffset = 0;
	private int outputLength = 0;

	public byte[] getOutputData() {
		return outputData;
	}

	public int getOutputOffset() {
		return outputOffset;
	}

	public int getOutputLength() {
		return outputLength;
	}

	/** True once a header block was skipped. */
	public boolean isInBody() {
		return inBody;
	}

	/** The bytes still held while the first line was undecided, or null. */
	public byte[] drainDecoded() {
		if (state != 0 || held.size() == 0)
			return null;
		state = 2;
		byte[] result = held.toByteArray();
		held.reset();
		return result;
	}

	public boolean process(byte[] data, int offset, int length) {
		int end = offset + length;
		int i = offset;
		for (; state == 0 && i < end; i++) {
			int c = data[i];
			int n = held.size() + i - offset;
			if (c == ':' && n > 0) {
				state = 1;
				lineLength = n + 1;
				held.reset();
			} else if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
					|| n > 0 && (c >= '0' && c <= '9' || c == '-'))) {
				state = 2;
				if (held.size() == 0)
					return false;
				held.appendRange(data, offset, end);
				return output(held.toByteArray(), 0, held.size());
			}
		}
		if (state == 0)
			held.appendRange(data, offset, end);
		for (; state == 1 && i < end; i++) {
			if (data[i] == '\n') {
				if (lineLength == 0) {
					state = 2;
					inBody = true;
					return output(data, i + 1, end - i - 1);
				}
				lineLength = 0;
			} else if (data[i] != '\r') {
				lineLength++;
			}
		}
		if (state == 2)
			return inBody && output(data, offset, length);
		return output(Constants.EMPTY_BYTES, 0, 0);
	}

	private boolean output(byte[] data, int offset, int length) {
		outputData = data;
		outputOffset = offset;
		outputLength = length;
		return true;
	}
}
