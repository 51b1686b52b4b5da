package ZenleDor;

/**
 * PADDING frame (type 0x00): one zero byte.
 */
class PaddingFrame extends TlvElement {
	public PaddingFrame() {
		tag = 0;
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
	}

	@Override
	public String toString() {
		return "PADDING:";
	}
}
