package ZenleDor;

/**
 * PATH_CHALLENGE frame (type 0x1a): 8 bytes the peer echoes in a PATH_RESPONSE.
 */
class PathChallengeFrame extends TlvElement {
	public byte[] data = new byte[8];

	public PathChallengeFrame() {
		tag = 26;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		data = buffer.readBytes(8);
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
		buffer.writeBytes(data);
	}

	@Override
	public String toString() {
		return "PATH_CHALLENGE: (Data: " + ByteUtils.toHex(data) + ")";
	}
}
