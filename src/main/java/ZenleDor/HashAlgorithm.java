package ZenleDor;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A digest or keyed hash (HMAC) by its JCA name, from Bouncy Castle where the JDK has none. A hash made of
 * other hashes overrides updateDigest, computeDigest and initEngines. update, updateFinal and init are
 * transformBlock, transformFinalBlock and reset under the names MessageDigestWrapper uses.
 */
public abstract class HashAlgorithm implements Cloneable {
	private static final Provider BC = new BouncyCastleProvider();
	protected int hashSizeValue;
	protected byte[] hashValue;
	private MessageDigest digest;
	private Mac mac;

	protected HashAlgorithm() {
	}

	protected HashAlgorithm(String name) {
		select(name);
	}

	protected HashAlgorithm(String name, byte[] key) {
		try {
			try {
				mac = Mac.getInstance(name);
			} catch (NoSuchAlgorithmException e) {
				mac = Mac.getInstance(name, BC);
			}
			mac.init(new SecretKeySpec(key, name));
		} catch (GeneralSecurityException e) {
			throw new CryptoException(StringUtils.describe(e));
		}
		hashSizeValue = mac.getMacLength() * 8;
	}

	/** Takes a new engine for the digest of this name. */
	protected void select(String name) {
		try {
			try {
				digest = MessageDigest.getInstance(name);
			} catch (NoSuchAlgorithmException e) {
				digest = MessageDigest.getInstance(name, BC);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(StringUtils.describe(e));
		}
		hashSizeValue = digest.getDigestLength() * 8;
	}

	protected void updateDigest(byte[] data, int offset, int len) {
		if (mac != null)
			mac.update(data, offset, len);
		else
			digest.update(data, offset, len);
	}

	protected byte[] computeDigest() {
		return mac != null ? mac.doFinal() : digest.digest();
	}

	public void initEngines() {
		if (mac != null)
			mac.reset();
		else
			digest.reset();
	}

	/** Hashes the bytes and copies them to output, unless output is null or the same place. */
	public void transformBlock(byte[] input, int offset, int len, byte[] output, int outOffset) {
		updateDigest(input, offset, len);
		if (output != null && (output != input || outOffset != offset))
			System.arraycopy(input, offset, output, outOffset, len);
	}

	public void transformFinalBlock(byte[] input, int offset, int len) {
		updateDigest(input, offset, len);
		hashValue = computeDigest();
	}

	public byte[] getHash() {
		return hashValue;
	}

	public void reset() {
		initEngines();
	}

	public void init() {
		initEngines();
	}

	public void update(byte[] input, int offset, int len, byte[] output, int outOffset) {
		transformBlock(input, offset, len, output, outOffset);
	}

	public void updateFinal(byte[] input, int offset, int len) {
		transformFinalBlock(input, offset, len);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		HashAlgorithm copy = (HashAlgorithm) super.clone();
		if (digest != null)
			copy.digest = (MessageDigest) digest.clone();
		if (mac != null)
			copy.mac = (Mac) mac.clone();
		return copy;
	}
}
