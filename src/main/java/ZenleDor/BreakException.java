package ZenleDor;

/**
 * Thrown by a break tag to leave the enclosing loop of a template.
 */
class BreakException extends MarketoException {
	BreakException(ElementNode node) {
		super(node.name, "break");
	}
}
