package ZenleDor;

/**
 * Gathers the data given to update and hashes it on digest: mode 1 is MD5; format 2 gives the raw
 * bytes, any other format their hex text.
 */
class HashEngine {
	private final ByteAccumulator data = new ByteAccumulator();
	private String algorithm;
	private int format;

	HashEngine(Object owner, Object lock) {
	}

	public void update(byte[] b) {
		data.append(b);
	}

	public void setMode(int mode) throws CryptoException {
		if (mode != 1) {
			throw new CryptoException(10194, "Unsupported hash mode.");
		}
		algorithm = "md5";
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public byte[] digest() throws CryptoException {
		MessageDigestWrapper md = new MessageDigestWrapper();
		md.setAlgorithm(algorithm);
		md.update(data.toByteArray(), 0, data.size(), true);
		byte[] hash = md.getResult();
		return format == 2 ? hash : ByteUtils.toBytes(ByteUtils.toHex(hash));
	}
}
