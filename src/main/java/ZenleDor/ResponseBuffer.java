package ZenleDor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the bytes of a response body as they arrive (UTF-8 text). readText gives the text that
 * arrived since the last readText; getText the whole body.
 */
public class ResponseBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final StringBuilder unread = new StringBuilder();
	private final TextDecoder decoder = new TextDecoder("UTF-8", (chars, off, len) -> unread.append(chars, off, len));

	public void append(byte[] chunk) {
		bytes.write(chunk, 0, chunk.length);
		decoder.decode(chunk, 0, chunk.length);
	}

	/** The text received since the last call (a character still incomplete waits for its rest). */
	public String readText() {
		String s = unread.toString();
		unread.setLength(0);
		return s;
	}

	public String getText() {
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Starts over empty. */
	public void reset() {
		bytes.reset();
		unread.setLength(0);
	}

	public String getContent() { return getText(); }
}
