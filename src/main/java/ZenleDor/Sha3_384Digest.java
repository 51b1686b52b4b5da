package ZenleDor;

public class Sha3_384Digest extends HashAlgorithm {
	public Sha3_384Digest() {
		super("SHA3-384");
	}

	/** true: Keccak's original padding (KECCAK-384) instead of SHA-3's. */
	public void setKeccakPadding(boolean keccak) {
		select(keccak ? "KECCAK-384" : "SHA3-384");
	}
}
