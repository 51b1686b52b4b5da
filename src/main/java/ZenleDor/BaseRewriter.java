package ZenleDor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Rewrites the statement of an analyzer into another query (rewrite gives null when it has
 * none), e.g. wrapped in an outer query.
 */
public abstract class BaseRewriter {
	private static final AtomicLong aliases = new AtomicLong();

	protected BaseRewriter(QueryClauseAnalyzer analyzer) {
	}

	public abstract boolean isEnabled();

	protected abstract QueryNode rewrite(QueryClauseAnalyzer analyzer, ParameterRegistry parameters) throws Exception;

	/** SELECT * FROM (query) alias OFFSET offset. */
	protected ExtendedSelectQuery wrap(ExtendedSelectQuery query, String alias, ArgumentNode offset) {
		ExtendedSelectQuery outer = new ExtendedSelectQuery(null);
		outer.setTable(new ColumnKey(query, alias));
		outer.setOffset(offset);
		return outer;
	}

	/** A new alias shaped as the template: its leading letters, then a number as long as the rest. */
	protected String createAlias(String template) {
		String prefix = template.replaceAll("[^A-Za-z].*$", "");
		String number = String.valueOf(aliases.incrementAndGet());
		int width = template.length() - prefix.length();
		return prefix + "0".repeat(Math.max(0, width - number.length())) + number;
	}
}
