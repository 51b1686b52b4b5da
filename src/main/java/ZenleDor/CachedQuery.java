package ZenleDor;

/**
 * A query whose rows are cached: a copy of the query's parts. When and for whom the cache is
 * filled (mode, shared) is the cache's concern.
 */
public class CachedQuery extends ExtendedSelectQuery {
	public enum Mode {
		Immediate
	}

	public CachedQuery(ExtendedSelectQuery query, boolean shared, Mode mode) {
		super(query.columns);
		table = query.table;
		where = query.where;
		groupBy.addAll(query.groupBy);
		having = query.having;
		orderBy = query.orderBy;
		limit = query.limit;
		offset = query.offset;
		distinct = query.distinct;
	}
}
