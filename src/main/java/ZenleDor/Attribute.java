package ZenleDor;

/**
 * An attribute type and its value.
 */
class Attribute {
	CmsParser.Field oid = new CmsParser.Field();
	CmsParser.Field value = new CmsParser.Field();
}
