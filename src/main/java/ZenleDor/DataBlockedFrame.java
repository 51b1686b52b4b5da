package ZenleDor;

/**
 * DATA_BLOCKED frame (type 0x14): the connection limit the sender is blocked at.
 */
class DataBlockedFrame extends TlvElement {
	public long maxData;

	public DataBlockedFrame() {
		tag = 20;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		maxData = buffer.readVarLong();
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
		buffer.writeVarLong(maxData);
	}

	@Override
	public String toString() {
		return "DATA_BLOCKED: (MaxData: " + maxData + ")";
	}
}
