package ZenleDor;

import java.util.Arrays;

/**
 * Decodes base64 given in pieces: bytes outside the alphabet are skipped and a partial quantum
 * waits for the next call.
 */
class Base64Decoder {
	private int quantum;
	private int count;

	public byte[] decode(byte[] b, int off, int len) {
		byte[] out = new byte[(count + len) / 4 * 3 + 2];
		int n = 0;
		for (int i = off; i < off + len; i++) {
			int c = b[i];
			int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26
					: c >= '0' && c <= '9' ? c - '0' + 52 : c == '+' ? 62 : c == '/' ? 63 : c == '=' ? -2 : -1;
			if (v == -2) {
				// padding ends the quantum: two characters give one byte, three give two
				if (count == 2)
					out[n++] = (byte) (quantum >> 4);
				if (count == 3) {
					out[n++] = (byte) (quantum >> 10);
					out[n++] = (byte) (quantum >> 2);
				}
				quantum = count = 0;
			} else if (v >= 0) {
				quantum = quantum << 6 | v;
				if (++count == 4) {
					out[n++] = (byte) (quantum >> 16);
					out[n++] = (byte) (quantum >> 8);
					out[n++] = (byte) quantum;
					quantum = count = 0;
				}
			}
		}
		return Arrays.copyOf(out, n);
	}
}
