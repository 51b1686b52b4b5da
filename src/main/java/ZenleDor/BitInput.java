package ZenleDor;

/**
 * Input of the inflater, read least significant bit first. A read of more bits than are present
 * returns -1 and takes nothing.
 */
public class BitInput {
	private byte[] input = Constants.EMPTY_BYTES;
	private int pos;
	private int end;
	private int bits;
	private int bitCount;

	/** Bytes not yet taken from the previous input stay in front of the new input. */
	public void setInput(byte[] b, int off, int len) {
		if (pos < end) {
			byte[] joined = new byte[end - pos + len];
			System.arraycopy(input, pos, joined, 0, end - pos);
			System.arraycopy(b, off, joined, end - pos, len);
			b = joined;
			off = 0;
			len = joined.length;
		}
		input = b;
		pos = off;
		end = off + len;
	}

	public boolean needsInput() {
		return pos >= end;
	}

	/** The next n bits (n at most 16), or -1 when fewer are present. */
	public int peekBits(int n) {
		while (bitCount < n) {
			if (pos >= end)
				return -1;
			bits |= (input[pos++] & 0xff) << bitCount;
			bitCount += 8;
		}
		return bits & ((1 << n) - 1);
	}

	public void dropBits(int n) {
		bits >>>= n;
		bitCount -= n;
	}

	public int getBits(int n) {
		int value = peekBits(n);
		if (value >= 0)
			dropBits(n);
		return value;
	}

	public void skipToByteBoundary() {
		dropBits(bitCount & 7);
	}

	/** Whole bytes left, those already held as bits included. */
	public int availableBytes() {
		return end - pos + (bitCount >> 3);
	}

	/** Copies up to len whole bytes from a byte boundary; returns the count copied. */
	public int copyBytes(byte[] b, int off, int len) {
		int count = 0;
		while (bitCount >= 8 && count < len) {
			b[off + count++] = (byte) bits;
			dropBits(8);
		}
		int n = Math.min(len - count, end - pos);
		System.arraycopy(input, pos, b, off + count, n);
		pos += n;
		return count + n;
	}
}
