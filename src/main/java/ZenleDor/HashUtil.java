package ZenleDor;

class HashUtil {
	static byte[] getHash(HashAlgorithm hash) {
		return hash.getHash();
	}
}
