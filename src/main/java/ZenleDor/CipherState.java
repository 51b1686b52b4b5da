/*
 * Runs one AES pass over the whole input: set the key, IV and input, call encrypt or decrypt, then
 * read getOutput. Each run builds a new Cipher from the current settings, so the settings may
 * change between runs.
 */
package ZenleDor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over a whole input: mode 1 CBC, 2 CFB (a stream mode, output as long as input); padding 3 is PKCS#7
 * in CBC.
 */
class CipherState {
	/**
	 * Any mode other than 2 selects CBC.
	 */
	private int mode = 1;
	private int padding;
	private byte[] key;
	private byte[] iv;
	private byte[] input;
	private byte[] output;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public void setInput(byte[] input) {
		this.input = input;
	}

	public byte[] getOutput() {
		return output;
	}

	public void encrypt() throws GeneralSecurityException {
		run(Cipher.ENCRYPT_MODE);
	}

	public void decrypt() throws GeneralSecurityException {
		run(Cipher.DECRYPT_MODE);
	}

	private void run(int direction) throws GeneralSecurityException {
		// Padding counts only in CBC. Without padding 3, CBC input must be a multiple of 16 bytes,
		// so a 20-byte input fails in doFinal.
		Cipher cipher = Cipher.getInstance(mode == 2 ? "AES/CFB/NoPadding" : padding == 3 ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
		cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		output = cipher.doFinal(input);
	}
}
