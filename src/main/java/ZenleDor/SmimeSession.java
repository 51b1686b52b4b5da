package ZenleDor;

import java.io.InputStream;
import java.util.Vector;

/**
 * Builds S/MIME output by stacking streams around the input in this order: optional compression
 * before signing, signing (detached multipart or signed-data), optional compression after signing,
 * then encryption. After wrap, mimeHeaders holds the headers of the outermost layer.
 */
class SmimeSession extends ProtocolBase
{
	//
	// Attributes
	//

	private boolean includeCerts = false; // include certs in digital signature?
	private boolean compress = false; // compress the message?
	private boolean detachedSignature = true; // detached signature?
	private boolean encrypt = false; // encrypt the message?
	private boolean encryptionEnabled = false; // support encryption?
	private boolean includeSigningTime = true; // include signing time?
	private boolean includeSmimeCaps = true; // include smime caps?
	private boolean includeContentType = false; // include content type?
	private boolean signing = false; // sign the message?
	private boolean compressFirst = false; // compression precedes signing
	private boolean checkValid = true; // verify cert validity
	private boolean decodeTransfer = false; // decoding transfer encoding
	private String hashAlgorithm = "sha256"; // hash algorithm
	private String keyWrapParam = ""; // Key Wrap parameters
	private String macParam = ""; // content MAC parameters
	private String contentTypeOid = "1.2.840.113549.1.7.1"; // oid for signed
	// content
	private String signingCertRef = ""; // reference text for signer cert
	private boolean includeIssuer = false; // include issuer in the SID
	private String mimeHeaders = ""; // mime headers of the generated content
	private String cipherName = ""; // cipher for encrypted message
	private int keyLength = 0; // length of cipher key for encrypted message
	private String signingHeader = ""; // hash algorithm name used when signing
	private Vector recipientCerts = new Vector();
	private Vector signerCerts = new Vector();
	private int signingLevel = 0;
	private int encryptionLevel = 0;
	private int signingFlags = 0;
	private ContentStream contentStream = null;
	private MimeLogger logger = null;

	//
	// Constructors
	//

	SmimeSession(Object protocol)
	{
		super(protocol);
	}

	//
	// Public Methods
	//

	/** reset the class */
	public void reset()
	{
		includeCerts = false;
		compress = false;
		detachedSignature = true;
		encrypt = false;
		encryptionEnabled = false;
		includeSigningTime = true;
		includeSmimeCaps = true;
		includeContentType = false;
		signing = false;
		compressFirst = false;
		checkValid = true;
		hashAlgorithm = "sha256";
		keyWrapParam = "";
		macParam = "";
		includeIssuer = false;
		mimeHeaders = "";
		cipherName = "";
		keyLength = 0;
		signingHeader = "";
		// A new vector is assigned, so a vector passed earlier to setRecipientCerts is left
		// untouched. signerCerts, by contrast, is cleared in place.
		recipientCerts = new Vector();
		signerCerts.clear();
		contentStream = null;
		logger = null;
	}

	public byte[] getContent()
	{
		// wrap must run first, because contentStream is null until then.
		return contentStream.toByteArray();
	}

	/**
	 * Gets recipient certs.
	 */
	public Vector getRecipientCerts()
	{
		return recipientCerts;
	}

	/**
	 * Sets recipient certs.
	 */
	public void setRecipientCerts(Vector recipCerts)
	{
		recipientCerts = recipCerts;
	}

	/**
	 * Gets signer cert.
	 */
	public CertificateEntry getSignerCert()
	{
		// Slot 0 may hold null when only the second signer was set.
		return (signerCerts.size() > 0 ? (CertificateEntry) signerCerts.get(0) : null);
	}

	/**
	 * Sets second signer cert.
	 */
	public void setSecondSignerCert(CertificateEntry signerCert2)
	{
		if (signerCert2 != null)
		{
			// Pads with nulls so index 1 exists. On an empty list, slot 0 stays null.
			while (signerCerts.size() < 2)
			{
				signerCerts.add(null);
			}
			signerCerts.setElementAt(signerCert2, 1);
		}
	}

