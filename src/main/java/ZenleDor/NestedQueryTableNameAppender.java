package ZenleDor;

import java.util.List;

/**
 * Qualifies the unqualified columns of the queries nested in a query (subqueries of its conditions
 * and derived tables) with their own tables (see TableNameVisitor).
 */
public class NestedQueryTableNameAppender {
	public NestedQueryTableNameAppender(ColumnKey table, VisitContext context) {
	}

	public void append(SelectQuery query, List<Exception> errors) {
		for (SelectQuery nested : TreeUtils.queries(query))
			if (nested != query)
				new TableNameVisitor(null, null).visit(nested, errors);
	}
}
