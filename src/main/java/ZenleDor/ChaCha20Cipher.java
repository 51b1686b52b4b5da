package ZenleDor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The raw ChaCha20 stream cipher (RFC 8439), keyed anew by each init.
 */
class ChaCha20Cipher extends HeaderProtectionCipher {
	ChaCha20Cipher() {
		super(null);
	}

	/** A new Cipher each time: the JDK refuses to init one again with the same key and nonce. */
	public void init(byte[] key, byte[] nonce, long counter) throws GeneralSecurityException {
		cipher = Cipher.getInstance("ChaCha20");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, (int) counter));
	}
}
