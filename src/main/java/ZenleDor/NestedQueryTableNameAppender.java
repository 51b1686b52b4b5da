package ZenleDor;

import java.util.List;

/**
 * Qualifies the unqualified columns of the queries nested in a query (subqueries of its conditions
 * and derived tables) with their own tables (see TableNameVisitor).
 */
public class NestedQueryTableNameAppender {
	private final ColumnKey table;
	private final VisitContext context;

	public NestedQueryTableNameAppender(ColumnKey table, VisitContext context) {
		this.table = table;
		this.context = context;
	}

	public void append(SelectQuery query, List<Exception> errors) {
		for (SelectQuery nested : TreeUtils.queries(query))
			if (nested != query)
				new TableNameVisitor(table, context).visit(nested, errors);
	}
}
