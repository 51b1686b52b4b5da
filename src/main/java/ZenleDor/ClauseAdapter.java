package ZenleDor;

/**
 * The base of ParserAdapter, made with the analyzer that classifies a parser's clauses; nothing reads it back.
 */
class ClauseAdapter {
	public ClauseAdapter(QueryClauseAnalyzer analyzer) {
	}
}
