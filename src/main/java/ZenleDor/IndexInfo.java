package ZenleDor;

/**
 * A index as a MetadataProvider lists it.
 */
public class IndexInfo extends ResponseContext {
}
