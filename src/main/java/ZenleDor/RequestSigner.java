package ZenleDor;

import java.nio.charset.StandardCharsets;

/**
 * Signs a text with a keyed hash (HMAC), as the SOAP authentication header needs: the data is the
 * request timestamp followed by the user id, the key the encryption key, both as UTF-8.
 */
public class RequestSigner {
	private boolean hex = true;
	private String data = "";
	private String key = "";
	private byte[] signature;

	/** Algorithm 11 is HMAC-SHA1, the only one the SOAP header uses. */
	public void setAlgorithm(int id) {
		if (id != 11)
			throw new MarketoException("RequestSigner", "Unsupported signature algorithm: " + id);
	}

	/** The option true gives the signature as lower-case hex, false as Base64. */
	public void setOption(boolean hex) {
		this.hex = hex;
	}

	public void setData(String data) {
		this.data = data == null ? "" : data;
	}

	public void setKey(String key) {
		this.key = key == null ? "" : key;
	}

	public void sign() {
		if (key.isEmpty())
			throw new MarketoException("RequestSigner", "The signing key is empty.");
		KeyedHash hmac = new KeyedHash();
		hmac.init("hmacsha1", key.getBytes(StandardCharsets.UTF_8));
		hmac.update(data.getBytes(StandardCharsets.UTF_8), true);
		signature = hmac.getDigest();
	}

	/** The signature made by sign(), or null before it. */
	public String getSignature() {
		if (signature == null)
			return null;
		if (!hex)
			return StringUtils.toBase64(signature);
		return ByteUtils.toHex(signature);
	}
}
