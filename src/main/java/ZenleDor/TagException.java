package ZenleDor;

/**
 * A template tag written wrongly; the code is the element's name.
 */
class TagException extends MarketoException {
	TagException(String element, String message, ElementNode node) {
		super(element, message);
	}
}
