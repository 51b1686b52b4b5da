package ZenleDor;

/**
 * This interface provides row metadata.
 *
 */
public interface RowMetadataProvider {
	/**
	 * Returns the row metadata.
	 * @return
	 */
  public EdiSink getRowMetadata();
}
