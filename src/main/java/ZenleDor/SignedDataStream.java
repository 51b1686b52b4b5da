package ZenleDor;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Reads a MIME entity as CMS signed-data that holds it, signed by each signer (empty slots are
 * skipped). Hash methods 1 to 6 are SHA-1, MD5, SHA-224, SHA-256, SHA-384 and SHA-512. A signer
 * is named by its subject key id, or by issuer and serial number with includeIssuer.
 */
class SignedDataStream extends ContentStream {
	protected String contentTypeOid;
	protected boolean includeCerts = true;
	private final boolean signingTime;
	private final boolean smimeCaps;
	private final int hashMethod;
	private final Vector signers;
	private final boolean checkValid;
	private final boolean includeIssuer;

	/** contentType, the level and the logger are not read: the content type attribute is always signed. */
	SignedDataStream(ContentStream content, boolean signingTime, boolean smimeCaps, boolean contentType, int hashMethod, Vector signers,
			boolean checkValid, boolean includeIssuer, int signingLevel, String contentTypeOid, MimeLogger logger) {
		super(content, "", hashMethod);
		this.signingTime = signingTime;
		this.smimeCaps = smimeCaps;
		this.hashMethod = hashMethod;
		this.signers = signers;
		this.checkValid = checkValid;
		this.includeIssuer = includeIssuer;
		this.contentTypeOid = contentTypeOid;
	}

	@Override
	protected byte[] encode(byte[] entity) throws IOException {
		return sign(entity, true);
	}

	/** The signed-data of entity; it holds entity when encapsulate is set. */
	protected byte[] sign(byte[] entity, boolean encapsulate) throws IOException {
		try {
			String digest = new String[] { "SHA1", "MD5", "SHA224", "SHA256", "SHA384", "SHA512" }[hashMethod - 1];
			JcaSignerInfoGeneratorBuilder info = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.setSignedAttributeGenerator(attributes());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			for (Object o : signers) {
				if (o == null) {
					continue;
				}
				CertificateEntry signer = (CertificateEntry) o;
				X509Certificate cert = signer.certificate;
				if (checkValid) {
					cert.checkValidity();
				}
				String key = signer.privateKey.getAlgorithm();
				ContentSigner cs = new JcaContentSignerBuilder(digest + "with" + (key.equals("EC") ? "ECDSA" : key)).build(signer.privateKey);
				generator.addSignerInfoGenerator(includeIssuer ? info.build(cs, cert) : info.build(cs, subjectKeyId(cert)));
				if (includeCerts) {
					generator.addCertificate(new JcaX509CertificateHolder(cert));
				}
			}
			return generator.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier(contentTypeOid), entity), encapsulate).getEncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(ProtocolException.describe(e), e);
		}
	}

	/** The standard signed attributes, with the S/MIME capabilities when asked and without the signing time unless asked. */
	private CMSAttributeTableGenerator attributes() {
		ASN1EncodableVector table = new ASN1EncodableVector();
		if (smimeCaps) {
			SMIMECapabilityVector caps = new SMIMECapabilityVector();
			caps.addCapability(SMIMECapability.aES256_CBC);
			caps.addCapability(SMIMECapability.aES192_CBC);
			caps.addCapability(SMIMECapability.aES128_CBC);
			caps.addCapability(SMIMECapability.dES_EDE3_CBC);
			caps.addCapability(SMIMECapability.rC2_CBC, 128);
			table.add(new SMIMECapabilitiesAttribute(caps));
		}
		DefaultSignedAttributeTableGenerator standard = new DefaultSignedAttributeTableGenerator(new AttributeTable(table));
		return params -> signingTime ? standard.getAttributes(params) : standard.getAttributes(params).remove(CMSAttributes.signingTime);
	}

	/** The certificate's subject key id, or the SHA-1 of its public key when it names none. */
	private static byte[] subjectKeyId(X509Certificate cert) throws IOException {
		byte[] ext = cert.getExtensionValue("2.5.29.14");
		if (ext != null) {
			return ASN1OctetString.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getOctets();
		}
		try {
			return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(cert.getPublicKey()).getKeyIdentifier();
		} catch (Exception e) {
			throw new IOException(ProtocolException.describe(e), e);
		}
	}
}
