package ZenleDor;

/**
 * What filters and values are merged in (see MergeableValue); the merges read nothing of it.
 */
public class MergeContext {
	public MergeContext(MetadataSource metadata) {
	}
}
