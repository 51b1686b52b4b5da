package ZenleDor;

/** A keyed hash chosen by name; the digest is there after the final update. */
public interface KeyedHashProvider {
	void init(String hashType, byte[] key);

	void update(byte[] text, boolean isFinal);

	void reset();

	byte[] getDigest();
}
