/*
 * Declares a cipher service that holds a CryptoKey, encrypts with a named algorithm and mode, and
 * verifies signatures.
 */
package ZenleDor;

public interface CryptoService {
	void setKey(CryptoKey key);

	CryptoKey getKey();

	void reset();

	byte[] encrypt(byte[] message, String algorithm, int encryptMode);

	boolean verify(byte[] message, byte[] signature, String transformation);
}
