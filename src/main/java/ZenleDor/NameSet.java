package ZenleDor;

import java.util.Arrays;
import java.util.List;

/**
 * The element names one tag answers to.
 */
class NameSet {
	private final List<String> names;

	NameSet(String... names) {
		this.names = Arrays.asList(names);
	}

	/** The node's name when it is one of the set, else null. */
	String match(ElementNode node) {
		return names.contains(node.name) ? node.name : null;
	}
}
