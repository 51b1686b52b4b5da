package ZenleDor;

/**
 * Keeps the paths below a root: the root itself and paths outside it are excluded. The prefix is
 * the root without a trailing "/".
 */
class PathFilter {
	private String prefix = "";

	void setBase(String base) {
		prefix = (base == null) ? "" : base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	void setRoot(String root) {
		setBase(root);
	}

	boolean isExcluded(String path) {
		return !path.startsWith(prefix + "/") || path.length() == prefix.length() + 1;
	}

	String getPrefix() {
		return prefix;
	}

	int prefixLength() {
		return prefix.length();
	}

	int getPrefixLength() {
		return prefixLength();
	}
}