	/**
	 * Sets signer cert.
	 */
	public void setSignerCert(CertificateEntry signerCert)
	{
		if (signerCert != null)
		{
			// A first signer replaces slot 0 and keeps any second signer in slot 1.
			if (signerCerts.size() == 0)
			{
				signerCerts.add(signerCert);
			}
			else
			{
				signerCerts.setElementAt(signerCert, 0);
			}
		}
	}

	/**
	 * Sets signature level.
	 */
	public void setSigningLevel(int level)
	{
		signingLevel = level;
	}

	/**
	 * Sets encryption level.
	 */
	public void setEncryptionLevel(int level)
	{
		encryptionLevel = level;
	}

	/**
	 * Gets the cipher name, with the key length appended for AES and RC2.
	 */
	public String getCipherName()
	{
		// Example: "AES" with keyLength 256 gives "AESCBC256". Other names are returned unchanged.
		String result = AlgorithmIds.toName(cipherName);
		if (!CoreUtils.isEmpty(result))
		{
			if (result.equalsIgnoreCase("AES") || result.equalsIgnoreCase("RC2"))
			{
				result += "CBC" + keyLength;
			}
		}
		return result;
	}

	/**
	 * Sets cipher to use.
	 */
	public void setCipherName(String cipher)
	{
		// cipher must be non-null. The name is upper-cased and normalized before matching, then
		// converted to an OID. keyLength comes from the matched name, e.g. "AESCBC192" gives 192,
		// and an unmatched name gives 0.
		cipherName = CoreUtils.normalizeName(cipher.toUpperCase());

		if (cipherName.equals("RC2CBC40"))
		{
			keyLength = 40;
		}
		else if (cipherName.equals("RC2CBC64"))
		{
			keyLength = 64;
		}
		else if (cipherName.equals("RC2CBC128"))
		{
			keyLength = 128;
		}
		else if (cipherName.equals("AESCBC128") || cipherName.equals("2.16.840.1.101.3.4.1.2"))
		{
			keyLength = 128;
		}
		else if (cipherName.equals("AESCBC192") || cipherName.equals("2.16.840.1.101.3.4.1.22"))
		{
			keyLength = 192;
		}
		else if (cipherName.equals("AESCBC256") || cipherName.equals("2.16.840.1.101.3.4.1.42"))
		{
			keyLength = 256;
		}
		else if (cipherName.equals("AESGCM") || cipherName.equals("AESGCM128") || cipherName.equals("2.16.840.1.101.3.4.1.6"))
		{
			keyLength = 128;
		}
		else if (cipherName.equals("AESGCM192") || cipherName.equals("2.16.840.1.101.3.4.1.26"))
		{
			keyLength = 192;
		}
		else if (cipherName.equals("AESGCM256") || cipherName.equals("2.16.840.1.101.3.4.1.46"))
		{
			keyLength = 256;
		}
		else
		{
			keyLength = 0;
		}
		cipherName = AlgorithmIds.toOid(cipherName);
		// After conversion, the two ids compared here get 128 when the name gave no key length.
		if ((cipherName.equals("1.2.840.113549.3.2") || cipherName.equals("2.16.840.1.101.3.4.1.2")) && keyLength == 0)
		{
			keyLength = 128;
		}
	}

	/**
	 * Gets encryptionEnabled.
	 */
	public boolean isEncryptionEnabled()
	{
		return encryptionEnabled;
	}

	/**
	 * Sets encryptionEnabled.
	 */
	public void setEncryptionEnabled(boolean enabled)
	{
		encryptionEnabled = enabled;
	}

	/**
	 * Sets whether to decode the transfer encoding of the input.
	 */
	public void setDecodeTransfer(boolean flag)
	{
		decodeTransfer = flag;
	}

	/**
	 * Sets hash algorithm.
	 */
	public void setHashAlgorithm(String hashAlg)
	{
		hashAlgorithm = hashAlg;
	}

	/**
	 * Sets Key Wrap parameters.
	 */
	public void setKeyWrapParam(String wrapParam)
	{
		keyWrapParam = wrapParam;
	}

