package ZenleDor;

import java.util.List;

/**
 * Qualifies the unqualified columns of the queries nested in a query (subqueries of its conditions
 * and derived tables) with their own tables (see TableNameVisitor: given a context, only their columns).
 */
public class NestedQueryTableNameAppender {
	private final VisitContext context;

	public NestedQueryTableNameAppender(ColumnKey table, VisitContext context) {
		this.context = context;
	}

	public void append(SelectQuery query, List<Exception> errors) {
		for (SelectQuery nested : TreeUtils.queries(query))
			if (nested != query)
				new TableNameVisitor(null, context).visit(nested, errors);
	}
}
