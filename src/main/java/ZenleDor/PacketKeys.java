package ZenleDor;

/**
 * The protectors of one packet number space: one for sending, one for receiving.
 */
class PacketKeys {
	protected QuicPacketProtector writeKey;
	protected QuicPacketProtector readKey;

	public QuicPacketProtector getWriteKey() {
		return writeKey;
	}

	public QuicPacketProtector getReadKey() {
		return readKey;
	}
}