	/**
	 * Sets MAC parameters.
	 */
	public void setMacParam(String macParam)
	{
		this.macParam = macParam;
	}

	/**
	 * Sets includeCerts.
	 */
	public void setIncludeCerts(boolean flag)
	{
		includeCerts = flag;
	}

	/**
	 * Sets detachedSignature.
	 */
	public void setDetachedSignature(boolean flag)
	{
		detachedSignature = flag;
	}

	/**
	 * Sets includeSigningTime.
	 */
	public void setIncludeSigningTime(boolean flag)
	{
		includeSigningTime = flag;
	}

	/**
	 * Sets includeSmimeCaps.
	 */
	public void setIncludeSmimeCaps(boolean flag)
	{
		includeSmimeCaps = flag;
	}

	/**
	 * Sets includeContentType.
	 */
	public void setIncludeContentType(boolean flag)
	{
		includeContentType = flag;
	}

	/**
	 * Sets the signingHeader parameter.
	 */
	public void setSigningHeader(String signingHeader)
	{
		this.signingHeader = signingHeader;
	}

	/**
	 * Add headers to embedded stream
	 */
	public void addHeader(String content, String type, String transferEncoding, String disposition)
	{
		// wrap must run first, because the headers go to the current content stream.
		contentStream.addHeaders(content, type, transferEncoding, disposition);
	}

	/**
	 * Gets mime headers.
	 */
	public String getMimeHeaders()
	{
		return mimeHeaders;
	}

	/**
	 * Get whether the compression precedes signing.
	 * 
	 * @return true if the output will be compressed prior to signing the compressed result.
	 */
	public boolean isCompressFirst()
	{
		return compressFirst;
	}

	/**
	 * Sets whether the compression precedes signing.
	 */
	public void setCompressFirst(boolean compressFirst)
	{
		this.compressFirst = compressFirst;
	}

