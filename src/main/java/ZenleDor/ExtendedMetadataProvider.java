package ZenleDor;

/**
 * A MetadataProvider that gives objects of its own kinds by name.
 */
public interface ExtendedMetadataProvider {
	Object getExtendedObject(String catalog, String schema, String table, String name) throws Exception;
}
