package ZenleDor;

import java.util.List;

/**
 * A rule that rewrites a whole statement it accepts (processNode).
 */
public abstract class StatementVisitor implements NormalizationRule {
	private final RuleType type;
	protected final List<Exception> errors;

	protected StatementVisitor(RuleType type, VisitContext context, List<Exception> errors) {
		this.type = type;
		this.errors = errors;
	}

	public void apply(SqlStatement statement) {
		if (accepts(statement))
			processNode(statement);
	}

	public String getName() {
		return type.name();
	}

	protected abstract void processNode(SqlStatement node);

	protected abstract boolean accepts(SqlStatement statement);

	/** True for a SELECT statement (or a UNION). */
	protected boolean isQuery(SqlStatement statement) {
		return statement instanceof QueryNode;
	}
}