	/**
	 * Sets the logger.
	 */
	public void setLogger(MimeLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * Gets logging state.
	 */
	public boolean isLogging()
	{
		// Logging needs both a logger and its enabled flag.
		return (logger != null) && logger.isEnabled();
	}

	/**
	 * Get whether to check cert validity.
	 */
	public boolean isCheckValid()
	{
		return checkValid;
	}

	/**
	 * Set whether to check cert validity.
	 */
	public void setCheckValid(boolean checkValid)
	{
		this.checkValid = checkValid;
	}

	/**
	 * Set whether to include issuer in SID.
	 */
	public void setIncludeIssuer(boolean includeIssuer)
	{
		this.includeIssuer = includeIssuer;
	}

	/**
	 * Get  whether to include issuer in SID.
	 */
	public boolean isIncludeIssuer()
	{
		return includeIssuer;
	}

	public void setSigningCertRef(String signingCertRef)
	{
		this.signingCertRef = signingCertRef;
	}

	/**
	 * Wrap the input stream in a compressed, signed and/or encrypted stream.
	 * 
	 * @param in
	 *            the original input stream
	 * @param encrypt
	 *            whether to encrypt
	 * @param compress
	 *            whether to compress
	 * @param sign
	 *            whether to sign
	 * @param mimeHeaders
	 *            headers of the input stream
	 * @param encode
	 *            whether to base64 encode the output
	 * @param hashMethod
	 *            hash method identifier (0 derives it from the signing header when signing)
	 * 
	 * @return the stream to read the wrapped content from
	 */
	public InputStream wrap(InputStream in, boolean encrypt, boolean compress, boolean sign, String mimeHeaders, boolean encode,
			int hashMethod)
	{
		boolean mime = encode;

		// The mimeHeaders parameter shadows the field. this.mimeHeaders is the field that receives
		// the output headers.
		if (!CoreUtils.isEmpty(mimeHeaders))
		{
			logMessage(logger, 2, "Input headers: " + mimeHeaders);
		}

		/** remember which operations are requested */
		this.encrypt = encrypt;
		this.compress = compress;
		this.signing = sign;

		/** if signing without a hash method, derive it from the signing header */
		if (sign && hashMethod == 0)
		{
			// If signingHeader is not a recognized name or OID, hashId throws CryptoException.
			// Signing with 0 therefore needs a valid signingHeader.
			hashMethod = hashId(signingHeader);
		}

		/** if logging */
		if (isLogging())
		{
			in = new LoggingInputStream(in, logger, ".input", mimeHeaders);
		}

		/** if decoding inbound data */
		if (decodeTransfer)
		{
			// mimeHeaders must be non-null when decodeTransfer is on. The match ignores case but
			// needs exactly one space after the colon. Other encodings pass through unchanged.
			if (mimeHeaders.toLowerCase().contains("content-transfer-encoding: base64"))
			{
				in = java.util.Base64.getMimeDecoder().wrap(in);
			}
			else if (mimeHeaders.toLowerCase().contains("content-transfer-encoding: quoted-printable"))
			{
				in = new QuotedPrintableStream(in);
			}

		}

		/**
		 * stack of encoded input streams could look something like: 1.) if user provided base64 data and are signing and
		 * encrypting: in -> b64 decode -> zip -> sign -> encrypt -> b64 encode -> out. 2.) if user provided plain data and want to
		 * zip,sign, and encrypt: in -> zip -> sign -> encrypt -> b64 encode -> out. 3.) if user provided plain data and want to
		 * sign/encrypt: in -> sign -> encrypt -> b64 encode -> out.
		 */
		contentStream = new ContentStream(in, mimeHeaders, hashMethod);
		// Each layer below wraps smimeStream, so layers run in the order they are added. The input
		// headers go only to the first content stream.
		InputStream smimeStream = contentStream;

		/** clear mime headers */
		this.mimeHeaders = "";

		/** compression of plain content required */
		if (compress && compressFirst)
		{
			/** compression of plain content required */
			logMessage(logger, 2, "Compression enabled");
			logMessage(logger, 1, "Beginning compression");

			/** start compressed data with plain source data */
			smimeStream = new CompressedDataStream(smimeStream, this.mimeHeaders, logger);

			/** if encoded and no encryption or signing up stream, encode whole contents as a single piece */
			boolean encodeData = encode && (!signing) && (!encrypt);
			this.mimeHeaders = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"\r\n";
			this.mimeHeaders += "Content-Disposition: attachment; filename=smime.p7z\r\n";
			this.mimeHeaders += "Content-Transfer-Encoding: " + (encodeData ? "base64" : "binary") + "\r\n\r\n";

			/** if encoded push b64 encoding now */
			if (encodeData)
			{
				smimeStream = new Base64Stream(smimeStream);
			}

			/** if logging */
			if (isLogging())
			{
				// The content stream is then rebuilt around the compressed result, so signing
				// reads the compressed data.
				smimeStream = new LoggingInputStream(smimeStream, logger, ".compress", this.mimeHeaders);
			}

			/** re-construct the content stream */
			contentStream = new ContentStream(smimeStream, this.mimeHeaders, hashMethod);
		}

		/** signing of content required */
		if (sign)
		{

			/** obtain hash algorithm label */
			String hashAlg = hashName(hashMethod);

			/** if encoded and no encryption and if compress then after signing needs to be encoded */
			boolean encodeData = encode && (!encrypt) && ((!compress) || compressFirst);

			// Signed-data is base64 encoded only when nothing follows it: no encryption and no
			// later compression. The detached form gets no base64 layer here.
			logMessage(logger, 1, "Beginning signing");
			if (detachedSignature)
			{
				logMessage(logger, 2, "Signature detached");

				/** create the boundary */
				String boundary = createBoundary();
				// createBoundary hashes this object's hashCode, so repeated calls on one session
				// give the same boundary. The same value must appear in the Content-Type header
				// below.
				logMessage(logger, 2, "Generated boundary: " + boundary);

				/** install the detached contents of the input stream */
				smimeStream = new DetachedSignatureStream(contentStream, boundary, includeCerts, includeSigningTime, includeSmimeCaps, includeContentType,
						hashMethod, signerCerts, checkValid, includeIssuer, signingLevel);
				((DetachedSignatureStream) smimeStream).setContentTypeOid(contentTypeOid);
				((DetachedSignatureStream) smimeStream).setSigningFlag(signingFlags != 0);
				((DetachedSignatureStream) smimeStream).setSigningCertRef(signingCertRef);

				/** headers that include the boundary */
				this.mimeHeaders = "MIME-Version: 1.0\r\n";
				// micalg comes from hashName, and an id outside 1 to 6 gives an empty micalg.
				this.mimeHeaders += "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=" + hashAlg
						+ "; boundary=\"" + boundary + "\"\r\n\r\n";

			}
			else
			{
				logMessage(logger, 2, "Signature non-detached");

				/** include necessary header information around encoded signing data */
				smimeStream = new SignedDataStream(contentStream, includeSigningTime, includeSmimeCaps, includeContentType, hashMethod, signerCerts,
						checkValid, includeIssuer, signingLevel, contentTypeOid, logger);
				
				this.mimeHeaders = "Mime-Version: 1.0\r\n";
				this.mimeHeaders += "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n";
				if (encodeData)
				{
					this.mimeHeaders += "Content-Transfer-Encoding: base64\r\n";
				}
				this.mimeHeaders += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";

				/** now push plain source data through stream */
				if (encodeData)
				{
					smimeStream = new Base64Stream(smimeStream);
				}
			}

			/** if logging */
			if (isLogging())
			{
				smimeStream = new LoggingInputStream(smimeStream, logger, ".sign", this.mimeHeaders);
			}
		}

		/** compression of signed or plain content required */
		if (compress && !compressFirst)
		{
			/** compression of plain or signed content required */
			logMessage(logger, 2, "Compression enabled");
			logMessage(logger, 1, "Beginning compression");

			/** start compressed data with signed or plain source data */
			smimeStream = new CompressedDataStream(smimeStream, this.mimeHeaders, logger);

			/** assign the headers and encode the data if requested */
			boolean encodeData = encode && (!encrypt);
			// Base64 is applied here only when no encryption follows.
			this.mimeHeaders = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"\r\n";
			this.mimeHeaders += "Content-Disposition: attachment; filename=smime.p7z\r\n";
			this.mimeHeaders += "Content-Transfer-Encoding: " + (encodeData ? "base64" : "binary") + "\r\n\r\n";

			/** push b64 encoding now */
			if (encodeData)
			{
				smimeStream = new Base64Stream(smimeStream);
			}

			/** if logging */
			if (isLogging())
			{
				smimeStream = new LoggingInputStream(smimeStream, logger, ".compress", this.mimeHeaders);
			}

			/** no need to re-construct the content stream */
		}

		/** encryption required */
		if (encrypt)
		{

			/** encryption of plain, compressed, and/or signed data required */
			logMessage(logger, 1, "Beginning encryption");

			/** install the encryption process */
			smimeStream = new EnvelopedDataStream(smimeStream, this.mimeHeaders, recipientCerts, recipientCerts.size(), cipherName, keyLength,
					encryptionEnabled, hashAlgorithm, keyWrapParam, macParam, encryptionLevel, logger);

			/** describe the data */
			this.mimeHeaders = "Mime-Version: 1.0\r\n";
			this.mimeHeaders += "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\r\n";
			// Nothing wraps the encrypted stream, so when encode is set, base64 is always the
			// outermost layer.
			if (encode)
			{
				this.mimeHeaders += "Content-Transfer-Encoding: base64\r\n";
			}
			// Every header block ends with a blank line that separates it from the body.
			this.mimeHeaders += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";

			/** override some settings for authenticated encodings */
			if (cipherName.equals("2.16.840.1.101.3.4.1.6") || cipherName.equals("2.16.840.1.101.3.4.1.26")
					|| cipherName.equals("2.16.840.1.101.3.4.1.46"))
			{
				this.mimeHeaders = this.mimeHeaders.replace("smime-type=enveloped-data", "smime-type=authEnveloped-data");
			}

			/** encoding of encrypted data required */
			if (encode)
			{
				smimeStream = new Base64Stream(smimeStream);
			}

			/** if logging */
			if (isLogging())
			{
				smimeStream = new LoggingInputStream(smimeStream, logger, ".encrypt", this.mimeHeaders);
			}
		}

		/** return whatever stream was generated */
		return smimeStream;
	}

	//
	// Private Methods
	//

	/**
	 * Determine the micalg name of the hash algorithm specified by the given hash method identifier.
	 * 
	 * @param hashMethod
	 * 
	 * @return the name of the hash algorithm
	 */
	private static String hashName(int hashMethod)
	{
		// Reverse of hashId: 1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5 sha-384, 6 sha-512. Any other
		// id gives an empty name.
		String hashAlg = "";
		if (hashMethod == 1)
		{
			hashAlg = "sha1";
		}
		else if (hashMethod == 2)
		{
			hashAlg = "md5";
		}
		else if (hashMethod == 4)
		{
			hashAlg = "sha-256";
		}
		else if (hashMethod == 5)
		{
			hashAlg = "sha-384";
		}
		else if (hashMethod == 6)
		{
			hashAlg = "sha-512";
		}
		else if (hashMethod == 3)
		{
			hashAlg = "sha-224";
		}
		return hashAlg;
	}

	/**
	 * Determine the hash method specified by either the algorithm name or OID.
	 * 
	 * @param hashAlg
	 *            the name of the hash algorithm (sha1, sha-1, md5, sha-256, sha-384, sha-512, sha-224) or the associated OID.
	 * 
	 * @return the hash method identifier
	 * 
	 * @throws CryptoException
	 *             if the algorithm is not recognized
	 */
	private static int hashId(String hashAlg)
	{
		// Names compare case-insensitively and OIDs exactly. Unknown input throws instead of
		// returning 0.
		int hashMethod = 0;
		if (hashAlg.toLowerCase().equals("sha1") || hashAlg.toLowerCase().equals("sha-1") || hashAlg.equals("1.3.14.3.2.26"))
		{
			hashMethod = 1;
		}
		else if (hashAlg.toLowerCase().equals("md5") || hashAlg.equals("1.2.840.113549.2.5"))
		{
			hashMethod = 2;
		}
		else if (hashAlg.toLowerCase().equals("sha-256") || hashAlg.equals("2.16.840.1.101.3.4.2.1"))
		{
			hashMethod = 4;
		}
		else if (hashAlg.toLowerCase().equals("sha-384") || hashAlg.equals("2.16.840.1.101.3.4.2.2"))
		{
			hashMethod = 5;
		}
		else if (hashAlg.toLowerCase().equals("sha-512") || hashAlg.equals("2.16.840.1.101.3.4.2.3"))
		{
			hashMethod = 6;
		}
		else if (hashAlg.toLowerCase().equals("sha-224") || hashAlg.equals("2.16.840.1.101.3.4.2.4"))
		{
			hashMethod = 3;
		}
		else
		{
			throw new CryptoException(10194, "Unrecognized hash algorithm.");
		}
		return hashMethod;
	}

	/**
	 * Calculates a boundary between signed mime sections.
	 */
	private String createBoundary()
	{
		// The boundary depends only on this object's hashCode: it is the hex digest prefixed with
		// "boundary".
		byte[] random = CoreUtils.toBytes(hashCode());

		HashEngine md5 = new HashEngine(null, new Object());

		md5.update(random);
		try
		{
			md5.setMode(1);
			md5.setFormat(2);
		}
		catch (CryptoException e)
		{
		}

		return "boundary" + CoreUtils.toHex(md5.digest());
	}

	/**
	 * Log the given message at the given level.
	 * 
	 * @param logger
	 *            the target for the logging
	 * @param level
	 *            the level at which to log the message
	 * @param msg
	 *            the message to log
	 */
	private static void logMessage(MimeLogger logger, int level, String msg)
	{
		// A message is logged only when the logger level is at least the message level, so level 2
		// messages need a logger level of 2 or more.
		if (logger != null && logger.getLevel() >= level && logger.isEnabled())
		{
			logger.log(level, msg, "INFO");
		}
	}
}
