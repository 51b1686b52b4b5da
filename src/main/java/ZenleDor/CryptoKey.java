package ZenleDor;

import java.security.Key;

/** A public, private or secret key for CipherEngine; none from the no-argument constructor. */
public class CryptoKey {
	final Key key;

	public CryptoKey() {
		this(null);
	}

	public CryptoKey(Key key) {
		this.key = key;
	}
}
