/*
 * Computes a keyed hash (HMAC) over bytes fed in one or more calls. init picks one of seven
 * algorithm classes by a case-insensitive name, keys it and resets it; update then streams data
 * into it, and a final update stores the finished digest, which getDigest returns. init must run
 * before update or reset, because hashAlgorithm stays null until then.
 */
package ZenleDor;

/**
 * <p>
 * Computes HMAC digests of the supported hash types.
 * </p>
 *
 */
public class KeyedHash
  implements KeyedHashProvider {

  private HashAlgorithm hashAlgorithm;
  /**
   * Starts as an empty array, so getDigest returns zero bytes until an update with isFinal true
   * has run.
   */
  private byte[] digest = new byte[0];

  /**
   * <p>
   * Constructor for KeyedHash.
   * </p>
   */
  public KeyedHash() {
  }

  /** {@inheritDoc} */
  @Override
  public void init(String hashType, byte[] key)
    throws CryptoException {

    // Create the HMAC for the given hashType, keyed with the given key.

    String lowerType = hashType.toLowerCase();

    // The name is matched in lower case, so "HMACSHA1" and "HmacSha1" select the same algorithm.
    if (lowerType.equals("hmacsha1")) {
      hashAlgorithm = new HmacSha1(key);
    }
    else if (lowerType.equals("hmacmd5")) {
      hashAlgorithm = new HmacMd5(key);
    }
    else if (lowerType.equals("hmacsha256")) {
      hashAlgorithm = new HmacSha256(key);
    }
    else if (lowerType.equals("hmacsha224")) {
      hashAlgorithm = new HmacSha224(key);
    }
    else if (lowerType.equals("hmacsha384")) {
      hashAlgorithm = new HmacSha384(key);
    }
    else if (lowerType.equals("hmacsha512")) {
      hashAlgorithm = new HmacSha512(key);
    }
    else if (lowerType.equals("hmacripemd160")) {
      hashAlgorithm = new HmacRipemd160(key);
    }
    else {
      throw new CryptoException("Could not create keyed hash algorithm: " +
        "\"" + hashType + "\" not supported.");
    }

    // The fresh algorithm is reset, so the first update starts from a clean state.
    hashAlgorithm.reset();
  }

  /** {@inheritDoc} */
  @Override
  public void update(byte[] text, boolean isFinal)
    throws CryptoException {

    if (isFinal) {
      hashAlgorithm.transformFinalBlock(text, 0, text.length);
      // Only a final update replaces the digest; non-final updates leave the previous digest in
      // place.
      digest = hashAlgorithm.getHash();
    }
    else {
      hashAlgorithm.transformBlock(text, 0, text.length, null, 0);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void reset()
    throws CryptoException {
    // Resets the running hash but leaves the last digest, so getDigest still returns it.
    hashAlgorithm.reset();
  }

  /** {@inheritDoc} */
  @Override
  public byte[] getDigest() {
    return digest;
  }
}
