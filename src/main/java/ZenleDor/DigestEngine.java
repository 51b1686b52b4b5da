package ZenleDor;

/** A message digest chosen by name (setAlgorithm); the result is there after the final update. */
public interface DigestEngine extends AlgorithmSelectable {
	void update(byte[] buffer, int offset, int count, boolean finalUpdate);

	void reset();

	byte[] getResult();

	DigestEngine copy();
}
