package ZenleDor;

/** MD5 and SHA-1 one after the other, 36 bytes. */
public class Md5Sha1Digest extends CascadeDigest {
}
