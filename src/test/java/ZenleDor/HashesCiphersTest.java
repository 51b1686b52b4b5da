/*
 * Tests run hash, HMAC and cipher wrappers on small inputs and compare hex or Base64 output with
 * fixed expected values. Digests are chosen by name, fed through update calls whose last flag
 * marks the final piece, and read back with getResult; copy forks a running digest, and unknown
 * names raise CryptoException. Other tests round-trip an AES-256 helper built from a secret, a
 * payload envelope, RSA encryption and signature checks, and digest parameters chosen by hash
 * algorithm number.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;

public class HashesCiphersTest {
	static byte[] b(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String hex(byte[] b) {
		return HexFormat.of().formatHex(b);
	}

	static String digest(String name, String data) {
		// The whole string goes in with the final flag set, so the result is ready after one call;
		// data.length() equals the byte count only for ASCII input.
		MessageDigestWrapper d = new MessageDigestWrapper();
		d.setAlgorithm(name);
		d.update(b(data), 0, data.length(), true);
		return hex(d.getResult());
	}

	@Test
	public void digestByName() {
		MessageDigestWrapper d = new MessageDigestWrapper();
		d.setAlgorithm("md5sha1");
		// The input abc arrives in two updates and only the second is final; the expected value is
		// the same one the cascade digest test expects.
		d.update(b("a"), 0, 1, false);
		d.update(b("bc"), 0, 2, true);
		assertEquals("900150983cd24fb0d6963f7d28e17f72a9993e364706816aba3e25717850c26c9cd0d89d", hex(d.getResult()));
		assertEquals("4e03657aea45a94fc7d47ba826c8d667c0d1e6e33a64a036ec44f58fa12d6c45", digest("keccak256", "abc"));
		assertEquals("5881092dd818bf5cf8a3ddb793fbcba74097d5c526a6d35f97b83351940f2cc8", digest("shake128", "abc"));
		try {
			d.setAlgorithm("sha0");
			fail();
		} catch (CryptoException e) {
			assertTrue(e.getMessage().contains("sha0"));
		}
	}

	@Test
	public void copyGoesOnFromTheSameStateAndOnlyForItsDigests() {
		MessageDigestWrapper d = new MessageDigestWrapper();
		d.setAlgorithm("sha-1");
		// Offset 1 and length 1 feed only the a of xa; the copy then continues with bc, so it must
		// match a fresh digest of abc, and the zz sent to d does not reach it.
		d.update(b("xa"), 1, 1, false);
		DigestEngine c = d.copy();
		d.update(b("zz"), 0, 2, true);
		c.update(b("bc"), 0, 2, true);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(c.getResult()));
		d.reset();
		d.update(b("abc"), 0, 3, true);
		assertEquals(hex(c.getResult()), hex(d.getResult()));
		// For md5sha1, copy throws ProtocolException, so copying works only for some algorithms.
		d.setAlgorithm("md5sha1");
		try {
			d.copy();
			fail();
		} catch (ProtocolException e) {
			assertEquals("Cannot create hash algorithm.", e.getMessage());
		}
	}

	@Test
	public void cascadeDigestIsMd5ThenSha1() {
		CascadeDigest h = new CascadeDigest();
		// transformBlock is given a null output buffer and only absorbs the byte;
		// transformFinalBlock adds the rest before getHash.
		h.transformBlock(b("a"), 0, 1, null, 0);
		h.transformFinalBlock(b("bc"), 0, 2);
		assertEquals("900150983cd24fb0d6963f7d28e17f72a9993e364706816aba3e25717850c26c9cd0d89d", hex(h.getHash()));
	}

	@Test
	public void keyedHashByName() {
		KeyedHash h = new KeyedHash();
		// Algorithm names are accepted in either case, as HMACSHA256 and hmacripemd160 show, and a
		// second init replaces the earlier algorithm and key.
		h.init("HMACSHA256", b("Jefe"));
		h.update(b("what do ya want "), false);
		h.update(b("for nothing?"), true);
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex(h.getDigest()));
		h.init("hmacripemd160", b("key"));
		h.update(b("what do ya want for nothing?"), true);
		assertEquals("0e2a000007e9aca01bcc3818e651a083c0848d39", hex(h.getDigest()));
		try {
			h.init("hmacsha3", b("key"));
			fail();
		} catch (CryptoException e) {
			assertTrue(e.getMessage().contains("hmacsha3"));
		}
	}

	@Test
	public void aes256FromSecretIsOpensslEncAndBack() throws Exception {
		// A new cipher is built from the same secret for each call and the Base64 text is fixed,
		// so the same secret and text must give the same output.
		assertEquals("kVZKuVq1Yk+d5AiLAa3gER==", Aes256Cipher.fromSecret("secret").encrypt("hello"));
		assertEquals("hello", Aes256Cipher.fromSecret("secret").decrypt("kVZKuVq1Yk+d5AiLAa3gER=="));
		// three blocks: update gives the first two
		assertEquals("a text longer than one block of sixteen",
				Aes256Cipher.fromSecret("secret").decrypt("EXb+mG1in6sjag67YNZ9D5/OQNMwLHTaiLxgnrPhvVj+SY7uTsmn1CLEwCmDLoOB"));
	}

	@Test
	public void payloadEnvelopeRoundTrip() throws Exception {
		byte[] key = new byte[32];
		Arrays.fill(key, (byte) 7);
		byte[] data = b("twenty-nine bytes of payload!");
		PayloadCipher p = new PayloadCipher();
		// The key is 32 bytes of 7; the 29-byte payload comes back as 77 bytes, which is 48 bytes
		// added around it.
		byte[] enc = p.encrypt(key, data);
		assertEquals(77, enc.length);
		assertArrayEquals(data, p.decrypt(key, enc));
	}

	@Test
	public void cryptoProviderEncryptsAndVerifiesWithRsa() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		byte[] msg = b("message");
		CryptoProvider p = new CryptoProvider();
		p.setKey(new CryptoKey(pair.getPublic()));
		// Mode 1 encrypts with the public key; after the private key is set, mode 2 on the
		// ciphertext returns the message.
		byte[] enc = p.encrypt(msg, "RSA/ECB/PKCS1Padding", 1);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(pair.getPrivate());
		s.update(msg);
		byte[] sig = s.sign();
		// Verification uses the public key held by the provider, and a different message fails
		// against the same signature.
		assertTrue(p.verify(msg, sig, "SHA256withRSA"));
		assertFalse(p.verify(b("other"), sig, "SHA256withRSA"));
		p.setKey(new CryptoKey(pair.getPrivate()));
		assertArrayEquals(msg, p.encrypt(enc, "RSA/ECB/PKCS1Padding", 2));
	}

	@Test
	public void digestParametersPickTheFieldByHashAlgorithm() {
		DigestParameters p = new DigestParameters();
		// With the default hash algorithm getDigest returns the salt and algorithm 1 switches it
		// to the nonce; setting 3 fails with code 202 and keeps algorithm 1, so the nonce is still
		// returned.
		p.setSalt("s");
		p.setNonce("n");
		assertEquals("s", p.getDigest());
		p.setHashAlgorithm(1);
		assertEquals("n", p.getDigest());
		try {
			p.setHashAlgorithm(3);
			fail();
		} catch (ProtocolException e) {
			assertEquals(202, e.getCode());
		}
		assertEquals("n", p.getDigest());
	}
}
