package ZenleDor;

/**
 * MAX_STREAMS frame: type 0x12 for bidirectional streams, 0x13 for unidirectional ones.
 */
class MaxStreamsFrame extends TlvElement {
	public long maxStreams;

	public MaxStreamsFrame() {
		tag = 18;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		maxStreams = buffer.readVarLong();
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
		buffer.writeVarLong(maxStreams);
	}

	@Override
	public String toString() {
		return "MAX_STREAMS: (MaxStreams: " + maxStreams + ", Bidirectional: " + (tag == 18) + ")";
	}
}
