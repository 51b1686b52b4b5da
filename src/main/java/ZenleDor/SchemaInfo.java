package ZenleDor;

/**
 * A schema as a MetadataProvider lists it.
 */
public class SchemaInfo extends ResponseContext {
}
