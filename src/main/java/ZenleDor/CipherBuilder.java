/*
 * Builds the cipher that protects headers, from settings made through the setters before build.
 * build checks the key length first, then returns ChaCha20 for "chacha20", or a one-block AES
 * encryptor for AES with mode 2.
 */
package ZenleDor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sets up an AES cipher (mode 2 = ECB, encrypting) or a ChaCha20 one, which its init keys.
 */
class CipherBuilder {
	private final String algorithm;
	private int mode;
	private int keySize;
	private byte[] key;

	CipherBuilder(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setKeySize(int bits) {
		keySize = bits;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public HeaderProtectionCipher build() throws GeneralSecurityException {
		// A 16-byte key passes only with setKeySize(128). A null key always fails, whatever the
		// size.
		if (key == null || key.length * 8 != keySize)
			throw new CryptoException("The key is not " + keySize + " bits long");
		if (algorithm.equalsIgnoreCase("chacha20"))
			return new ChaCha20Cipher();
		if (!algorithm.equalsIgnoreCase("AES") || mode != 2)
			throw new CryptoException("Unsupported cipher: " + algorithm + " mode " + mode);
		// With NoPadding, the input must come in whole 16-byte blocks.
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new HeaderProtectionCipher(c);
	}
}
