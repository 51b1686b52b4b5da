/*
 * Holds a QUIC CRYPTO frame: decodeBody reads a varint offset and a varint length, then that many
 * bytes; encodeBody writes type tag 6 followed by the same three fields.
 */
package ZenleDor;

/**
 * CRYPTO frame (type 0x06): offset, length and the handshake data.
 */
class CryptoFrame extends TlvElement {
	public long offset;
	public byte[] data = Constants.EMPTY_BYTES;

	public CryptoFrame() {
		tag = 6;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		offset = buffer.readVarLong();
		// The length is clamped to Integer.MAX_VALUE before the cast, so the int cannot wrap to a
		// negative value.
		data = buffer.readBytes((int) Math.min(buffer.readVarLong(), Integer.MAX_VALUE));
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
		buffer.writeVarLong(offset);
		buffer.writeVarLong(data.length);
		buffer.writeBytes(data);
	}

	@Override
	public String toString() {
		return "CRYPTO: (Offset: " + offset + ", Length: " + data.length + ")";
	}
}
