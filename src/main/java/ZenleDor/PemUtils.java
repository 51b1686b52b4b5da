package ZenleDor;

/**
 * Helpers of the CMS reader.
 */
class PemUtils {
	/** True when the chunk is base64 text (with line breaks), not binary data. */
	static boolean isBase64(byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			int c = b[i];
			if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '+' || c == '/' || c == '='
					|| c == '\r' || c == '\n' || c == ' ' || c == '\t')) {
				return false;
			}
		}
		return len > 0;
	}

	/**
	 * The name of a content cipher: "AES" and "RC2" with "CBC" and the key bits (RC2's from its
	 * parameter version: 160, 120 and 58 are 40, 64 and 128 bits), another id by AlgorithmIds.
	 */
	static String cipherName(String oid, int version) {
		String name = AlgorithmIds.toName(oid);
		if (name.equals("RC2")) {
			return "RC2CBC" + (version == 160 ? 40 : version == 120 ? 64 : version == 58 ? 128 : version);
		}
		for (int bits = 128; bits <= 256; bits += 64) {
			if (AlgorithmIds.toOid("AESCBC" + bits).equals(oid)) {
				return "AESCBC" + bits;
			}
		}
		return name;
	}
}
