package ZenleDor;

/**
 * The parameters of a content cipher: an IV, or RC2's SEQUENCE { version, iv }.
 */
class IvFrameCodec extends FrameCodec {
	private int version;

	/** RC2's parameter version, else 0. */
	public int getVersion() {
		return version;
	}

	@Override
	protected int decodeField(byte[] data, int offset) {
		version = 0;
		if (tag() == 48 && offset + 2 < data.length && data[offset] == 2) {
			for (int i = 0; i < data[offset + 1]; i++)
				version = version << 8 | data[offset + 2 + i] & 0xff;
		}
		return super.decodeField(data, offset);
	}
}
