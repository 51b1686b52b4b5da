package ZenleDor;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters }; the parameters
 * (NULL unless set) are left out while optional.
 */
class AlgorithmIdentifierElement extends FrameCodec {
	OidField algorithm = new OidField();
	FrameCodec parameters = new FrameCodec() {
		{
			tagNumber = 5;
			optional = true;
		}
	};

	AlgorithmIdentifierElement() {
		tagNumber = 48;
	}

	@Override
	public void writeTo(BufferWriter writer) throws ProtocolException {
		BufferWriter body = new BufferWriter();
		algorithm.encode(body);
		if (!parameters.optional)
			parameters.encode(body);
		body.wrap(tag());
		writer.write(body.toByteArray());
	}
}
