/*
 * Encodes and decodes a frame holding one long connection id, written as the tag byte 25 followed
 * by the long.
 */
package ZenleDor;

class RetireConnectionIdFrame extends TlvElement {
	public long connId;

	public RetireConnectionIdFrame() {
		tag = 25;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		connId = buffer.readLong();
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeByte(25);
		buffer.writeLong(connId);
	}

	@Override
	public String toString() {
		return "RETIRE_CONN_ID: (PkNum: " + connId + ")";
	}
}
