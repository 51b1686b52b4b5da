package ZenleDor;

/**
 * The analyzer a select-item translator reads the statement's clauses from.
 */
public class TranslatorFactory {
	final QueryClauseAnalyzer analyzer;

	private TranslatorFactory(QueryClauseAnalyzer analyzer) {
		this.analyzer = analyzer;
	}

	public static TranslatorFactory create(QueryClauseAnalyzer analyzer) {
		return new TranslatorFactory(analyzer);
	}
}
