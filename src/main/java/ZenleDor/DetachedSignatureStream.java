package ZenleDor;

import java.io.IOException;
import java.util.Base64;
import java.util.Vector;

/**
 * Reads a MIME entity as the body of a multipart/signed message: the entity as the first part,
 * its detached signature in base64 as the application/pkcs7-signature part, then the closing
 * boundary.
 */
class DetachedSignatureStream extends SignedDataStream {
	private final String boundary;

	/** The level is not read. */
	DetachedSignatureStream(ContentStream content, String boundary, boolean includeCerts, boolean signingTime, boolean smimeCaps,
			boolean contentType, int hashMethod, Vector signers, boolean checkValid, boolean includeIssuer, int signingLevel) {
		super(content, signingTime, smimeCaps, contentType, hashMethod, signers, checkValid, includeIssuer, signingLevel,
				"1.2.840.113549.1.7.1", null);
		this.boundary = boundary;
		this.includeCerts = includeCerts;
	}

	public void setContentTypeOid(String oid) {
		contentTypeOid = oid;
	}

	/** Not read: the signer infos carry no flags. */
	public void setSigningFlag(boolean flag) {
	}

	/** Not read: the signers are the certificates given. */
	public void setSigningCertRef(String ref) {
	}

	@Override
	protected byte[] encode(byte[] entity) throws IOException {
		String signature = Base64.getMimeEncoder().encodeToString(sign(entity, false));
		ByteAccumulator body = new ByteAccumulator();
		body.append("--" + boundary + "\r\n");
		body.append(entity);
		body.append("\r\n--" + boundary + "\r\nContent-Type: application/pkcs7-signature; name=\"smime.p7s\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"smime.p7s\"\r\n\r\n" + signature
				+ "\r\n--" + boundary + "--\r\n");
		return body.toByteArray();
	}
}
