package ZenleDor;

/**
 * A DER element that writes itself.
 */
interface EncodableElement {
	void encode(BufferWriter writer) throws ProtocolException;
}
