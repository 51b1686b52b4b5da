/*
 * Holds the fields of a NEW_CONNECTION_ID frame and moves them to and from a PacketBuffer.
 * decodeBody reads the fields without the type, while encodeBody writes the type (tag 24, 0x18)
 * and then the same fields in the same order.
 */
package ZenleDor;

/**
 * NEW_CONNECTION_ID frame (type 0x18): sequence number, Retire Prior To, a connection ID of
 * 1 to 20 bytes and a 16-byte stateless reset token.
 */
class NewConnectionIdFrame extends TlvElement {
	public long sequenceNumber;
	public long retirePriorTo;
	public byte[] connectionId = Constants.EMPTY_BYTES;
	public byte[] resetToken = new byte[16];

	public NewConnectionIdFrame() {
		tag = 24;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		sequenceNumber = buffer.readVarLong();
		retirePriorTo = buffer.readVarLong();
		// The length byte is read unsigned through & 0xff, so a byte of 200 gives 200 rather than
		// -56. A length outside 1..20 throws before any ID or token bytes are consumed.
		int len = buffer.readByte() & 0xff;
		if (len < 1 || len > 20)
			throw new ProtocolException("Bad connection ID length: " + len);
		connectionId = buffer.readBytes(len);
		resetToken = buffer.readBytes(16);
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
		buffer.writeVarLong(sequenceNumber);
		buffer.writeVarLong(retirePriorTo);
		buffer.writeByte(connectionId.length);
		buffer.writeBytes(connectionId);
		buffer.writeBytes(resetToken);
	}

	@Override
	public String toString() {
		return "NEW_CONNECTION_ID: (Seq: " + sequenceNumber + ", RetirePriorTo: " + retirePriorTo + ", ConnId: " + ByteUtils.toHex(connectionId) + ", ResetToken: " + ByteUtils.toHex(resetToken) + ")";
	}
}
