package ZenleDor;

/**
 * Receives decoded content; last marks the final piece.
 */
public interface DataTarget {
	void writeBinary(byte[] b, int off, int len, boolean last);

	void writeText(byte[] b, int off, int len, boolean last);
}
