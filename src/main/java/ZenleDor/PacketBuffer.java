package ZenleDor;

import java.util.Arrays;

/**
 * A growable big-endian byte buffer with one cursor, position, that reads and writes both move.
 * Varints are the QUIC variable-length integers (RFC 9000 16).
 */
class PacketBuffer {
	protected byte[] data;
	protected int count;
	public int position;

	public PacketBuffer() {
		data = new byte[64];
	}

	public PacketBuffer(byte[] bytes) {
		data = bytes.clone();
		count = bytes.length;
	}

	public int length() {
		return count;
	}

	public int position() {
		return position;
	}

	public int remaining() {
		return count - position;
	}

	private void check(int off, int len) {
		if (off < 0 || len < 0 || off + len > count)
			throw new ProtocolException("Buffer underflow: " + len + " bytes at " + off + " of " + count);
	}

	/** Moves the cursor past n bytes that are there, and gives where they start. */
	private int take(int n) {
		check(position, n);
		position += n;
		return position - n;
	}

	/** Moves the cursor past n bytes, growing the buffer, and gives where they start. */
	private int reserve(int n) {
		if (position + n > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, position + n));
		position += n;
		count = Math.max(count, position);
		return position - n;
	}

	public void clear() {
		position = count = 0;
	}

	/** Moves the cursor to off, within the bytes there. */
	public void seek(int off) {
		check(off, 0);
		position = off;
	}

	public byte[] toBytes() {
		return Arrays.copyOf(data, count);
	}

	public byte[] toByteArray() {
		return toBytes();
	}

	public byte getByte(int off) {
		check(off, 1);
		return data[off];
	}

	public void setByte(int off, int b) {
		check(off, 1);
		data[off] = (byte) b;
	}

	public byte[] getBytes(int off, int len) {
		check(off, len);
		return Arrays.copyOfRange(data, off, off + len);
	}

	public byte readByte() {
		return data[take(1)];
	}

	public byte[] readBytes(int n) {
		int at = take(n);
		return Arrays.copyOfRange(data, at, at + n);
	}

	public byte[] readRemaining() {
		return readBytes(remaining());
	}

	public short readShort() {
		return (short) ByteUtils.toLong(data, take(2), 2, false);
	}

	public int readInt() {
		return (int) ByteUtils.toLong(data, take(4), 4, false);
	}

	public long readUInt32() {
		return ByteUtils.toLong(data, take(4), 4, false);
	}

	public long readLong() {
		return ByteUtils.toLong(data, take(8), 8, false);
	}

	public long readVarLong() {
		int n = 1 << ((getByte(position) & 0xff) >> 6);
		return ByteUtils.toLong(data, take(n), n, false) & (1L << 8 * n - 2) - 1;
	}

	public long readVarInt() {
		return readVarLong();
	}

	private void put(long v, int n) {
		int at = reserve(n);
		for (int i = n - 1; i >= 0; i--, v >>= 8)
			data[at + i] = (byte) v;
	}

	public void writeByte(int b) {
		put(b, 1);
	}

	/** Writes b at the end. */
	public void append(byte b) {
		position = count;
		put(b, 1);
	}

	public void writeShort(int v) {
		put(v, 2);
	}

	public void writeUInt32(long v) {
		put(v, 4);
	}

	public void writeLong(long v) {
		put(v, 8);
	}

	public void writeBytes(byte[] b) {
		writeBytes(b, 0, b.length);
	}

	public void writeBytes(byte[] b, int off, int len) {
		int at = reserve(len);
		System.arraycopy(b, off, data, at, len);
	}

	/** v as a varint of n (1, 2, 4 or 8) bytes. */
	void writeVarLong(long v, int n) {
		if (v < 0 || v >= 1L << 8 * n - 2)
			throw new ProtocolException("No " + n + "-byte varint holds " + v);
		put(v | (long) Integer.numberOfTrailingZeros(n) << 8 * n - 2, n);
	}

	public void writeVarLong(long v) {
		writeVarLong(v, v < 64 ? 1 : v < 16384 ? 2 : v < 1L << 30 ? 4 : 8);
	}

	public void writeVarInt(long v) {
		writeVarLong(v);
	}

	public void writeType(int type) {
		writeVarLong(type);
	}
}
