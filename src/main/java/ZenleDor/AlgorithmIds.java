package ZenleDor;

/**
 * Content cipher names and their object ids.
 */
class AlgorithmIds {
	/** Each row: the id, the name toName gives, then the other names of the id. */
	private static final String[][] IDS = {
			{ "1.2.840.113549.3.2", "RC2", "RC2CBC40", "RC2CBC64", "RC2CBC128" },
			{ "2.16.840.1.101.3.4.1.2", "AES", "AESCBC128" },
			{ "2.16.840.1.101.3.4.1.22", "AES", "AESCBC192" },
			{ "2.16.840.1.101.3.4.1.42", "AES", "AESCBC256" },
			{ "2.16.840.1.101.3.4.1.6", "AESGCM128", "AESGCM" },
			{ "2.16.840.1.101.3.4.1.26", "AESGCM192" },
			{ "2.16.840.1.101.3.4.1.46", "AESGCM256" },
			{ "1.2.840.113549.3.7", "3DES" } };

	/** The id of a cipher name; an id or an unknown name comes back as it is. */
	static String toOid(String name) {
		for (String[] row : IDS) {
			for (int i = 1; i < row.length; i++) {
				if (row[i].equals(name)) {
					return row[0];
				}
			}
		}
		return name;
	}

	/** The name of a cipher id ("AES" and "RC2" without the key length); an unknown id comes back as it is. */
	static String toName(String oid) {
		for (String[] row : IDS) {
			if (row[0].equals(oid)) {
				return row[1];
			}
		}
		return oid;
	}
}
