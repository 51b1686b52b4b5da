package ZenleDor;

import java.util.List;

/**
 * Names each table with the catalog and schema the connection lists it under (see
 * TableResolvingVisitor).
 */
class ResolveObjectNamesRule extends QueryRewriter {
	ResolveObjectNamesRule(VisitContext context, List<Exception> errors) {
		super(RuleType.ResolveObjectNames, context, errors);
	}

	@Override
	protected boolean isApplicable(SelectQuery query) {
		return query instanceof ExtendedSelectQuery || query instanceof ActionQuery;
	}

	@Override
	protected void visitNode(SelectQuery query) {
		new TableResolvingVisitor(null, errors).executeWithParent(query, context);
	}
}
