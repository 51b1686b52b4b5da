package ZenleDor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;

/**
 * A cipher that CipherBuilder set up, applied to whole inputs.
 */
class AeadCipher {
	protected Cipher cipher;

	AeadCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	public byte[] process(byte[] input, int off, int len) throws GeneralSecurityException {
		return cipher.doFinal(input, off, len);
	}
}
