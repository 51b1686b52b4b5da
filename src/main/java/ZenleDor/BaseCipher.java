/*
 * Declares encrypt, decrypt and reset for a named cipher, plus a key derivation that stretches a
 * secret to any length through chained SHA-256 hashes.
 */
package ZenleDor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

abstract class BaseCipher {
	public abstract String getName();

	public abstract String encrypt(String text) throws Exception;

	public abstract String decrypt(String text) throws Exception;

	public abstract void reset();

	/** len bytes of key material from secret: openssl's EVP_BytesToKey with SHA-256, no salt, one round. */
	static byte[] deriveKey(String secret, int len) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] out = new byte[len];
		byte[] block = new byte[0];
		for (int n = 0; n < len; n += block.length) {
			sha.update(block);
			// Each block is SHA-256 of the previous block followed by the secret; for len 48 the
			// first block fills 32 bytes and the second supplies only its first 16.
			block = sha.digest(secret.getBytes(StandardCharsets.UTF_8));
			System.arraycopy(block, 0, out, n, Math.min(block.length, len - n));
		}
		return out;
	}
}
