package ZenleDor;

/**
 * Hands the clauses a parser reads on to the analyzer that classifies them.
 */
class ClauseAdapter {
	protected final QueryClauseAnalyzer analyzer;

	public ClauseAdapter(QueryClauseAnalyzer analyzer) {
		this.analyzer = analyzer;
	}
}
