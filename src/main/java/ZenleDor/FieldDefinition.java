package ZenleDor;

/**
 * A field of a record layout: its kind and width.
 */
class FieldDefinition {
	static final String DEFAULT_KIND = "DEFAULT";
	final String kind;
	final int width;

	FieldDefinition(String kind, int width) {
		this.kind = kind;
		this.width = width;
	}
}
