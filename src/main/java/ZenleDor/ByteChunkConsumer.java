/*
 * Receives length bytes of buffer starting at offset; may throw.
 */
package ZenleDor;

public interface ByteChunkConsumer
{
	void writeBytes(byte[] buffer, int offset, int length) throws Exception;
}
