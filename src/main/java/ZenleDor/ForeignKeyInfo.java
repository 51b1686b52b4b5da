package ZenleDor;

/**
 * A foreign key as a MetadataProvider lists it.
 */
public class ForeignKeyInfo extends ResponseContext {
}
