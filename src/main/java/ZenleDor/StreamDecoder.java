package ZenleDor;

import java.util.ArrayDeque;

/**
 * Reads a CMS CompressedData (RFC 3274) in BER as it arrives, definite or indefinite lengths, and
 * writes the octets of its eContent, primitive or in pieces, to the sink.
 */
class StreamDecoder {
	public boolean finished = false;
	private final DataSink sink;
	// stream positions where the open constructed elements end, -1 for an indefinite length
	private final ArrayDeque<Long> ends = new ArrayDeque<>();
	private long position = 0;
	private long contentEnd = 0;
	private boolean writing = false;

	StreamDecoder(DataSink sink) {
		this.sink = sink;
	}

	/** Reads b from off on; returns the count of bytes consumed (a partial header is left). */
	public int decode(byte[] b, int off) {
		int i = off;
		while (!finished) {
			if (position < contentEnd) {
				int n = (int) Math.min(contentEnd - position, b.length - i);
				if (n == 0)
					break;
				if (writing)
					sink.write(b, i, n);
				i += n;
				position += n;
				continue;
			}
			while (!ends.isEmpty() && ends.peek() == position)
				ends.pop();
			if (position > 0 && ends.isEmpty()) {
				finished = true;
				break;
			}
			if (b.length - i < 2)
				break;
			int tag = b[i] & 0xff;
			int length = b[i + 1] & 0xff;
			int header = 2;
			if (length > 0x80) {
				header += length & 0x7f;
				if (b.length - i < header)
					break;
				length = 0;
				for (int k = i + 2; k < i + header; k++)
					length = length << 8 | b[k] & 0xff;
			} else if (length == 0x80 && (tag & 0x20) == 0) {
				throw new ProtocolException(101, "Indefinite length of a primitive element.");
			}
			i += header;
			position += header;
			if ((tag & 0x20) != 0) {
				ends.push(length == 0x80 && header == 2 ? -1 : position + length);
			} else if (tag == 0 && length == 0) {
				ends.pop();
			} else {
				contentEnd = position + length;
				writing = tag == 4;
			}
		}
		return i - off;
	}
}
