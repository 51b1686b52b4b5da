package ZenleDor;

/** The second digest of CascadeDigest. */
class SuffixDigest extends Sha1Digest {
}
