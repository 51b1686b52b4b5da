package ZenleDor;

/**
 * 1-RTT keys from the two traffic secrets of a connection, with key updates (RFC 9001 6): the
 * previous read keys stay a few seconds for packets sent before the update.
 */
class CryptoState extends PacketKeys {
	private final TlsCipherSuite suite;
	private final byte[] writeSecret;
	private final byte[] readSecret;
	private QuicPacketProtector previousKeys;
	private long previousKeysExpiry;
	private int keyPhase;
	private long keyUpdatePacketNumber;

	public CryptoState(TlsCipherSuite suite, byte[] writeSecret, byte[] readSecret) {
		this.suite = suite;
		this.writeSecret = writeSecret;
		this.readSecret = readSecret;
	}

	/** Derives the keys the first time only. */
	public void deriveKeys() throws Exception {
		if (writeKey == null) {
			writeKey = QuicPacketProtector.fromSecret(writeSecret, suite);
			readKey = QuicPacketProtector.fromSecret(readSecret, suite);
		}
	}

	public QuicPacketProtector getWriteKeys() {
		return writeKey;
	}

	public QuicPacketProtector getReadKeys() {
		return readKey;
	}

	public QuicPacketProtector getPreviousKeys() {
		return previousKeys;
	}

	public boolean hasPreviousKeys() {
		return previousKeys != null;
	}

	public long getPreviousKeysExpiry() {
		return previousKeysExpiry;
	}

	public void dropPreviousKeys() {
		previousKeys = null;
	}

	public int getKeyPhase() {
		return keyPhase;
	}

	public long getKeyUpdatePacketNumber() {
		return keyUpdatePacketNumber;
	}

	/** Moves both directions to the next keys; the read keys so far become the previous ones. */
	public void rotateKeys() throws Exception {
		deriveKeys();
		previousKeys = readKey;
		previousKeysExpiry = System.currentTimeMillis() + 3000;
		readKey = QuicPacketProtector.updateKeys(readKey);
		readKey.largestPacketNumber = previousKeys.largestPacketNumber;
		writeKey = QuicPacketProtector.updateKeys(writeKey);
	}

	/** The phase the keys are in from packet number packetNumber on. */
	public void setKeyPhase(long packetNumber, int phase) {
		keyUpdatePacketNumber = packetNumber;
		keyPhase = phase;
	}
}
