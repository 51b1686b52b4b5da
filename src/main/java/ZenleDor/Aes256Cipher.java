/*
 * Encrypts and decrypts strings with a 32-byte key and a 16-byte IV, both cut by fromSecret from
 * one 48-byte value derived from a secret. Each call sets the mode, key and IV on the one shared
 * engine before feeding it data, so encrypt and decrypt may alternate on the same instance. Text
 * is handled as UTF-8 and ciphertext is passed as Base64.
 */
package ZenleDor;

import javax.crypto.Cipher;

class Aes256Cipher extends BaseCipher {

	
	/**
	 * Fields
	 */
	
	private final byte[] key;
	private final byte[] iv;
	private final CipherEngine engine;
	
	
	
	/**
	 * Constructors
	 */
	
	
	private Aes256Cipher(byte[] key, byte[] iv) throws Exception {
		super();
		this.engine = new CipherEngine();
		this.engine.setMode(Cipher.ENCRYPT_MODE);
		this.engine.setPadding(3);
		this.key = key;
		this.iv = iv;
	}
	
	
	
	/**
	 * Public Methods
	 */
	
	
	@Override
	public String getName() {
		return "AES256";
	}
	
	

	public static Aes256Cipher fromSecret(String secret) throws Exception {
		// Bytes 0 to 31 become the key and bytes 32 to 47 the IV, so the derived length must be 32
		// + 16 = 48.
		byte[] buf = BaseCipher.deriveKey(secret, 48);
		byte[] key = new byte[32];
		byte[] iv = new byte[16];
		System.arraycopy(buf, 0, key, 0, key.length);
		System.arraycopy(buf, key.length, iv, 0, iv.length);
		return new Aes256Cipher(key, iv);
	}
	
	

	@Override
	public String encrypt(String unencrypted) throws Exception {
		byte[] bytes = StringUtils.getBytes(unencrypted, "utf-8");
		this.engine.setMode(Cipher.ENCRYPT_MODE);
		this.engine.setKey(this.key);
		this.engine.setIv(this.iv);
		this.engine.update(bytes);
		this.engine.finish();
		return StringUtils.toBase64(this.engine.result());
	}

	
	
	@Override
	public String decrypt(String encrypted) throws Exception {
		// Undoes encrypt in reverse order: Base64 decode, decrypt with the same key and IV, then
		// read the bytes as UTF-8.
		byte[] bytes = StringUtils.fromBase64(encrypted);
		this.engine.setMode(Cipher.DECRYPT_MODE);
		this.engine.setKey(this.key);
		this.engine.setIv(this.iv);
		this.engine.update(bytes);
		this.engine.finish();
        return StringUtils.fromBytes(this.engine.result(), "utf-8");
	}

	
	
	@Override
	public void reset() {
	}
	
	
	
	
	
}
