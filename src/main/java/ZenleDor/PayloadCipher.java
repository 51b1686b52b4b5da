/*
 * Envelope encryption: the data is encrypted under a fresh random 32-byte key, and that key is
 * encrypted under the caller's master key with a random 16-byte IV. encrypt packs the IV, the
 * encrypted key and the encrypted data into one array. decrypt splits that array at fixed offsets
 * and reverses both steps.
 */
package ZenleDor;

public class PayloadCipher {
    // Output layout: IV (16 bytes) | encrypted key | encrypted data
    public byte[] encrypt(byte[] masterKey, byte[] data) throws Exception {
        // The data is encrypted with an IV of zero bytes, and decrypt builds the same IV.
        byte[] dataIv = new byte[16];
        byte[] aesKey = randomBytes(32);
        byte[] aesIV = randomBytes(16);
        byte[] aes = encryptSegment(aesKey, dataIv, data);
        byte[] encryptedKey = encryptSegment(masterKey, aesIV, aesKey);
        return concatThree(aesIV, encryptedKey, aes);
    }

    public byte[] decrypt(byte[] masterKey, byte[] data) throws Exception {
        byte[] dataIv = new byte[16];
        byte[] aesIV = copyRange(data, 0, 16);
        // decrypt expects the encrypted key to fill exactly 32 bytes after the 16-byte IV, so the
        // data segment starts at offset 48. Input shorter than 48 bytes gives a negative length
        // and fails.
        byte[] encryptedKey = copyRange(data, 16, 32);
        byte[] aes = copyRange(data, 48, data.length - 16 - 32);
        byte[] aesKey = decryptSegment(masterKey, aesIV, encryptedKey);
        return decryptSegment(aesKey, dataIv, aes);
    }

    private byte[] randomBytes(int length) {
        RandomBytes rng = new RandomBytes();
        rng.setLength(length);
        rng.generate();
        return rng.getBytes();
    }

    private byte[] concatThree(byte[] a, byte[] b, byte[] c) {
        byte[] result = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        System.arraycopy(c, 0, result, a.length + b.length, c.length);
        return result;
    }

    private byte[] copyRange(byte[] data, int start, int count) {
        byte[] result = new byte[count];
        System.arraycopy(data, start, result, 0, count);
        return result;
    }

    private byte[] encryptSegment(byte[] key, byte[] iv, byte[] data) throws Exception {
        byte[] result = new byte[0];
        // Null or empty input yields an empty array without touching the cipher.
        if (null != data && data.length > 0) {
            CipherState state = createCipher();
            state.setKey(key);
            state.setIv(iv);
            state.setInput(data);
            state.encrypt();
            result = state.getOutput();
        }

        return result;
    }

    private byte[] decryptSegment(byte[] key, byte[] iv, byte[] data) throws Exception {
        byte[] result = new byte[0];
        if (null != data && data.length > 0) {
            CipherState state = createCipher();
            state.setKey(key);
            state.setIv(iv);
            state.setInput(data);
            state.decrypt();
            result = state.getOutput();
        }

        return result;
    }

    private CipherState createCipher() {
        CipherState state = new CipherState();
        // Both directions build the cipher the same way, so their mode and padding always match.
        state.setMode(2);
        state.setPadding(3);
        return state;
    }
}
