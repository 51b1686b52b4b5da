package ZenleDor;

import java.util.Arrays;

/**
 * A canonical Huffman code (RFC 1951 3.2.2), decoded one bit at a time, most significant first.
 */
public class HuffmanTree {
	private final int[] counts = new int[16];
	private final int[] symbols;

	/** lengths[i] is the code length of symbol i, 0 when unused. */
	public HuffmanTree(byte[] lengths) {
		int[] offsets = new int[16];
		for (byte length : lengths)
			counts[length]++;
		counts[0] = 0;
		for (int i = 1; i < 15; i++)
			offsets[i + 1] = offsets[i] + counts[i];
		symbols = new int[lengths.length];
		for (int i = 0; i < lengths.length; i++)
			if (lengths[i] != 0)
				symbols[offsets[lengths[i]]++] = i;
	}

	/** The fixed literal/length code: 288 symbols. */
	public static HuffmanTree createLiteralTree() {
		byte[] lengths = new byte[288];
		for (int i = 0; i < 288; i++)
			lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
		return new HuffmanTree(lengths);
	}

	/** The fixed distance code: 32 symbols of 5 bits, so Deflate64's codes 30 and 31 decode. */
	public static HuffmanTree createDistanceTree() {
		byte[] lengths = new byte[32];
		Arrays.fill(lengths, (byte) 5);
		return new HuffmanTree(lengths);
	}

	/** The next symbol, or -1 (taking nothing) when the input ends inside its code. */
	public int getSymbol(BitInput input) {
		int code = 0;
		int first = 0;
		int index = 0;
		for (int length = 1; length < 16; length++) {
			int bits = input.peekBits(length);
			if (bits < 0)
				return -1;
			code |= (bits >>> (length - 1)) & 1;
			if (code - first < counts[length]) {
				input.dropBits(length);
				return symbols[index + code - first];
			}
			index += counts[length];
			first = (first + counts[length]) << 1;
			code <<= 1;
		}
		throw new ProtocolException(101, "Invalid Huffman code.");
	}
}
