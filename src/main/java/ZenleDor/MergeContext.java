package ZenleDor;

/**
 * What merging filters or values reads the tables' types from.
 */
public class MergeContext {
	final MetadataSource metadata;

	public MergeContext(MetadataSource metadata) {
		this.metadata = metadata;
	}
}
