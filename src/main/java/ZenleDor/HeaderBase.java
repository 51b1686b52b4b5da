package ZenleDor;

import java.util.Vector;

/**
 * The base of QUIC packets (RFC 9000 17, RFC 9001 5): packet number, frames and their
 * protection. Packets are sent with a 4-byte packet number; a received one is expanded from
 * the largest number the keys have opened.
 */
class HeaderBase {
	/** The first byte of a long-header packet. */
	protected int type;
	/** The first byte of a short-header packet. */
	protected int header;
	protected long packetNumber;
	/** Bytes the last encode or decode took. */
	protected int length;
	protected Vector frames = new Vector();

	public int getType() {
		return type;
	}

	/** Bytes of the Length field of a long header. */
	public int getHeaderLength() {
		return 4;
	}

	public void encode(PacketBuffer buffer, CryptoState keys) {
		writeBody(buffer, keys);
	}

	public void decode(PacketBuffer buffer, CryptoState keys) {
		readBody(buffer, keys);
	}

	/** A short-header packet without a connection ID. */
	public void writeBody(PacketBuffer buffer, PacketKeys keys) {
		int start = buffer.position();
		buffer.writeByte(header);
		writeFrames(buffer, start, keys.getWriteKey());
		length = buffer.position() - start;
	}

	public void readBody(PacketBuffer buffer, PacketKeys keys) {
		int start = buffer.position();
		header = buffer.readByte() & 0xff;
		int fromPacketNumber = buffer.remaining();
		unprotectHeader(buffer, start, keys.getReadKey());
		readFrames(buffer, start, fromPacketNumber, keys.getReadKey());
		length = buffer.position() - start;
	}

	/** Long header: Length, packet number and sealed frames after the header from start. */
	public void encryptPayload(PacketBuffer buffer, int start, QuicPacketProtector keys) {
		type = protect(buffer, start, keys, true);
	}

	public void decryptPayload(PacketBuffer buffer, int start, QuicPacketProtector keys) {
		long payloadLength = buffer.readVarLong();
		int pnOffset = buffer.position();
		type = unprotect(buffer, start, keys);
		open(buffer, start, (int) Math.min(payloadLength, Integer.MAX_VALUE) - (buffer.position() - pnOffset), keys);
	}

	/** Short header: packet number and sealed frames after the header from start. */
	public void writeFrames(PacketBuffer buffer, int start, QuicPacketProtector keys) {
		header = protect(buffer, start, keys, false);
	}

	/** Removes the header protection; the packet number is read and the cursor is after it. */
	public void unprotectHeader(PacketBuffer buffer, int start, QuicPacketProtector keys) {
		header = unprotect(buffer, start, keys);
	}

	/** Opens the frames after unprotectHeader; fromPacketNumber counts the bytes from the packet number to the end. */
	public void readFrames(PacketBuffer buffer, int start, int fromPacketNumber, QuicPacketProtector keys) {
		open(buffer, start, fromPacketNumber - (header & 3) - 1, keys);
	}

	/** Writes the packet number and the sealed frames at the cursor and protects the header; gives the first byte. */
	private int protect(PacketBuffer buffer, int start, QuicPacketProtector keys, boolean longHeader) {
		PacketBuffer plain = new PacketBuffer();
		for (Object frame : frames)
			((TlvElement) frame).encodeBody(plain);
		byte[] body = plain.getBytes(0, plain.length());
		if (longHeader)
			buffer.writeVarLong(4 + body.length + 16, getHeaderLength());
		int first = buffer.getByte(start) & 0xfc | 3;
		buffer.setByte(start, first);
		int pnOffset = buffer.position();
		buffer.writeUInt32(packetNumber);
		try {
			buffer.writeBytes(keys.encrypt(body, nonce(keys, packetNumber), buffer.getBytes(start, pnOffset + 4 - start), keys.key));
			byte[] mask = keys.headerMask(buffer.getBytes(pnOffset + 4, 16));
			buffer.setByte(start, first ^ mask[0] & (longHeader ? 0x0f : 0x1f));
			for (int i = 0; i < 4; i++)
				buffer.setByte(pnOffset + i, buffer.getByte(pnOffset + i) ^ mask[1 + i]);
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
		return first;
	}

	/** Removes the header protection, reads the packet number and gives the first byte. */
	private int unprotect(PacketBuffer buffer, int start, QuicPacketProtector keys) {
		int pnOffset = buffer.position();
		byte[] mask;
		try {
			mask = keys.headerMask(buffer.getBytes(pnOffset + 4, 16));
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
		int first = buffer.getByte(start) & 0xff;
		first ^= mask[0] & ((first & 0x80) != 0 ? 0x0f : 0x1f);
		buffer.setByte(start, first);
		int pnLength = (first & 3) + 1;
		long truncated = 0;
		for (int i = 0; i < pnLength; i++) {
			int b = (buffer.readByte() ^ mask[1 + i]) & 0xff;
			buffer.setByte(pnOffset + i, b);
			truncated = truncated << 8 | b;
		}
		packetNumber = decodePacketNumber(keys.largestPacketNumber, truncated, pnLength * 8);
		return first;
	}

	/** Decrypts cipherLength bytes at the cursor; the header before them is the associated data. */
	private void open(PacketBuffer buffer, int start, int cipherLength, QuicPacketProtector keys) {
		byte[] aad = buffer.getBytes(start, buffer.position() - start);
		try {
			frames = TlvElement.parseAll(keys.decrypt(buffer.readBytes(cipherLength), nonce(keys, packetNumber), aad));
		} catch (Exception e) {
			throw e instanceof ProtocolException ? (ProtocolException) e : new ProtocolException(e);
		}
		keys.largestPacketNumber = Math.max(keys.largestPacketNumber, packetNumber);
	}

	private static byte[] nonce(QuicPacketProtector keys, long packetNumber) {
		byte[] nonce = keys.iv.clone();
		for (int i = 0; i < 8; i++)
			nonce[nonce.length - 1 - i] ^= (byte) (packetNumber >>> 8 * i);
		return nonce;
	}

	/** RFC 9000 A.3: the packet number nearest the one after largest whose low bits are truncated. */
	static long decodePacketNumber(long largest, long truncated, int bits) {
		long expected = largest + 1;
		long window = 1L << bits;
		long candidate = expected & ~(window - 1) | truncated;
		if (candidate <= expected - window / 2 && candidate < (1L << 62) - window)
			return candidate + window;
		if (candidate > expected + window / 2 && candidate >= window)
			return candidate - window;
		return candidate;
	}

	protected void appendDetails(StringBuilder sb) {
		for (Object frame : frames)
			sb.append(", ").append(frame);
	}

	protected void appendFields(StringBuilder sb) {
		appendDetails(sb);
	}
}
