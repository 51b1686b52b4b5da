/*
 * Takes len bytes of b, starting at index off.
 */
package ZenleDor;

public interface DataSink {
	void write(byte[] b, int off, int len);
}
