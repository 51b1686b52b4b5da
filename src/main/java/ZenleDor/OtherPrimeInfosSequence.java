/*
 * Encodes a sequence under tag 48, writing the children into a scratch buffer first so the header
 * can go in front of them, and uses OtherPrimeInfo for new elements.
 */
package ZenleDor;

class OtherPrimeInfosSequence extends SequenceOfElement {
	public OtherPrimeInfosSequence() {
		tag = 48;
	}

	@Override
	public void encode(BufferWriter dbuf) throws ProtocolException {
		BufferWriter buf = new BufferWriter();
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof OtherPrimeInfo) {
				((EncodableElement) elements.get(i)).encode(buf);
			} else {
				// Any element of another type stops encoding with code 222, and nothing is written
				// to dbuf.
				throw new ProtocolException(
						222,
						"Type validation error in OtherPrimeInfos.");
			}
		}
		buf.writeHeader(tag);
		dbuf.write(buf.toByteArray());
	}

	@Override
	protected FrameCodec newElement() {
		return new OtherPrimeInfo();
	}
}
