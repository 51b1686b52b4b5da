/*
 * Checks S/MIME wrapping and CMS reading against Bouncy Castle. It covers SmimeSession signing in
 * detached and encapsulated form, encryption to recipients, compression read back by
 * ContentDecoder, CmsDecryptor's recipient listing from DER, PEM or base64 input, the PEM filter,
 * and DER encoding of RSA key parameters. All tests share one lazily made RSA key pair and
 * self-signed certificate, used as both signer and sole recipient so Bouncy Castle can verify or
 * decrypt. Strings carry bytes through ISO-8859-1, which maps each byte to one char and back, so
 * binary DER survives the trip.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class SmimeCmsTest {
	static final String HEADERS = "Content-Type: text/plain\r\n\r\n";
	static final String TEXT = "Hello S/MIME\r\nsecond line\r\n";
	/**
	 * Headers and text together form the MIME entity that signing and encryption cover and that
	 * decoding must yield.
	 */
	static final byte[] ENTITY = bytes(HEADERS + TEXT);
	static KeyPair keys;
	static X509Certificate cert;

	/** A self-signed certificate of C=US, O=Org, CN=Test with a subject key id. */
	static synchronized X509Certificate cert() throws Exception {
		if (cert == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			keys = g.generateKeyPair();
			X500Name name = new X500Name("C=US,O=Org,CN=Test");
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(7), new Date(System.currentTimeMillis() - 60000),
					new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
			b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
			cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		}
		return cert;
	}

	static SmimeSession session() throws Exception {
		SmimeSession s = new SmimeSession(null);
		// cert() is evaluated before keys.getPrivate() in this argument list, so keys is already
		// set when it is read.
		s.setSignerCert(new CertificateEntry(cert(), keys.getPrivate()));
		Vector recipients = new Vector();
		recipients.add(new CertificateEntry(cert()));
		s.setRecipientCerts(recipients);
		return s;
	}

	static String wrap(SmimeSession s, boolean encrypt, boolean compress, boolean sign, boolean encode) throws IOException {
		return new String(s.wrap(new ByteArrayInputStream(bytes(TEXT)), encrypt, compress, sign, HEADERS, encode, 4).readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static SignerInformation verified(CMSSignedData signed) throws Exception {
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert())));
		return signer;
	}

	@Test
	public void signsDetachedAndEncapsulated() throws Exception {
		SmimeSession s = session();
		String body = wrap(s, false, false, true, false);
		assertTrue(s.getMimeHeaders().contains("multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256"));
		// The boundary is taken from the header's boundary parameter so the parts can be located
		// in the body.
		String boundary = s.getMimeHeaders().replaceAll("(?s).*boundary=\"([^\"]+)\".*", "$1");
		// The first part must be the entity byte for byte, since the detached signature covers
		// exactly these bytes.
		assertTrue(body.startsWith("--" + boundary + "\r\n" + new String(ENTITY, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "\r\n"));
		assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
		String part = body.substring(body.indexOf("application/pkcs7-signature"));
		// The base64 signature lies between the blank line after the part's headers and the
		// closing boundary.
		String signature = part.substring(part.indexOf("\r\n\r\n") + 4, part.indexOf("\r\n--" + boundary));
		CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(ENTITY), Base64.getMimeDecoder().decode(signature));
		SignerInformation signer = verified(detached);
		// SHA-256 digest, matching micalg=sha-256; by default the signer is named by subject key
		// id, a signing time is signed and no certificate is embedded.
		assertEquals("2.16.840.1.101.3.4.2.1", signer.getDigestAlgOID());
		assertArrayEquals(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()).getKeyIdentifier(), signer.getSID().getSubjectKeyIdentifier());
		assertNotNull(signer.getSignedAttributes().get(CMSAttributes.signingTime));
		assertTrue(detached.getCertificates().getMatches(null).isEmpty());

		// Encapsulated, with the issuer included and no signing time: the signer is then named by
		// issuer and serial 7, and one certificate is embedded.
		s = session();
		s.setDetachedSignature(false);
		s.setIncludeIssuer(true);
		s.setIncludeSigningTime(false);
		body = wrap(s, false, false, true, true);
		assertTrue(s.getMimeHeaders().contains("smime-type=signed-data") && s.getMimeHeaders().contains("base64"));
		CMSSignedData signed = new CMSSignedData(Base64.getMimeDecoder().decode(body));
		assertArrayEquals(ENTITY, (byte[]) signed.getSignedContent().getContent());
		signer = verified(signed);
		assertEquals(BigInteger.valueOf(7), signer.getSID().getSerialNumber());
		assertNull(signer.getSignedAttributes().get(CMSAttributes.signingTime));
		assertEquals(1, signed.getCertificates().getMatches(null).size());
	}

	@Test
	public void encryptsForRecipients() throws Exception {
		SmimeSession s = session();
		// An AES-CBC cipher yields enveloped-data that the recipient's private key opens back to
		// the entity.
		s.setCipherName("AESCBC256");
		String body = wrap(s, true, false, false, true);
		assertTrue(s.getMimeHeaders().contains("smime-type=enveloped-data"));
		RecipientInformation r = new CMSEnvelopedData(Base64.getMimeDecoder().decode(body)).getRecipientInfos().getRecipients().iterator().next();
		assertArrayEquals(ENTITY, r.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate())));

		s = session();
		s.setCipherName(String.join(".", "2.16.840.1.101.3.4.1", "46")); // not an interned literal
		// An AES-GCM OID as cipher name with RSAES-OAEP key wrap yields authEnveloped-data, here
		// raw DER because encode is false.
		s.setKeyWrapParam("RSAES-OAEP");
		body = wrap(s, true, false, false, false);
		assertTrue(s.getMimeHeaders().contains("smime-type=authEnveloped-data"));
		r = new CMSAuthEnvelopedData(bytes(body)).getRecipientInfos().getRecipients().iterator().next();
		assertEquals("1.2.840.113549.1.1.7", r.getKeyEncryptionAlgOID());
		assertArrayEquals(ENTITY, r.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate()).setProvider(new BouncyCastleProvider())));

		// Cipher names are normalized: an RC2 OID and a lower-case dashed name map to RC2CBC
		// forms, and a bare aes maps to AESCBC128.
		s.setCipherName("1.2.840.113549.3.2");
		assertEquals("RC2CBC128", s.getCipherName());
		s.setCipherName("rc2-cbc-64");
		assertEquals("RC2CBC64", s.getCipherName());
		s.setCipherName("aes");
		assertEquals("AESCBC128", s.getCipherName());
	}

	@Test
	public void compressesForContentDecoder() throws Exception {
		SmimeSession s = session();
		String body = wrap(s, false, true, false, true);
		CodecsTest.Target t = new CodecsTest.Target();
		// The decoder gets the session's MIME headers, and the decoded entity must come out in
		// t.text.
		ContentDecoder d = new ContentDecoder(t, s.getMimeHeaders(), false);
		d.decompress(bytes(body), 0, body.length());
		d.finish();
		assertArrayEquals(ENTITY, t.text.toByteArray());

		// base64 input is decoded before it is compressed
		s = session();
		// The output is raw DER, since encode is false, read by a decoder given no headers; it
		// lands in t.binary with the headers still in front of the decoded text.
		s.setDecodeTransfer(true);
		String headers = "Content-Transfer-Encoding: base64\r\n\r\n";
		InputStream in = s.wrap(new ByteArrayInputStream(bytes(Base64.getMimeEncoder().encodeToString(bytes("plain text")))), false, true, false,
				headers, false, 0);
		t = new CodecsTest.Target();
		d = new ContentDecoder(t, "", true);
		byte[] der = in.readAllBytes();
		d.decompress(der, 0, der.length);
		d.finish();
		assertEquals(headers + "plain text", new String(t.binary.toByteArray(), StandardCharsets.ISO_8859_1));
	}

	/** Reads at most 7 bytes at a time. */
	static InputStream sevens(byte[] data) {
		// Only the array read is capped, so the decryptor must handle data split across many short
		// reads.
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 7));
			}
		};
	}

	static List<String> recipients(byte[] data, boolean raw) {
		List<String> seen = new ArrayList<>();
		// Each recipient is reported as issuer, subject key id, encrypted key and algorithm joined
		// by bars, in the order the DER lists them.
		CmsDecryptor d = new CmsDecryptor((issuer, ski, key, alg) -> seen.add(issuer + "|" + ski + "|" + key + "|" + alg));
		// Raw mode reports the content cipher by its OID instead of a name, as the
		// 2.16.840.1.101.3.4.1.42 case shows.
		d.setUseRawAlgorithmId(raw);
		d.decrypt("x", sevens(data));
		return seen;
	}

	/** What the callback must be told of each recipient, by Bouncy Castle's reading of der. */
	static List<String> expected(byte[] der, String ski, String alg) {
		List<String> list = new ArrayList<>();
		for (ASN1Encodable r : EnvelopedData.getInstance(ContentInfo.getInstance(der).getContent()).getRecipientInfos()) {
			KeyTransRecipientInfo info = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(r).getInfo());
			// A tagged identifier is a subject key id, so the issuer is empty; otherwise the
			// issuer comes as CR-LF separated names in reverse order, with the ski empty. The
			// encrypted key appears as upper-case hex.
			list.add((info.getRecipientIdentifier().isTagged() ? "|" + ski : "CN=Test\r\nO=Org\r\nC=US|") + "|"
					+ HexFormat.of().withUpperCase().formatHex(info.getEncryptedKey().getOctets()) + "|" + alg);
		}
		return list;
	}

	@Test
	public void listsRecipients() throws Exception {
		String ski = HexFormat.of().withUpperCase().formatHex(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(cert().getPublicKey()).getKeyIdentifier());
		CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
		g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert()));
		// Twenty recipients by subject key id after one by issuer and serial make the DER long, so
		// the 7-byte reads split it in many places.
		for (int i = 0; i < 20; i++)
			g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(HexFormat.of().parseHex(ski), cert().getPublicKey()));
		byte[] der = g.generate(new CMSProcessableByteArray(ENTITY), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
		String pem = "-----BEGIN CMS-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der) + "\n-----END CMS-----\n";
		// Raw DER, PEM with CMS markers and bare base64 must all give the same list.
		for (byte[] input : new byte[][] { der, bytes(pem), bytes(Base64.getMimeEncoder().encodeToString(der)) }) {
			assertEquals(expected(der, ski, "AESCBC256"), recipients(input, false));
		}
		assertEquals(expected(der, ski, "2.16.840.1.101.3.4.1.42"), recipients(der, true));

		SmimeSession s = session();
		s.setCipherName("RC2CBC40");
		// The RC2CBC40 cipher set on the session must be reported by that name.
		der = Base64.getMimeDecoder().decode(wrap(s, true, false, false, true));
		assertEquals(expected(der, ski, "RC2CBC40"), recipients(der, false));

		// Content typed as signed-data inside the envelope must be refused with a DecryptException
		// carrying the code and message checked below.
		der = g.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier("1.2.840.113549.1.7.2"), ENTITY),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		try {
			recipients(der, false);
			fail();
		} catch (DecryptException e) {
			assertEquals(10192, e.getCode());
			assertTrue(e.getMessage().endsWith("(Code 10193)"));
		}
	}

	@Test
	public void pemFilterPassesOtherText() {
		// a first chunk that starts like the begin marker, then the rest: every byte comes out once
		CmsPemFilter f = new CmsPemFilter();
		byte[] data = bytes("-----BEGIN PKCS7-----\nMIIB\n");
		StringBuilder out = new StringBuilder();
		// The first chunk is 7 bytes and the second the rest: n is reset after i moves, so the
		// loop runs twice.
		for (int i = 0, n = 7; i < data.length; i += n, n = data.length - i) {
			// When process returns true its output buffer holds the bytes, otherwise the chunk
			// passes through as it is; a begin line of another type must come out unchanged either
			// way.
			if (f.process(data, i, n))
				out.append(new String(f.getOutputData(), f.getOutputOffset(), f.getOutputLength(), StandardCharsets.ISO_8859_1));
			else
				out.append(new String(data, i, n, StandardCharsets.ISO_8859_1));
		}
		assertEquals("-----BEGIN PKCS7-----\nMIIB\n", out.toString());
	}

	@Test
	public void encodesRsaKeyPieces() {
		BufferWriter w = new BufferWriter();
		new Mgf1AlgorithmParams().encode(w);
		// Default MGF1 parameters must encode to exactly these DER bytes.
		assertEquals("301606092a864886f70d010108300906052b0e03021a0500", HexFormat.of().formatHex(w.toByteArray()));

		OtherPrimeInfosSequence primes = new OtherPrimeInfosSequence();
		OtherPrimeInfo info = new OtherPrimeInfo();
		info.prime = BigInteger.valueOf(7);
		info.exponent = BigInteger.valueOf(3);
		info.coefficient = BigInteger.valueOf(5);
		primes.elements.add(info);
		w = new BufferWriter();
		primes.encode(w);
		// One prime entry of 7, 3 and 5 must encode to exactly these bytes.
		assertEquals("300b3009020107020103020105", HexFormat.of().formatHex(w.toByteArray()));
		// An element of another type in the sequence makes encode fail with ProtocolException code
		// 222.
		primes.elements.add(new Mgf1AlgorithmParams());
		try {
			primes.encode(new BufferWriter());
			fail();
		} catch (ProtocolException e) {
			assertEquals(222, e.getCode());
		}
	}
}
