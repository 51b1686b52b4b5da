package ZenleDor;

/**
 * A catalog as a MetadataProvider lists it.
 */
public class CatalogInfo extends ResponseContext {
}
