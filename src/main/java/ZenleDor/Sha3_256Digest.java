package ZenleDor;

public class Sha3_256Digest extends HashAlgorithm {
	public Sha3_256Digest() {
		super("SHA3-256");
	}

	/** true: Keccak's original padding (KECCAK-256) instead of SHA-3's. */
	public void setKeccakPadding(boolean keccak) {
		select(keccak ? "KECCAK-256" : "SHA3-256");
	}
}
