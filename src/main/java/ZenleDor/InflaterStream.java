package ZenleDor;

/**
 * A zlib stream (RFC 1950) inflated by DeflateInflater: compressed bytes are written in, the
 * inflated bytes read out. The 2-byte header is skipped.
 */
class InflaterStream {
	private final DeflateInflater inflater = new DeflateInflater();
	private int headerLeft = 2;

	public void write(byte[] b, int off, int len) {
		int skip = Math.min(headerLeft, len);
		headerLeft -= skip;
		inflater.setInput(b, off + skip, len - skip);
	}

	/** The count of bytes inflated into b; 0 when more input is needed or the stream is done. */
	public int read(byte[] b, int off, int len) {
		return inflater.inflate(b, off, len);
	}

	/** Fails when the stream has not come to its end. */
	public void close() {
		if (!inflater.finished())
			inflater.reportEndedEarly();
	}
}
