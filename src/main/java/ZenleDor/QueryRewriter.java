package ZenleDor;

import java.util.List;

/**
 * A rule that rewrites each query of a statement it applies to (isApplicable), inner queries
 * first: visitNode and annotate are its hooks. An error is listed and the next query goes on.
 */
public abstract class QueryRewriter implements NormalizationRule {
	private final RuleType type;
	protected final VisitContext context;
	protected final List<Exception> errors;

	protected QueryRewriter(RuleType type, VisitContext context, List<Exception> errors) {
		this.type = type;
		this.context = context;
		this.errors = errors;
	}

	public void apply(SqlStatement statement) {
		for (SelectQuery query : TreeUtils.queries(statement.getQuery())) {
			try {
				if (isApplicable(query)) {
					visitNode(query);
					annotate(query);
				}
			} catch (Exception e) {
				errors.add(e);
			}
		}
	}

	public String getName() {
		return type.name();
	}

	protected boolean isApplicable(SelectQuery query) {
		return canRewrite(query);
	}

	protected void visitNode(SelectQuery query) throws Exception {
	}

	protected void annotate(SelectQuery query) throws Exception {
	}

	/** A SELECT (not a UNION, whose sides are queries of their own). */
	protected boolean canRewrite(SelectQuery query) {
		return query instanceof ExtendedSelectQuery;
	}

	/** True when the query reads a table (not a derived one). */
	protected boolean hasTableReference(SelectQuery query) {
		return query.getTable() != null && !query.getTable().isDerived();
	}

	protected boolean hasSubquery(SelectQuery query) {
		return TreeUtils.queries(query).size() > 1;
	}
}
