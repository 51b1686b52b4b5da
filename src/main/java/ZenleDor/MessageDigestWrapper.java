/*
 * Adapts a set of hash implementations to the DigestEngine interface. setAlgorithm must run first:
 * it picks the implementation from a case-insensitive name and initializes it. Data then goes
 * through update, and the call marked final computes the hash and stores it for getResult. copy
 * duplicates the running state for only some of the algorithms.
 */
package ZenleDor;

public class MessageDigestWrapper implements DigestEngine {
    /**
     * Null until setAlgorithm runs, so calling update or reset before that throws
     * NullPointerException.
     */
    private HashAlgorithm digest;
    /**
     * Starts empty and holds the latest final hash; reset does not clear it.
     */
    private byte[] result = new byte[0];

    @Override
    public void setAlgorithm(String algorithm) throws CryptoException {
        // The name is lowercased first, so SHA-256 and sha256 select the same algorithm.
        String name = algorithm.toLowerCase();
        // Most names are accepted with or without a hyphen, for example sha-512/256 and
        // sha512/256. RIPEMD-160 also answers to md160.
        if (!name.equals("sha1") && !name.equals("sha-1")) {
            if (name.equals("md2")) {
                this.digest = new Md2Digest();
            } else if (name.equals("md4")) {
                this.digest = new Md4Digest();
            } else if (name.equals("md5")) {
                this.digest = new Md5Digest();
            } else if (name.equals("md5sha1")) {
                // md5sha1 selects a cascade digest rather than a single algorithm.
                this.digest = new CascadeDigest();
            } else if (!name.equals("sha224") && !name.equals("sha-224")) {
                if (!name.equals("sha256") && !name.equals("sha-256")) {
                    if (!name.equals("sha384") && !name.equals("sha-384")) {
                        if (!name.equals("sha512") && !name.equals("sha-512")) {
                            if (!name.equals("sha512/224") && !name.equals("sha-512/224")) {
                                if (!name.equals("sha512/256") && !name.equals("sha-512/256")) {
                                    if (!name.equals("ripemd160") && !name.equals("ripemd-160") && !name.equals("md160")) {
                                        if (!name.equals("sha3_224") && !name.equals("sha3-224")) {
                                            if (!name.equals("sha3_256") && !name.equals("sha3-256")) {
                                                if (!name.equals("sha3_384") && !name.equals("sha3-384")) {
                                                    if (!name.equals("sha3_512") && !name.equals("sha3-512")) {
                                                        // The keccak names reuse the SHA-3 classes with
                                                        // Keccak padding switched on, so keccak256 and
                                                        // sha3-256 differ only in that padding flag.
                                                        if (name.equals("keccak224")) {
                                                            this.digest = new Sha3_224Digest();
                                                            ((Sha3_224Digest)this.digest).setKeccakPadding(true);
                                                        } else if (name.equals("keccak256")) {
                                                            this.digest = new Sha3_256Digest();
                                                            ((Sha3_256Digest)this.digest).setKeccakPadding(true);
                                                        } else if (name.equals("keccak384")) {
                                                            this.digest = new Sha3_384Digest();
                                                            ((Sha3_384Digest)this.digest).setKeccakPadding(true);
                                                        } else if (name.equals("keccak512")) {
                                                            this.digest = new Sha3_512Digest();
                                                            ((Sha3_512Digest)this.digest).setKeccakPadding(true);
                                                        } else if (name.equals("shake256")) {
                                                            this.digest = new Shake256Digest();
                                                        } else if (name.equals("shake128")) {
                                                            this.digest = new Shake128Digest();
                                                        } else {
                                                            // Any name not matched above throws CryptoException
                                                            // quoting the name as given, and leaves the current
                                                            // digest unchanged.
                                                            if (!name.equals("blake2b")) {
                                                                throw new CryptoException("Could not create hash algorithm: \"" + algorithm + "\" not supported.");
                                                            }

                                                            this.digest = new Blake2bDigest();
                                                        }
                                                    } else {
                                                        this.digest = new Sha3_512Digest();
                                                    }
                                                } else {
                                                    this.digest = new Sha3_384Digest();
                                                }
                                            } else {
                                                this.digest = new Sha3_256Digest();
                                            }
                                        } else {
                                            this.digest = new Sha3_224Digest();
                                        }
                                    } else {
                                        this.digest = new Ripemd160Digest();
                                    }
                                } else {
                                    this.digest = new Sha512t256Digest();
                                }
                            } else {
                                this.digest = new Sha512t224Digest();
                            }
                        } else {
                            this.digest = new Sha512Digest();
                        }
                    } else {
                        this.digest = new Sha384Digest();
                    }
                } else {
                    this.digest = new Sha256Digest();
                }
            } else {
                this.digest = new Sha224Digest();
            }
        } else {
            this.digest = new Sha1Digest();
        }

        // Every successful selection starts from freshly initialized state.
        this.digest.init();
    }

    @Override
    public void update(byte[] buffer, int offset, int count, boolean finalUpdate) throws CryptoException {
        // The final call processes its bytes and finishes the hash in one step; earlier calls only
        // accumulate data.
        if (finalUpdate) {
            this.digest.updateFinal(buffer, offset, count);
            this.result = this.digest.getHash();
        } else {
            this.digest.update(buffer, offset, count, null, 0);
        }

    }

    @Override
    public void reset() throws CryptoException {
        // Restarts the hash state so the same algorithm can be reused. The last result stays until
        // the next final update.
        this.digest.init();
    }

    @Override
    public byte[] getResult() {
        // Returns the stored array itself, not a copy.
        return this.result;
    }

    @Override
    public DigestEngine copy() throws ProtocolException {
        try {
            MessageDigestWrapper result = new MessageDigestWrapper();
            if (this.digest instanceof Md5Digest) {
                result.digest = (HashAlgorithm)this.digest.clone();
            } else if (this.digest instanceof Sha1Digest) {
                result.digest = (HashAlgorithm)this.digest.clone();
            } else if (this.digest instanceof Sha256Digest) {
                result.digest = (HashAlgorithm)this.digest.clone();
            } else if (this.digest instanceof Sha512Digest) {
                result.digest = (HashAlgorithm)this.digest.clone();
            } else {
                if (!(this.digest instanceof Ripemd160Digest)) {
                    throw new ProtocolException("Cannot create hash algorithm.");
                }

                result.digest = (HashAlgorithm)this.digest.clone();
            }

            return result;
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning goes through copy, so it has the same algorithm limits.
        return this.copy();
    }
}
