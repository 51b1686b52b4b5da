package ZenleDor;

import java.nio.charset.StandardCharsets;

/**
 * Text collected for one upload, with its size in UTF-8 bytes.
 */
public class UploadBuffer {
	private final StringBuilder content = new StringBuilder();
	private int bytes;

	/** maxBytes is the most one upload may hold; the caller sends the buffer before it is passed. */
	public UploadBuffer(int maxBytes) {
	}

	public void append(String text) {
		content.append(text);
		bytes += text.getBytes(StandardCharsets.UTF_8).length;
	}

	/** The size of the content in UTF-8 bytes. */
	public int size() {
		return bytes;
	}

	public String getContent() {
		return content.toString();
	}

	public void clear() {
		content.setLength(0);
		bytes = 0;
	}
}
