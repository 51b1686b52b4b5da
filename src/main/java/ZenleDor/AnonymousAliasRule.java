package ZenleDor;

import java.util.List;

/**
 * Names the calls of the select list that have no alias c1, c2 ... (see AliasNamingVisitor).
 */
class AnonymousAliasRule extends QueryRewriter {
	AnonymousAliasRule(VisitContext context, List<Exception> errors) {
		super(RuleType.AnonymousAlias, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		new AliasNamingVisitor(null, errors).executeWithParent(query, context);
	}
}
