package ZenleDor;

/**
 * Collects DER output; wrap puts a tag and the DER length in front of what it holds.
 */
class BufferWriter extends ByteSink {
	@Override
	public void write(byte[] data) {
		append(data);
	}

	public void writeByte(int b) {
		write(b);
	}

	public void wrap(int tag) {
		byte[] body = toByteArray();
		reset();
		write(tag);
		int n = body.length < 128 ? 0 : body.length < 256 ? 1 : body.length < 65536 ? 2 : 3;
		if (n > 0)
			write(0x80 | n);
		for (int i = n > 0 ? n - 1 : 0; i >= 0; i--)
			write(body.length >> 8 * i);
		append(body);
	}

	public void writeType(int tag) {
		wrap(tag);
	}

	public void writeHeader(int tag) {
		wrap(tag);
	}
}
