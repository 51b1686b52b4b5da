package ZenleDor;

public class Sha3_224Digest extends HashAlgorithm {
	public Sha3_224Digest() {
		super("SHA3-224");
	}

	/** true: Keccak's original padding (KECCAK-224) instead of SHA-3's. */
	public void setKeccakPadding(boolean keccak) {
		select(keccak ? "KECCAK-224" : "SHA3-224");
	}
}
