package ZenleDor;

/** The first digest of CascadeDigest. */
class PrefixDigest extends Md5Digest {
}
