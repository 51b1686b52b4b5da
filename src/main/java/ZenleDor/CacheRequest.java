package ZenleDor;

/**
 * A request to copy the rows of a CACHE statement into the cache database; see Pipeline.prepare.
 */
public class CacheRequest {
	final QueryHolder query;
	/** The cache table and the source table's columns; Pipeline.prepare sets them when null. */
	ColumnKey table;
	ColumnMeta[] columns;

	/** parameters are the caller's: Pipeline.execute binds the inputs of the context it is given. */
	public CacheRequest(QueryHolder query, RequestContext parameters, ColumnKey table, ColumnMeta[] columns) {
		this.query = query;
		this.table = table;
		this.columns = columns;
	}
}
