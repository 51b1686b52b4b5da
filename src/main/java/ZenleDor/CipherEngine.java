package ZenleDor;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A cipher over javax.crypto; setMode is the direction as Cipher numbers it (1 encrypt, 2 decrypt). With a
 * raw key and IV, update, finish and result run AES-CBC (padding 3 is PKCS#7); with a CryptoKey, process
 * runs the named transformation and verify checks a signature.
 */
class CipherEngine {
	private int mode = Cipher.ENCRYPT_MODE;
	private int padding;
	private byte[] key;
	private byte[] iv;
	private CryptoKey cryptoKey;
	private Cipher cipher;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public void setMode(int mode) {
		this.mode = mode;
		cipher = null;
	}

	public void setPadding(int padding) {
		this.padding = padding;
		cipher = null;
	}

	public void setKey(byte[] key) {
		this.key = key;
		cipher = null;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
		cipher = null;
	}

	/** The first call after a setting or finish starts a new result. */
	public void update(byte[] data) throws GeneralSecurityException {
		byte[] out = started().update(data);
		if (out != null)
			output.writeBytes(out);
	}

	public void finish() throws GeneralSecurityException {
		output.writeBytes(started().doFinal());
		cipher = null;
	}

	public byte[] result() {
		return output.toByteArray();
	}

	private Cipher started() throws GeneralSecurityException {
		if (cipher == null) {
			cipher = Cipher.getInstance(padding == 3 ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			output.reset();
		}
		return cipher;
	}

	public void init(CryptoKey key) {
		cryptoKey = key;
	}

	public void reset() {
		cipher = null;
		output.reset();
	}

	public byte[] process(byte[] message, String algorithm) {
		try {
			Cipher c = Cipher.getInstance(algorithm);
			c.init(mode, cryptoKey.key);
			return c.doFinal(message);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(StringUtils.describe(e));
		}
	}

	public boolean verify(byte[] signature, String algorithm, byte[] message) {
		try {
			Signature s = Signature.getInstance(algorithm);
			s.initVerify((PublicKey) cryptoKey.key);
			s.update(message);
			return s.verify(signature);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(StringUtils.describe(e));
		}
	}
}
