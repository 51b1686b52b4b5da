package ZenleDor;

/**
 * A growing byte array. The ranges appended are given by start and end index.
 */
class CopyingByteBuffer extends ByteAccumulator {
	/** A copy of exactly the bytes held, which later appends do not change. */
	@Override
	public byte[] getBuffer() {
		return toByteArray();
	}
}
