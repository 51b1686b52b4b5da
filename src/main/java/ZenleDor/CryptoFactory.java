package ZenleDor;

/**
 * Makes keyed hashes by name ("hmacmd5", "hmacsha256", ...).
 */
public class CryptoFactory {
	public static MacAlgorithm createMac(String name) throws CryptoException {
		return new MacAlgorithm(name);
	}

	public static void setKey(MacAlgorithm mac, byte[] key) throws CryptoException {
		mac.init(mac.name, key);
	}
}
