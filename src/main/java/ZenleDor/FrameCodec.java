package ZenleDor;

import java.util.Arrays;

/**
 * A DER element (tag, length, content) decoded as its bytes arrive: decode gives the offset it got
 * to, and complete stays false until the whole element is there. A subclass reads the content in
 * decodeValue, parseFrame or decodeField, which get the data cut at the element's end, and writes
 * it in encode, write or writeTo.
 */
abstract class FrameCodec {
	/** The tag, under the name each subclass uses; 0 takes any tag and keeps the one read. */
	protected int tagNumber;
	protected int frameType;
	protected int messageType;
	public boolean valid;
	public boolean complete;
	public byte[] content = Constants.EMPTY_BYTES;
	private boolean present = true;
	/** An optional element is left out of its parent's encoding. */
	protected boolean optional;

	protected int tag() {
		return tagNumber != 0 ? tagNumber : frameType != 0 ? frameType : messageType;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	/** True when the element was decoded and holds content. */
	public boolean hasParameters() {
		return complete && content.length > 0;
	}

	public int decode(byte[] data, int offset) {
		complete = valid = false;
		if (offset + 2 > data.length)
			return offset;
		int tag = data[offset] & 0xff;
		int length = data[offset + 1] & 0xff;
		int at = offset + 2;
		if ((tag() != 0 && tag != tag()) || length == 0x80 || length > 0x83) {
			complete = true;
			return offset;
		}
		if (length > 0x80) {
			int n = length & 0x7f;
			if (at + n > data.length)
				return offset;
			for (length = 0; n > 0; n--)
				length = length << 8 | data[at++] & 0xff;
		}
		if (length > data.length - at)
			return offset;
		if (tag() == 0)
			tagNumber = tag;
		content = Arrays.copyOfRange(data, at, at + length);
		return decodeValue(Arrays.copyOf(data, at + length), at);
	}

	public int read(byte[] data, int offset) {
		return decode(data, offset);
	}

	protected int decodeValue(byte[] data, int offset) {
		return parseFrame(data, offset);
	}

	protected int parseFrame(byte[] data, int offset) {
		return decodeField(data, offset);
	}

	/** Keeps the content as it is. */
	protected int decodeField(byte[] data, int offset) {
		return completeDecode(data, data.length);
	}

	/** Decoding ends at offset; the element is valid when that is its end. */
	protected int completeDecode(byte[] data, int offset) {
		complete = true;
		valid = offset == data.length;
		return offset;
	}

	protected int parseBody(byte[] data, int offset) {
		return completeDecode(data, offset);
	}

	protected int decodePayload(byte[] data, int offset) {
		return completeDecode(data, offset);
	}

	/** The tag at offset, -1 past the end. */
	public int readFlagValue(byte[] data, int offset) {
		return offset < data.length ? data[offset] & 0xff : -1;
	}

	public void encode(BufferWriter writer) throws ProtocolException {
		write(writer);
	}

	public void write(BufferWriter writer) throws ProtocolException {
		writeTo(writer);
	}

	public void writeTo(BufferWriter writer) throws ProtocolException {
		BufferWriter element = new BufferWriter();
		element.write(content);
		element.wrap(tag());
		writer.write(element.toByteArray());
	}
}
