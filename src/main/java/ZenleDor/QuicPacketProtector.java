/*
 * Holds the QUIC key material derived from one secret and uses it for packet encryption,
 * decryption and header-protection masking. fromSecret derives the key, IV and header key with
 * HKDF-Expand-Label and picks AES or ChaCha20 ciphers from the suite id. updateKeys derives the
 * next generation's secret with the "quic ku" label and keeps the old header key and header
 * cipher. Instances come only from fromSecret, since the constructor is private.
 */
package ZenleDor;

/**
 * Represents encryption details for sending and receiving packets
 */
class QuicPacketProtector {
  public byte []secret = Constants.EMPTY_BYTES;
  public byte []key = Constants.EMPTY_BYTES;
  public byte []iv = Constants.EMPTY_BYTES;
  public byte []headerKey = Constants.EMPTY_BYTES;
  public long largestPacketNumber = -1;

  private HeaderProtectionCipher headerCipher = null;
  private TlsCipherSuite cipherSuite = null;

  private QuicPacketProtector() {}

  /**
   * Computes the header protection mask from a ciphertext sample.
   * @param sample The sample bytes
   * @return The mask
   * @throws Exception For ChaCha in FIPS compliance mode.
   */
  public byte[] headerMask(byte[] sample) throws Exception {
    byte[] input;
    // The FIPS check comes first, so a ChaCha header cipher is not initialized in that mode.
    if (Constants.fipsMode && cipherSuite.getId() == 4867)
      throw new ProtocolException("ChaCha is not supported in FIPS compliance mode.");
    // For suite 4867 (chacha20Suite), the first 4 sample bytes, read as a number, are the block
    // counter and the bytes from offset 4 are the nonce. Encrypting five zero bytes then yields
    // the first five keystream bytes as the mask. Other suites encrypt the sample itself.
    if (cipherSuite.getId() == 4867) {
      long counter = ByteUtils.toLong(sample, 0, 4, true);
      byte[] nonce = ByteUtils.subArray(sample, 4, 12);
      ((ChaCha20Cipher)headerCipher).init(headerKey, nonce, counter);
      input = new byte[5];
    } else
      input = sample;
    
    return headerCipher.process(input, 0, input.length);
  }

  /**
   * Sets additional data, nonce and key on the shared cipherSuite right before encrypting, so the
   * two steps on one protector belong together.
   */
  public byte[] encrypt(byte[] plainText, byte[] nonce, byte[] additionalData, byte[] encryptionKey) throws Exception {
    cipherSuite.setParameters(additionalData, nonce, encryptionKey);
    return cipherSuite.encrypt(plainText);
  }

  /**
   * Passes null where encrypt passes a key.
   */
  public byte[] decrypt(byte[] cipherText, byte[] nonce, byte[] additionalData) throws Exception {
    cipherSuite.setParameters(additionalData, nonce, null);
    return cipherSuite.decrypt(cipherText);
  }

  /**
   * Create a new packet protector based on the cryptographic secret
   */
  public static QuicPacketProtector fromSecret(byte[] secret, TlsCipherSuite cipherSuite) throws Exception {
    QuicPacketProtector protector = new QuicPacketProtector();
    // Without a suite, the defaults are 16-byte keys, hash type 3, 12-byte IVs and suite id 4865,
    // matching the 128-bit AES suite built by aes128GcmSuite.
    int keyLength = cipherSuite == null ? 16 : cipherSuite.getKeyLength();
    int hashType = cipherSuite == null ? 3 : cipherSuite.getHashType();
    int ivLength = cipherSuite == null ? 12 : cipherSuite.getIvLength();

    // set protector key & IV
    protector.secret = secret;
    // Key, IV and header key come from the same secret under the labels "quic key", "quic iv" and
    // "quic hp"; the header key has the packet key's length.
    protector.key = hkdfExpandLabel(hashType, secret, "quic key", keyLength);
    protector.iv = hkdfExpandLabel(hashType, secret, "quic iv", ivLength);
    protector.headerKey = hkdfExpandLabel(hashType, secret, "quic hp", keyLength);

    // set header protection cipher
    int cipherSuiteId = cipherSuite == null ? 4865 : cipherSuite.getId();
    // Suites 4865 and 4866 use an AES header cipher and an AES-GCM packet suite chosen by key
    // length: 16 bytes gives the 128-bit suite, any other length the 256-bit one.
    if (cipherSuiteId == 4865 || cipherSuiteId == 4866) {
      CipherBuilder builder = CipherFactory.create("AES");
      builder.setMode(2);
      builder.setKeySize(keyLength * 8);
      builder.setKey(protector.headerKey);
      protector.headerCipher = builder.build();

      // set the packet cipher
      protector.cipherSuite = (keyLength == 16) ? aes128GcmSuite() : aes256GcmSuite();
      protector.cipherSuite.setKeys(protector.key, Constants.EMPTY_BYTES);
    } else if (cipherSuiteId == 4867) {
      CipherBuilder builder = CipherFactory.create("chacha20");
      builder.setKeySize(keyLength * 8);
      builder.setKey(protector.headerKey);
      protector.headerCipher = builder.build();

      // set the packet cipher
      protector.cipherSuite = chacha20Suite();
      protector.cipherSuite.setKeys(protector.key, Constants.EMPTY_BYTES);
    } else {
      // Reached only with a non-null suite, since a null suite defaults to 4865.
      throw new ProtocolException(202, "Unsupported cipher: " + cipherSuite.getName());
    }

    return protector;
  }

  /**
   * Create next key update protector from this protector.
   */
  public static QuicPacketProtector updateKeys(QuicPacketProtector protector) throws Exception {
    // The next secret keeps the current secret's length. The header key and header cipher are then
    // copied over, replacing those fromSecret just built, because a QUIC key update does not
    // change header protection.
    byte[] nextSecret = hkdfExpandLabel(protector.cipherSuite.getHashType(), protector.secret, "quic ku", protector.secret.length);
    QuicPacketProtector packetProtector = QuicPacketProtector.fromSecret(nextSecret, protector.cipherSuite);
    packetProtector.headerKey = ByteUtils.copy(protector.headerKey);
    packetProtector.headerCipher = protector.headerCipher;
    return packetProtector;
  }

  /**
   * Uses an empty context, as the QUIC label derivations do.
   */
  public static byte[] hkdfExpandLabel(int hashType, byte[] secret, String label, int length) {
    return TlsCipherSuite.hkdfExpandLabel(hashType, secret, ByteUtils.toBytes(label), Constants.EMPTY_BYTES, length, HashType.DEFAULT);
  }

  public static TlsCipherSuite aes128GcmSuite() throws Exception {
    TlsCipherSuite cipherSuite = new TlsCipherSuite("TLS_AES_128_GCM_SHA256",
        4865, 0,
        3, "AES-GCM", 128, 1, 0, 772);
    cipherSuite.setOption(true);
    return cipherSuite;
  }

  public static TlsCipherSuite aes256GcmSuite() throws Exception {
    TlsCipherSuite cipherSuite = new TlsCipherSuite("TLS_AES_256_GCM_SHA384",
        4866, 0,
        4, "AES-GCM", 256, 1, 0, 772);
    cipherSuite.setOption(true);
    return cipherSuite;
  }

  public static TlsCipherSuite chacha20Suite() throws Exception {
    TlsCipherSuite cipherSuite = new TlsCipherSuite("TLS_CHACHA20_POLY1305_SHA256 ",
        4867, 0,
        3, "CHACHA20-POLY1305", 256, 1, 0, 772);
    cipherSuite.setOption(false);
    return cipherSuite;
  }
}
