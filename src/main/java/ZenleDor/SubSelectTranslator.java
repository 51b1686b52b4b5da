package ZenleDor;

/**
 * Builds the rows of a derived table of the FROM (a sub-select).
 */
public class SubSelectTranslator extends ClauseBuilder {
	public SubSelectTranslator(FromItemContext item, TypeInfo types, QueryClauseAnalyzer analyzer) {
		super(item, ClauseType.SubSelect);
	}
}
