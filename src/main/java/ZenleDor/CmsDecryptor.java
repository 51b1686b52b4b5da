/*
 * Reads a CMS enveloped message from a stream that may be PEM-framed, plain base64 or raw. It
 * feeds the bytes into an incremental parser and, once the recipient list is complete, reports
 * each recipient to the callback without decrypting any content. decrypt drives the loop: each
 * chunk passes through the PEM filter, then an optional base64 decoder, then bufferAndTrim, which
 * carries unparsed bytes over to the next chunk. decryptRecipients then builds an issuer name from
 * the oidNames table, a hex subject key id, the hex wrapped key and an algorithm name for each
 * recipient.
 */
package ZenleDor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class CmsDecryptor {
	private DecryptionCallback callback = null;
	private CmsParser cmsParser = null;
	/**
	 * Bytes the parser has not yet consumed. They are prepended to the next chunk so structures
	 * split across reads still parse.
	 */
	private byte[] pendingBytes = new byte[0];
	/**
	 * Maps attribute OIDs to the short labels used in issuer names. An OID that is absent here
	 * appears as its dotted id.
	 */
	protected Hashtable oidNames = new Hashtable();
	/**
	 * Strips PEM framing. When process returns true, its output slice replaces the raw chunk.
	 */
	private CmsPemFilter chunkReader = new CmsPemFilter();
	private boolean useRawAlgorithmId = false;

	CmsDecryptor(DecryptionCallback callback) {
		this.callback = callback;
		cmsParser = new CmsParser();

		ObjectIds.addName(oidNames, "1.2.840.113549.1.9.1", "E");
		ObjectIds.addName(oidNames, "2.5.4.3", "CN");
		ObjectIds.addName(oidNames, "2.5.4.6", "C");
		ObjectIds.addName(oidNames, "2.5.4.7", "L");
		ObjectIds.addName(oidNames, "2.5.4.8", "S");
		ObjectIds.addName(oidNames, "2.5.4.9", "STREET");
		ObjectIds.addName(oidNames, "2.5.4.10", "O");
		ObjectIds.addName(oidNames, "2.5.4.11", "OU");
		ObjectIds.addName(oidNames, "2.5.4.12", "T");
		ObjectIds.addName(oidNames, "2.5.4.17", "PostalCode");
	}

	public void setUseRawAlgorithmId(boolean useRawAlgorithmId) {
		this.useRawAlgorithmId = useRawAlgorithmId;
	}
	
	/**
	 * Returns as soon as the parsed content is enveloped and its recipient set is marked complete.
	 * If the stream ends first, it returns without invoking the callback. IOExceptions are wrapped
	 * in PemException.
	 */
	public void decrypt(String fileName, InputStream in) {
		Base64Decoder filter = null;
		boolean checkBase64 = true;
		int len = 0;
		int off = 0;
		int count = 0;
		byte[] buf = new byte[4096];
		try {
			// A read that returns 0 or -1 ends the loop.
			while ((count = in.read(buf)) > 0) {
				byte[] data = buf;
				off = 0;
				if (chunkReader.process(buf, 0, count)) {
					data = chunkReader.getOutputData();
					off = chunkReader.getOutputOffset();
					count = chunkReader.getOutputLength();
					// The decoder is created at most once. Entering the PEM body creates it and
					// also turns off the first-chunk base64 test.
					if (filter == null && chunkReader.isInBody()) {
						checkBase64 = false;
						filter = new Base64Decoder();
					}
				}
				// The base64 test runs on the first chunk only, and is skipped once the PEM
				// reader has reached the body.
				if (checkBase64) {
					if (PemUtils.isBase64(data, off, count)) {
						filter = new Base64Decoder();
					}
					checkBase64 = false;
				}
				if (filter != null) {
					// decode returns a new array, so the offset resets to 0 and the count to its
					// length.
					data = filter.decode(data, off, count);
					off = 0;
					count = data.length;
				}
				bufferAndTrim(data, off, count);
				if ((cmsParser.contentInfo.content instanceof EnvelopedContent) &&
					((EnvelopedContent)cmsParser.contentInfo.content).recipientInfos.complete) {
					decryptRecipients();
					return;
				}
			}
		} catch (IOException e) {
			throw new PemException(e);
		}
	}
	
	/**
	 * Any failure, including the two checks below, is rethrown as a DecryptException with code
	 * 10192 and the cause's description. For a PemException, its code is appended.
	 */
	private void decryptRecipients() {
		try {
			EnvelopedContent envelopedContent = (EnvelopedContent) cmsParser.contentInfo.content;
			// Only one encrypted content type id is accepted; any other fails with code 10193.
			if (!envelopedContent.encryptedContent.contentType.id.equals("1.2.840.113549.1.7.1")) {
				throw new PemException(10193, "Unrecognized encrypted content type.");
			}

			if (envelopedContent.recipientInfos.size() == 0) {
				throw new PemException(10192, "No RecipientInfos specified!");
			}

			for (int r = 0; r < envelopedContent.recipientInfos.size(); r++) {
				byte[] wrappedContentEncryptionKey = ((RecipientEntry) envelopedContent.recipientInfos.get(r)).keyWrap.bytes;
				String recipientSubjectKeyId = ByteUtils.toHex(((RecipientEntry) envelopedContent.recipientInfos.get(r)).recipientId.subjectKeyId.bytes).toUpperCase();

				Vector recipientIssuerNames = ((RecipientEntry) envelopedContent.recipientInfos.get(r)).recipientId.issuer.name.attributes;
				String x500Name = "";
				for (int rdn = 0; rdn < recipientIssuerNames.size(); rdn++) {
					Vector rdns = ((AttributeSet) recipientIssuerNames.get(rdn)).attributes;
					for (int rdnPart = 0; rdnPart < rdns.size(); rdnPart++) {
						Attribute rdnPartAtts = (Attribute) rdns.get(rdnPart);
						String friendlyName = rdnPartAtts.oid.id;
						String propValue = "";
						if (rdnPartAtts.value.tag == 30) { // BMPString
							propValue = ByteUtils.decodeString(rdnPartAtts.value.bytes, "UTF-16BE");
						} else if (rdnPartAtts.value.tag == 12) { // UTF8String
							propValue = ByteUtils.decodeUtf8(rdnPartAtts.value.bytes);
						} else {
							propValue = ByteUtils.decodeAscii(rdnPartAtts.value.bytes);
						}
						if (ObjectIds.lookupName(oidNames, friendlyName) != null) {
							friendlyName = (String) ObjectIds.lookupName(oidNames, friendlyName);
						}
						// Each part is prepended, so parts come out in reverse order separated by
						// CRLF. For example, the parts C=US then O=Acme give "O=Acme\r\nC=US".
						x500Name = friendlyName + "=" + propValue + (x500Name.length() > 0 ? "\r\n" + x500Name : x500Name);
					}
				}
				String contentEncryptionAlgorithmId = envelopedContent.encryptedContent.algorithm.oid.id;

				// By default the id is resolved through PemUtils, with the IV codec's version or
				// 0. setUseRawAlgorithmId(true) passes the raw algorithm id instead.
				if (!useRawAlgorithmId) {
					FrameCodec cipher =  envelopedContent.encryptedContent.algorithm.frameCodec;
					int version = 0;
					if (cipher.hasParameters()) {
						if (cipher instanceof IvFrameCodec) {
							version = ((IvFrameCodec)cipher).getVersion();
						}
					}
					contentEncryptionAlgorithmId = PemUtils.cipherName(envelopedContent.encryptedContent.algorithm.oid.id,
							version);
				}

				// Called once per recipient, in list order, with the subject key id and the
				// wrapped key as upper-case hex.
				callback.onRecipient(x500Name, recipientSubjectKeyId, ByteUtils.toHex(wrappedContentEncryptionKey).toUpperCase(),
						contentEncryptionAlgorithmId);
			}
		} catch (Exception e) {
			String message = ("Unable to decrypt message: get recipient info - " + PemException.describe(e));
			if (e instanceof PemException) {
				message += (" (Code " + ((PemException) e).getCode() + ")");
			}

			throw new DecryptException(10192, message);
		}
	}

	/**
	 * Parses the pending bytes and the new slice as one buffer. parse returns the index up to
	 * which it consumed, and the tail becomes the new pendingBytes. For example, 10 pending bytes
	 * plus 4096 new bytes with 4000 consumed leaves 106 pending.
	 */
	private int bufferAndTrim(byte[] bytes, int offset, int length) {
		int index;
		byte[] joined = new byte[pendingBytes.length + length];
		System.arraycopy(pendingBytes, 0, joined, 0, pendingBytes.length);
		System.arraycopy(bytes, offset, joined, pendingBytes.length, length);
		index = cmsParser.parse(joined, 0);
		pendingBytes = new byte[joined.length - index];
		System.arraycopy(joined, index, pendingBytes, 0, joined.length - index);
		return index;
	}

}
