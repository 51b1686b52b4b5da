package ZenleDor;

/**
 * Told of each recipient of an enveloped message: its issuer, subject key id and wrapped key in
 * hex, and the content cipher.
 */
interface DecryptionCallback {
	void onRecipient(String issuer, String subjectKeyId, String encryptedKey, String algorithm);
}
