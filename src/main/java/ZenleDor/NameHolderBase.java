package ZenleDor;

/**
 * The base of a named holder; DEFAULT_NAME is the name a DefaultNameHolder is made with.
 */
class NameHolderBase {
	static final String DEFAULT_NAME = "default";

	NameHolderBase(String name) {
	}
}
