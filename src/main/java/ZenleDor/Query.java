package ZenleDor;

/**
 * A parsed statement as the query executors name it; QueryHolder is the one implementation.
 */
public interface Query {
	static Query parse(String sql) {
		return QueryHolder.parse(sql);
	}

	SelectQuery getSelect();
}
