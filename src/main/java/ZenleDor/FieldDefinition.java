package ZenleDor;

/**
 * The base of a field of a record layout, made with its kind and width.
 */
class FieldDefinition {
	static final String DEFAULT_KIND = "DEFAULT";

	FieldDefinition(String kind, int width) {
	}
}
