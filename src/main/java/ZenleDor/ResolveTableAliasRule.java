package ZenleDor;

import java.util.List;

/**
 * Writes a column qualified by the name of a table that has an alias with the alias instead:
 * `SELECT Leads.Id FROM Leads l` becomes `SELECT l.Id FROM Leads l`.
 */
class ResolveTableAliasRule extends QueryRewriter {
	ResolveTableAliasRule(VisitContext context, List<Exception> errors) {
		super(RuleType.ResolveTableAlias, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) throws Exception {
		TreeUtils.replaceAll(query, (ParamVisitor<SqlNode, Object>) (expr, arg) -> {
			SqlNode node = expr.getNode();
			if (!(node instanceof ColumnRef) || ((ColumnRef) node).getQualifier() == null)
				return node;
			ColumnRef column = (ColumnRef) node;
			for (ColumnKey t : ((ExtendedSelectQuery) query).getTables()) {
				if (t.getAlias() != null && StringUtils.equalsIgnoreCase(t.getName(), column.getQualifier()) && TreeUtils.findTable(query.table, column.getQualifier()) == null) {
					ColumnRef renamed = new ColumnRef(t.getAlias(), column.getName(), column.getExpression());
					renamed.alias = column.getAlias();
					return renamed;
				}
			}
			return node;
		});
	}
}
