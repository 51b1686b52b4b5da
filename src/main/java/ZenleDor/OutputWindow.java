package ZenleDor;

/**
 * The inflater's sliding window: decoded bytes wait here until read, and matches copy from it.
 * The size is a power of two.
 */
public class OutputWindow {
	private final byte[] window;
	private final int mask;
	private int end;
	private int available;

	public OutputWindow(int size) {
		window = new byte[size];
		mask = size - 1;
	}

	public void write(int b) {
		window[end] = (byte) b;
		end = (end + 1) & mask;
		available++;
	}

	/** Appends length bytes copied from distance bytes back. */
	public void repeat(int length, int distance) {
		int from = (end - distance) & mask;
		available += length;
		while (length-- > 0) {
			window[end] = window[from];
			end = (end + 1) & mask;
			from = (from + 1) & mask;
		}
	}

	/** Copies up to length bytes of a stored block; returns the count copied. */
	public int copyStored(BitInput input, int length) {
		length = Math.min(length, Math.min(getFreeSpace(), input.availableBytes()));
		int first = Math.min(length, window.length - end);
		int copied = input.copyBytes(window, end, first);
		if (copied == first && length > first)
			copied += input.copyBytes(window, 0, length - first);
		end = (end + copied) & mask;
		available += copied;
		return copied;
	}

	/** Moves up to len decoded bytes to b; returns the count moved. */
	public int copyOutput(byte[] b, int off, int len) {
		len = Math.min(len, available);
		int start = (end - available) & mask;
		int first = Math.min(len, window.length - start);
		System.arraycopy(window, start, b, off, first);
		System.arraycopy(window, 0, b, off + first, len - first);
		available -= len;
		return len;
	}

	public int getAvailable() {
		return available;
	}

	public int getFreeSpace() {
		return window.length - available;
	}
}
