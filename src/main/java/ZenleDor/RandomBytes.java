/*
 * Fills a byte array of the set length from one shared SecureRandom. Call setLength before
 * generate; until then getBytes gives an empty array.
 */
package ZenleDor;

import java.security.SecureRandom;

class RandomBytes {
	private static final SecureRandom RANDOM = new SecureRandom();
	private int length;
	private byte[] bytes = new byte[0];

	public void setLength(int length) {
		this.length = length;
	}

	public void generate() {
		bytes = new byte[length];
		RANDOM.nextBytes(bytes);
	}

	public byte[] getBytes() {
		return bytes;
	}
}
