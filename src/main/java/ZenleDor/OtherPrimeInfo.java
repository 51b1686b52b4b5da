package ZenleDor;

import java.math.BigInteger;

/**
 * OtherPrimeInfo of a multi-prime RSA private key (RFC 8017 A.1.2): SEQUENCE { prime,
 * exponent, coefficient } as INTEGERs.
 */
class OtherPrimeInfo extends FrameCodec implements EncodableElement {
	BigInteger prime;
	BigInteger exponent;
	BigInteger coefficient;

	OtherPrimeInfo() {
		tagNumber = 48;
	}

	@Override
	public void writeTo(BufferWriter writer) throws ProtocolException {
		BufferWriter body = new BufferWriter();
		for (BigInteger n : new BigInteger[] { prime, exponent, coefficient }) {
			BufferWriter integer = new BufferWriter();
			integer.write(n.toByteArray());
			integer.wrap(2);
			body.write(integer.toByteArray());
		}
		body.wrap(tag());
		writer.write(body.toByteArray());
	}
}
