/*
 * Computes one digest by feeding the same input to an MD5 engine and a SHA-1 engine, then joining
 * their results with MD5 first. The constructor creates both engines through initEngines, so they
 * exist before any update.
 */
package ZenleDor;

public class CascadeDigest extends HashAlgorithm
{
    public CascadeDigest()
        throws CryptoException
    {
        // 288 bits gives a 36-byte result: 16 bytes from MD5 plus 20 bytes from SHA-1.
        hashSizeValue = 288;
        initEngines();
    }

    @Override
    protected void updateDigest(byte data[], int offset, int len)
        throws CryptoException
    {
        if(data == null)
            throw new NullArgumentException("data");
        // Both engines receive exactly the same range, so their results cover identical input.
        firstDigest.transformBlock(data, offset, len, data, offset);
        secondDigest.transformBlock(data, offset, len, data, offset);
    }

    @Override
    protected byte[] computeDigest()
        throws CryptoException
    {
        byte empty[] = new byte[0];
        // An empty final block finishes each engine, so that getHash returns its result.
        firstDigest.transformFinalBlock(empty, 0, empty.length);
        secondDigest.transformFinalBlock(empty, 0, empty.length);
        byte first[] = firstDigest.getHash();
        byte second[] = secondDigest.getHash();
        // the result is both digests written one after the other
        hashValue = new byte[hashSizeValue / 8];
        System.arraycopy(first, 0, hashValue, 0, first.length);
        System.arraycopy(second, 0, hashValue, first.length, second.length);
        return hashValue;
    }

    @Override
    public void initEngines()
        throws CryptoException
    {
        firstDigest = new Md5Digest();
        secondDigest = new Sha1Digest();
    }

    private HashAlgorithm firstDigest;
    private HashAlgorithm secondDigest;
}
