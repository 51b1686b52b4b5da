package ZenleDor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes a byte stream that arrives in chunks and hands the text to a StreamListener. A
 * character split across two chunks is held back until its last byte arrives.
 */
public class TextDecoder {
	private final CharsetDecoder decoder;
	private final StreamListener sink;
	private byte[] carry = new byte[0];
	private final CharBuffer out = CharBuffer.allocate(8192);

	public TextDecoder(String charset, StreamListener sink) {
		try {
			decoder = Charset.forName(charset).newDecoder()
					.onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
		} catch (IllegalArgumentException e) {
			throw new MarketoException("TextDecoder", "Unsupported charset: " + charset, e);
		}
		this.sink = sink;
	}

	public void decode(byte[] bytes, int offset, int length) {
		ByteBuffer in;
		if (carry.length == 0) {
			in = ByteBuffer.wrap(bytes, offset, length);
		} else {
			in = ByteBuffer.allocate(carry.length + length);
			in.put(carry).put(bytes, offset, length).flip();
		}
		run(in, false);
		carry = new byte[in.remaining()];
		in.get(carry);
	}

	/** Ends the stream: decodes what was held back and starts over for the next one. */
	public void flush() {
		ByteBuffer in = ByteBuffer.wrap(carry);
		run(in, true);
		carry = new byte[0];
		decoder.reset();
	}

	private void run(ByteBuffer in, boolean end) {
		while (true) {
			CoderResult r = decoder.decode(in, out, end);
			if (r.isOverflow()) {
				deliver();
				continue;
			}
			if (end) {
				while (decoder.flush(out).isOverflow())
					deliver();
			}
			deliver();
			return;
		}
	}

	private void deliver() {
		if (out.position() == 0)
			return;
		try {
			sink.onChars(out.array(), 0, out.position());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new MarketoException("TextDecoder", StringUtils.describe(e), e);
		} finally {
			out.clear();
		}
	}
}
