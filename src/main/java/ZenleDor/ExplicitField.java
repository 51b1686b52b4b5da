/*
 * Wraps another FrameCodec in an explicit context tag. Decoding and writing go through the inner
 * codec when one is set and fall back to plain FrameCodec behaviour when it is null.
 */
package ZenleDor;

/**
 * An EXPLICIT context tag around one inner element, whose codec decodeWith is given.
 */
class ExplicitField extends FrameCodec {
	public FrameCodec inner;

	public ExplicitField(int tag) {
		tagNumber = tag;
	}

	public int decodeWith(byte[] data, int offset, FrameCodec inner) {
		this.inner = inner;
		return decode(data, offset);
	}

	@Override
	protected int decodeField(byte[] data, int offset) {
		// The inner codec decodes at offset, and completeDecode finishes this element from the
		// offset it returns.
		return inner == null ? super.decodeField(data, offset) : completeDecode(data, inner.decode(data, offset));
	}

	@Override
	public void writeTo(BufferWriter writer) throws ProtocolException {
		if (inner == null) {
			super.writeTo(writer);
			return;
		}
		BufferWriter element = new BufferWriter();
		inner.encode(element);
		element.wrap(tag());
		writer.write(element.toByteArray());
	}
}
