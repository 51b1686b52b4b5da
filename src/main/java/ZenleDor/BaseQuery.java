package ZenleDor;

import java.util.ArrayList;

/**
 * A step of a query: it runs the context's SELECT through a pipeline of the driver (the default
 * query when the context has none) and gives the rows as it transforms them.
 */
abstract class BaseQuery {
	/** Readies the step before it runs. */
	protected abstract void initialize() throws Exception;

	/** The rows when the context names no statement. */
	protected abstract ElementContext newDefaultQuery() throws Exception;

	protected abstract ElementContext identityTransform(ElementContext context) throws Exception;

	protected QueryResult executeSelect(Pipeline elements, QueryContext context) throws Exception {
		initialize();
		QueryHolder query = context.getQuery();
		ElementContext rows = (query == null) ? newDefaultQuery() : elements.execute(elements.open(new CursorRequest(query, 1)), null, 0);
		return new QueryResult(identityTransform(rows));
	}

	/** No columns and no rows. */
	protected ElementContext defaultElement() {
		return new ListResultSet(new Column[0], new ArrayList<ResponseContext>());
	}
}
