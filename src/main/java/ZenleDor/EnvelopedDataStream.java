/*
 * Encrypts an entity for recipient certificates as CMS with Bouncy Castle. encode builds a content
 * encryptor from cipherOid and keyLength. It adds one key-transport recipient per certificate to
 * an enveloped-data generator, or to an authEnveloped-data generator when the cipher's name starts
 * with AESGCM, and returns the DER encoding. Any failure leaves encode as an IOException.
 */
package ZenleDor;

import java.io.IOException;
import java.io.InputStream;
import java.security.spec.MGF1ParameterSpec;
import java.util.Vector;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;

/**
 * Reads the headers and the stream it wraps as CMS enveloped-data for the recipients' certificates,
 * or as authEnveloped-data for the AES-GCM ids. A key wrap parameter naming OAEP wraps the key by
 * RSAES-OAEP with the hash algorithm, else by RSA PKCS#1 v1.5.
 */
class EnvelopedDataStream extends ContentStream {
	/**
	 * Holds CertificateEntry objects; only the first count of them are read.
	 */
	private final Vector recipients;
	private final int count;
	private final String cipherOid;
	private final int keyLength;
	private final String hashAlgorithm;
	private final String keyWrapParam;

	/** encryptionEnabled, macParam, the level and the logger are not read. */
	EnvelopedDataStream(InputStream in, String headers, Vector recipients, int count, String cipherOid, int keyLength,
			boolean encryptionEnabled, String hashAlgorithm, String keyWrapParam, String macParam, int encryptionLevel, MimeLogger logger) {
		super(in, headers, 0);
		this.recipients = recipients;
		this.count = count;
		this.cipherOid = cipherOid;
		this.keyLength = keyLength;
		this.hashAlgorithm = hashAlgorithm;
		this.keyWrapParam = keyWrapParam;
	}

	@Override
	protected byte[] encode(byte[] entity) throws IOException {
		try {
			ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(cipherOid);
			// A keyLength of 0 or less leaves the key size to the builder's default for the
			// algorithm.
			JceCMSContentEncryptorBuilder cipher = keyLength > 0 ? new JceCMSContentEncryptorBuilder(oid, keyLength) : new JceCMSContentEncryptorBuilder(oid);
			// Both generators are built, but only the one chosen here receives recipients and
			// generates.
			boolean auth = AlgorithmIds.toName(cipherOid).startsWith("AESGCM");
			CMSEnvelopedDataGenerator enveloped = new CMSEnvelopedDataGenerator();
			CMSAuthEnvelopedDataGenerator authEnveloped = new CMSAuthEnvelopedDataGenerator();
			for (int i = 0; i < count; i++) {
				CertificateEntry recipient = (CertificateEntry) recipients.get(i);
				JceKeyTransRecipientInfoGenerator info;
				if (keyWrapParam != null && keyWrapParam.toLowerCase().contains("oaep")) {
					// Turns the hash name into the JCA form: "sha-256" becomes "SHA-256", then
					// "SHA256", then "SHA-256" again, and "sha1" becomes "SHA-1".
					String hash = hashAlgorithm.toUpperCase().replace("-", "").replaceFirst("^SHA", "SHA-");
					// MGF1 uses the same hash as OAEP, with the default empty label.
					info = new JceKeyTransRecipientInfoGenerator(recipient.certificate, new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(
							PKCSObjectIdentifiers.id_RSAES_OAEP, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT)));
				} else {
					info = new JceKeyTransRecipientInfoGenerator(recipient.certificate);
				}
				(auth ? authEnveloped : enveloped).addRecipientInfoGenerator(info);
			}
			CMSProcessableByteArray data = new CMSProcessableByteArray(entity);
			// Authenticated generation takes an OutputAEADEncryptor, so the built encryptor is
			// cast to that type here.
			return auth ? authEnveloped.generate(data, (OutputAEADEncryptor) cipher.build()).getEncoded()
					: enveloped.generate(data, cipher.build()).getEncoded();
		} catch (Exception e) {
			// Catches runtime failures as well as checked ones and keeps the cause, with the
			// message from ProtocolException.describe.
			throw new IOException(ProtocolException.describe(e), e);
		}
	}
}
