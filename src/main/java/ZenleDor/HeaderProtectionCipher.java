package ZenleDor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;

/**
 * The header protection cipher (RFC 9001 5.4) that CipherBuilder set up, applied to whole inputs.
 */
class HeaderProtectionCipher {
	protected Cipher cipher;

	HeaderProtectionCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	public byte[] process(byte[] input, int off, int len) throws GeneralSecurityException {
		return cipher.doFinal(input, off, len);
	}
}
