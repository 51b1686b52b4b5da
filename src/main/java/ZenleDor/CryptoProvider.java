/*
 * Wraps a CipherEngine behind CryptoService, so encrypt, verify and reset all go to the current
 * engine, while setKey replaces that engine with a new one initialised for the given key.
 */
package ZenleDor;

public class CryptoProvider implements CryptoService {
	CipherEngine engine = new CipherEngine();
	CryptoKey key = new CryptoKey();

	@Override
	public void setKey(CryptoKey key) throws CryptoException {
		engine = new CipherEngine();
		engine.init(key);
		// The key field changes only after init returns without throwing.
		this.key = key;
	}

	@Override
	public CryptoKey getKey() {
		return key;
	}

	@Override
	public void reset() {
		engine.reset();
	}

	@Override
	public byte[] encrypt(byte[] message, String algorithm, int encryptMode) throws CryptoException {
		engine.setMode(encryptMode);

		return engine.process(message, algorithm);
	}

	@Override
	public boolean verify(byte[] message, byte[] signature, String transformation) throws CryptoException {
		return engine.verify(signature, transformation, message);
	}
}
