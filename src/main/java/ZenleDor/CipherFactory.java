package ZenleDor;

class CipherFactory {
	/** A builder for "AES" or "chacha20". */
	public static CipherBuilder create(String algorithm) {
		return new CipherBuilder(algorithm);
	}
}
