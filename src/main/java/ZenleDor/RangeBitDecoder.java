package ZenleDor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The LZMA range decoder: bits coded with adaptive 11-bit probabilities.
 */
public class RangeBitDecoder {
	private final InputStream in;
	private int range = -1;
	private int code;

	/** Reads the 5 bytes that start a range-coded stream. */
	public RangeBitDecoder(InputStream in) throws IOException {
		this.in = in;
		for (int i = 0; i < 5; i++)
			code = (code << 8) | next();
	}

	/** Sets every probability to one half. */
	public static void initModels(short[] probs) {
		Arrays.fill(probs, (short) 1024);
	}

	public int decodeBit(short[] probs, int index) throws IOException {
		int prob = probs[index];
		int bound = (range >>> 11) * prob;
		int bit;
		if (Integer.compareUnsigned(code, bound) < 0) {
			range = bound;
			probs[index] = (short) (prob + ((2048 - prob) >>> 5));
			bit = 0;
		} else {
			range -= bound;
			code -= bound;
			probs[index] = (short) (prob - (prob >>> 5));
			bit = 1;
		}
		if ((range & 0xff000000) == 0) {
			range <<= 8;
			code = (code << 8) | next();
		}
		return bit;
	}

	private int next() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}
}
