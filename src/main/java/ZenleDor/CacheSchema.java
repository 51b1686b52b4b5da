package ZenleDor;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The tables of a connection's cache database.
 */
public class CacheSchema {
	/** True when the cache database of the pipeline's connection has no table of the name. */
	public static boolean needsSchema(Pipeline pipeline, ColumnKey table) throws SQLException {
		try (ResultSet tables = pipeline.connection.getCacheDatabase().getMetaData().getTables(null, null, table.getName(), null)) {
			return !tables.next();
		}
	}
}
