package ZenleDor;

/**
 * Told of each fetch of a table's records.
 */
interface FetchListener {
	void onRecordFetched(String tableName, String schemaName, int reload, long rowCount, long recordCount, long filteredRecordCount, String filterField, String filterValue, String filterType, int action);
}
