/*
 * Holds the mutable state of one authentication exchange: digest fields (user, realm, nonces, URI,
 * response), OAuth fields (client credentials, scope, tokens, expiry), plus numeric settings, a
 * timestamp and a counter. String fields live in StringHolder objects created once per instance.
 * reset clears those holders in place and zeroes the primitives, and the constructor runs it so a
 * new object starts in the same state as a reset one. getDigest returns one stored string, chosen
 * by the value given to setHashAlgorithm.
 */
package ZenleDor;

public class DigestParameters implements Cloneable {
	private int version;
	private StringHolder username = new StringHolder();
	private StringHolder realm = new StringHolder();
	private StringHolder nonce = new StringHolder();
	private StringHolder cnonce = new StringHolder();
	private boolean authenticated;
	private StringHolder nonceCount = new StringHolder();
	private StringHolder uri = new StringHolder();
	private StringHolder responseValue = new StringHolder();
	/**
	 * Selector read by getDigest; setHashAlgorithm keeps it within 0 to 2.
	 */
	private int hashAlgorithm;
	private StringHolder clientId = new StringHolder();
	private StringHolder clientSecret = new StringHolder();
	private StringHolder scope = new StringHolder();
	private StringHolder accessToken = new StringHolder();
	private StringHolder refreshToken = new StringHolder();
	private StringHolder tokenType = new StringHolder();
	private StringHolder expires = new StringHolder();
	private StringHolder salt = new StringHolder();
	private StringHolder secret = new StringHolder();
	private long timestamp;
	private int counter;
	private StringHolder extra = new StringHolder();

	public DigestParameters() {
		reset();
	}

	public void reset() {
		version = 0;
		authenticated = false;
		hashAlgorithm = 0;
		timestamp = 0L;
		counter = 0;

		username.clear();
		realm.clear();
		nonce.clear();
		cnonce.clear();
		nonceCount.clear();
		uri.clear();

		responseValue.clear();

		clientId.clear();
		clientSecret.clear();
		scope.clear();
		accessToken.clear();
		refreshToken.clear();
		tokenType.clear();

		expires.clear();
		salt.clear();
		secret.clear();

		extra.clear();
	}

	public void setVersion(int ver) {
		version = ver;
	}

	public String getUsername() {
		return username.getValue();
	}

	public void setUsername(String user) {
		username.setValue(user);
	}

	public String getRealm() {
		return realm.getValue();
	}

	public void setRealm(String rlm) {
		realm.setValue(rlm);
	}

	public String getCnonce() {
		return cnonce.getValue();
	}

	public void setNonce(String n) {
		nonce.setValue(n);
	}

	public void setCnonce(String cn) {
		cnonce.setValue(cn);
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean auth) {
		authenticated = auth;
	}

	public String getNonceCount() {
		return nonceCount.getValue();
	}

	public void setNonceCount(String nc) {
		nonceCount.setValue(nc);
	}

	public void setUri(String u) {
		uri.setValue(u);
	}

	public String getResponseValue() {
		return responseValue.getValue();
	}

	public void setResponseValue(String resp) {
		responseValue.setValue(resp);
	}

	/**
	 * Returns the salt for 0, the nonce for 1 and the secret for 2. The empty string is returned
	 * only for other values, which setHashAlgorithm rejects.
	 */
	public String getDigest() {
		switch (hashAlgorithm) {
		case 0:
			return salt.getValue();
		case 1:
			return nonce.getValue();
		case 2:
			return secret.getValue();
		}
		return "";
	}

	public void setHashAlgorithm(int alg) {
		// Accepts only 0, 1 or 2; e.g. 3 or -1 throws ProtocolException code 202 and keeps the
		// previous value.
		if ((alg < 0) || (alg >= 3))
			throw new ProtocolException(202, "Invalid HashAlgorithm value.");
		hashAlgorithm = alg;
	}

	public String getClientId() {
		return clientId.getValue();
	}

	public void setClientId(String id) {
		clientId.setValue(id);
	}

	public void setClientSecret(String value) {
		clientSecret.setValue(value);
	}

	public String getScope() {
		return scope.getValue();
	}

	public void setScope(String scp) {
		scope.setValue(scp);
	}

	public String getAccessToken() {
		return accessToken.getValue();
	}

	public void setAccessToken(String tok) {
		accessToken.setValue(tok);
	}

	public String getRefreshToken() {
		return refreshToken.getValue();
	}

	public void setRefreshToken(String tok) {
		refreshToken.setValue(tok);
	}

	public String getTokenType() {
		return tokenType.getValue();
	}

	public void setTokenType(String type) {
		tokenType.setValue(type);
	}

	public String getExpires() {
		return expires.getValue();
	}

	public void setExpires(String exp) {
		expires.setValue(exp);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long time) {
		timestamp = time;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int count) {
		counter = count;
	}

	public void setSalt(String slt) {
		salt.setValue(slt);
	}

	public void setSecret(String sct) {
		secret.setValue(sct);
	}

	public void setExtra(String xtr) {
		extra.setValue(xtr);
	}

	/**
	 * Object.clone copies fields shallowly. The copy refers to the same StringHolder objects as
	 * the original rather than to copies of them, while primitives such as version and counter are
	 * copied by value.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
