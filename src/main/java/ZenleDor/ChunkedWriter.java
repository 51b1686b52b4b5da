package ZenleDor;

import java.io.IOException;

/**
 * Takes data in chunks; the last chunk is flagged.
 */
public interface ChunkedWriter {
	void writeChunk(byte[] b, int off, int len, boolean last) throws IOException;

	void flush() throws IOException;
}
