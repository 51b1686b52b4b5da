package ZenleDor;

/**
 * The settings of a MetadataSource.
 */
public class ProviderSettings {
}
