package ZenleDor;

public class Sha3_512Digest extends HashAlgorithm {
	public Sha3_512Digest() {
		super("SHA3-512");
	}

	/** true: Keccak's original padding (KECCAK-512) instead of SHA-3's. */
	public void setKeccakPadding(boolean keccak) {
		select(keccak ? "KECCAK-512" : "SHA3-512");
	}
}
