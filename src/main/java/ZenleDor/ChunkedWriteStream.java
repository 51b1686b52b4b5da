/*
 * Adapts OutputStream writes to a ChunkedWriter. Each write, single bytes included, becomes one
 * non-final chunk. Close sends the final empty chunk, wraps its failure in ProtocolException and,
 * with autoFlush set, flushes the writer even after that failure.
 */
package ZenleDor;

import java.io.IOException;
import java.io.OutputStream;

class ChunkedWriteStream extends OutputStream {
	public ChunkedWriteStream(ChunkedWriter aChunkedWriteObj, boolean autoFlush) {
		target = aChunkedWriteObj;
		this.autoFlush = autoFlush;
	}
	public void write(int value) throws IOException {
		byte[] b = new byte[1];
		b [0] = (byte) value;
		write(b,0,1);
	}
	public void write(byte[] b, int off, int len) throws IOException {
		target.writeChunk(b,off,len,false);
	}
	public void close() throws IOException {
		try {
			// an empty chunk flagged as last ends the stream
			target.writeChunk(Constants.EMPTY_BYTES, 0, 0, true);
		} catch (Exception e) {
			throw new ProtocolException(e);
		} finally {
			if (autoFlush)
				target.flush();
		}
	}
	private ChunkedWriter target;
	private boolean autoFlush = false;
}
