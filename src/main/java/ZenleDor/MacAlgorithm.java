package ZenleDor;

/**
 * A keyed hash chosen by name, keyed by CryptoFactory.setKey.
 */
public class MacAlgorithm extends KeyedHash {
	final String name;

	MacAlgorithm(String name) {
		this.name = name;
	}

	public byte[] compute(byte[] data) throws CryptoException {
		update(data, true);
		return getDigest();
	}
}
