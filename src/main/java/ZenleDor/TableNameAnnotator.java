/*
 * A query rewrite rule that annotates table names by running a TableNameVisitor over a select
 * query, applied only when the query references a table or contains a subquery.
 */
package ZenleDor;

import java.util.List;

final class TableNameAnnotator extends QueryRewriter {
	public TableNameAnnotator(VisitContext context, List<Exception> errors) {
		super(RuleType.AnnotateTableName, context, errors);
	}

	@Override
	protected void annotate(SelectQuery query) {
		new TableNameVisitor(null, context).visit(query, errors);
	}

	@Override
	protected boolean isApplicable(SelectQuery query) {
		return (hasTableReference(query)) || (hasSubquery(query));
	}
}
