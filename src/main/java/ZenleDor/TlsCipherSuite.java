package ZenleDor;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TLS 1.3 cipher suite: its AEAD (AES-GCM or ChaCha20-Poly1305) and hash (3 = SHA-256,
 * 4 = SHA-384).
 */
class TlsCipherSuite {
	private final String name;
	private final int id;
	private final int hashType;
	private final String cipher;
	private final int keyBits;
	private byte[] key;
	private byte[] aad;
	private byte[] nonce;

	public TlsCipherSuite(String name, int id, int exportable, int hashType, String cipher, int keyBits, int blockBits, int macBits, int version) {
		this.name = name;
		this.id = id;
		this.hashType = hashType;
		this.cipher = cipher;
		this.keyBits = keyBits;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public int getHashType() {
		return hashType;
	}

	/** In bytes. */
	public int getKeyLength() {
		return keyBits / 8;
	}

	public int getIvLength() {
		return 12;
	}

	/** An option of the TLS record layer that QUIC packets leave unused. */
	public void setOption(boolean on) {
	}

	/** The key; the nonce of each record comes with setParameters. */
	public void setKeys(byte[] key, byte[] iv) {
		this.key = key;
	}

	/** The associated data and nonce of the next record, and its key when not null. */
	public void setParameters(byte[] aad, byte[] nonce, byte[] key) {
		this.aad = aad;
		this.nonce = nonce;
		if (key != null)
			this.key = key;
	}

	public byte[] encrypt(byte[] plainText) throws GeneralSecurityException {
		return cipher(Cipher.ENCRYPT_MODE).doFinal(plainText);
	}

	public byte[] decrypt(byte[] cipherText) throws GeneralSecurityException {
		return cipher(Cipher.DECRYPT_MODE).doFinal(cipherText);
	}

	/** A new Cipher each call: the JDK refuses to reuse a key and nonce on one. */
	private Cipher cipher(int mode) throws GeneralSecurityException {
		boolean chacha = cipher.toUpperCase().startsWith("CHACHA20");
		Cipher c = Cipher.getInstance(chacha ? "ChaCha20-Poly1305" : "AES/GCM/NoPadding");
		AlgorithmParameterSpec spec = chacha ? new IvParameterSpec(nonce) : new GCMParameterSpec(128, nonce);
		c.init(mode, new SecretKeySpec(key, chacha ? "ChaCha20" : "AES"), spec);
		c.updateAAD(aad);
		return c;
	}

	/** TLS 1.3 HKDF-Expand-Label (RFC 8446 7.1) with the hash of hashType. */
	public static byte[] hkdfExpandLabel(int hashType, byte[] secret, byte[] label, byte[] context, int length, HashType format) {
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write(length >> 8);
		info.write(length);
		info.write(6 + label.length);
		info.writeBytes(ByteUtils.toBytes("tls13 "));
		info.writeBytes(label);
		info.write(context.length);
		info.writeBytes(context);
		try {
			Mac mac = Mac.getInstance(hashType == 4 ? "HmacSHA384" : "HmacSHA256");
			mac.init(new SecretKeySpec(secret, mac.getAlgorithm()));
			byte[] out = new byte[length];
			byte[] t = new byte[0];
			for (int done = 0, i = 1; done < length; done += t.length, i++) {
				mac.update(t);
				mac.update(info.toByteArray());
				mac.update((byte) i);
				t = mac.doFinal();
				System.arraycopy(t, 0, out, done, Math.min(t.length, length - done));
			}
			return out;
		} catch (GeneralSecurityException e) {
			throw new CryptoException(ProtocolException.describe(e));
		}
	}
}
