/*
 * Holds an OBJECT IDENTIFIER (tag 6) as dotted text. decodeField turns the base-128 subidentifiers
 * of content into oid, and writeTo encodes oid into content before the superclass writes it.
 */
package ZenleDor;

/**
 * An OBJECT IDENTIFIER, as dotted text in oid.
 */
class OidField extends FrameCodec {
	public String oid = "";

	public OidField() {
		tagNumber = 6;
	}

	@Override
	protected int decodeField(byte[] data, int offset) {
		StringBuilder sb = new StringBuilder();
		long arc = 0;
		for (byte b : content) {
			arc = arc << 7 | b & 0x7f;
			if (b < 0)
				continue;
			// The first subidentifier holds two arcs: below 80 it splits as value/40 and value%40
			// (43 gives 1.3), otherwise the first arc is 2 and the second is value-80.
			if (sb.length() == 0)
				sb.append(arc < 80 ? arc / 40 : 2).append('.').append(arc < 80 ? arc % 40 : arc - 80);
			else
				sb.append('.').append(arc);
			arc = 0;
		}
		oid = sb.toString();
		return completeDecode(data, content.length == 0 || content[content.length - 1] < 0 ? offset : data.length);
	}

	@Override
	public void writeTo(BufferWriter writer) throws ProtocolException {
		String[] arcs = oid.split("\\.");
		BufferWriter out = new BufferWriter();
		for (int i = 1; i < arcs.length; i++) {
			long arc = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
			for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift >= 0; shift -= 7)
				out.writeByte((int) (arc >> shift & 0x7f | (shift > 0 ? 0x80 : 0)));
		}
		content = out.toByteArray();
		super.writeTo(writer);
	}
}
