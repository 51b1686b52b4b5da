package ZenleDor;

import java.util.Map;

/**
 * An element of a template: its name, its attributes and where it starts.
 */
class ElementNode {
	final String name;
	final Map<String, String> attributes;
	final int startPosition;

	ElementNode(String name, Map<String, String> attributes, int startPosition) {
		this.name = name;
		this.attributes = attributes;
		this.startPosition = startPosition;
	}
}
