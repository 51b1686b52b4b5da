/*
 * Parses the header of a dynamic Huffman block in stages that survive running out of input: decode
 * returns false when bits are missing, and a later call resumes from the stage and position
 * recorded in literalCount, codeLengthTree, index and symbol. Once decode returns true,
 * buildLiteralTree and buildDistanceTree split the collected lengths into the two trees.
 */
package ZenleDor;

import java.util.Arrays;

/**
 * Reads the header of a dynamic Huffman block (RFC 1951 3.2.7); decode resumes where the input
 * ran out.
 */
public class DynamicDecoder {
	private static final int[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
	private int literalCount = -1;
	private int distanceCount;
	private int codeLengthCount;
	private int index;
	private int symbol = -1;
	private final byte[] codeLengths = new byte[19];
	private byte[] lengths;
	private HuffmanTree codeLengthTree;

	/** True once the whole header is read. */
	public boolean decode(BitInput input) {
		if (literalCount < 0) {
			// The 14 bits hold 5 bits of literal count minus 257, 5 of distance count minus 1 and
			// 4 of code-length count minus 4; header 0 gives 257, 1 and 4.
			int header = input.getBits(14);
			if (header < 0)
				return false;
			literalCount = (header & 31) + 257;
			distanceCount = ((header >> 5) & 31) + 1;
			codeLengthCount = (header >> 10) + 4;
			lengths = new byte[literalCount + distanceCount];
		}
		if (codeLengthTree == null) {
			for (; index < codeLengthCount; index++) {
				int length = input.getBits(3);
				if (length < 0)
					return false;
				codeLengths[ORDER[index]] = (byte) length;
			}
			codeLengthTree = new HuffmanTree(codeLengths);
			index = 0;
		}
		while (index < lengths.length) {
			// symbol stays set when the repeat bits below run out, so a resumed call reads the
			// count without decoding the symbol again.
			if (symbol < 0 && (symbol = codeLengthTree.getSymbol(input)) < 0)
				return false;
			if (symbol < 16) {
				lengths[index++] = (byte) symbol;
			} else {
				int extra = symbol == 16 ? 2 : symbol == 17 ? 3 : 7;
				int count = input.getBits(extra);
				if (count < 0)
					return false;
				count += symbol == 18 ? 11 : 3;
				// Symbol 16 repeats the previous length, so it cannot come first; symbol 18 with
				// extra bits 127 fills 138 zeros.
				if (index + count > lengths.length || symbol == 16 && index == 0)
					throw new ProtocolException(101, "Invalid code lengths.");
				byte value = symbol == 16 ? lengths[index - 1] : 0;
				Arrays.fill(lengths, index, index + count, value);
				index += count;
			}
			symbol = -1;
		}
		return true;
	}

	public HuffmanTree buildLiteralTree() {
		return new HuffmanTree(Arrays.copyOf(lengths, literalCount));
	}

	public HuffmanTree buildDistanceTree() {
		return new HuffmanTree(Arrays.copyOfRange(lengths, literalCount, lengths.length));
	}
}
