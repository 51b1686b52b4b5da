package ZenleDor;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate, with the private key that signs for it when it is a signer's.
 */
class CertificateEntry {
	final X509Certificate certificate;
	final PrivateKey privateKey;

	CertificateEntry(X509Certificate certificate) {
		this(certificate, null);
	}

	CertificateEntry(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}
}
