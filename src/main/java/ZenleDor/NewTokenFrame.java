/*
 * Holds the token of a NEW_TOKEN frame. encodeBody writes type 7, a varint length and the bytes,
 * and decodeBody reads the length and bytes back.
 */
package ZenleDor;

/**
 * NEW_TOKEN frame (type 0x07): a token for a later connection.
 */
class NewTokenFrame extends TlvElement {
	public byte[] token = Constants.EMPTY_BYTES;

	public NewTokenFrame() {
		tag = 7;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		// A length above Integer.MAX_VALUE is clamped to it before the int cast.
		token = buffer.readBytes((int) Math.min(buffer.readVarLong(), Integer.MAX_VALUE));
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
		buffer.writeVarLong(token.length);
		buffer.writeBytes(token);
	}

	@Override
	public String toString() {
		return "NEW_TOKEN: (Token: " + ByteUtils.toHex(token) + ")";
	}
}
