/*
 * A frame with tag 17 that carries a stream id and a stream data limit, both as variable-length
 * longs. decodeBody reads the two values in that order, and encodeBody writes the tag as a
 * variable-length int and then the same two values.
 */
package ZenleDor;

class MaxStreamDataFrame extends TlvElement {

	
	
	/**
	 * Fields
	 */
	
	public long streamId;
	public long maxStreamData;
	
	
	
	
	/**
	 * Constructors
	 */	
	
	public MaxStreamDataFrame() {
		this.tag = 17;
	}
	
	
	public MaxStreamDataFrame(long streamId, long maxStreamData) {
		this.tag = 17;
		this.streamId = streamId;
		this.maxStreamData = maxStreamData;
	}
	
	
	
	
	/**
	 * Public Methods
	 */	

	@Override
	public void decodeBody(PacketBuffer buffer) {
		// Stream id first, then the limit, the order encodeBody writes them in.
		this.streamId = buffer.readVarLong();
		this.maxStreamData = buffer.readVarLong();
	}

	
	
	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeVarInt(17);
		buffer.writeVarLong(this.streamId);
		buffer.writeVarLong(this.maxStreamData);
	}

	
	@Override
	public String toString() {
		return "MAX_STREAM_DATA: (StreamID: " + this.streamId + ", MaxStreamData: " + this.maxStreamData + ")";
	}	
	
	
	
	
}
