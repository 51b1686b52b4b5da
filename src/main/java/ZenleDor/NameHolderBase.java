package ZenleDor;

/**
 * Holds a name, DEFAULT_NAME unless another is given.
 */
class NameHolderBase {
	static final String DEFAULT_NAME = "default";
	final String name;

	NameHolderBase(String name) {
		this.name = name;
	}
}
