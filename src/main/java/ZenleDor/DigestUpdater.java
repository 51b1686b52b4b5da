package ZenleDor;

/**
 * Takes the bytes of a digest under a label.
 */
public interface DigestUpdater {
	void update(String label, byte[] b, int off, int len);
}
