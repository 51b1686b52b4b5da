/*
 * Holds a connection's data limit as one variable-length integer; encodeBody writes the frame tag
 * first, and decodeBody reads only the value.
 */
package ZenleDor;

/**
 * MAX_DATA frame (type 0x10): the connection's data limit.
 */
class MaxDataFrame extends TlvElement {
	public long maxData;

	public MaxDataFrame() {
		tag = 16;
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
		return "MAX_DATA: (MaxData: " + maxData + ")";
	}
}
