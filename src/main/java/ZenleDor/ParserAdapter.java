/*
 * Builds a ClauseAdapter from a query clause analyzer, adding nothing further.
 */
package ZenleDor;

class ParserAdapter extends ClauseAdapter {

	public ParserAdapter(QueryClauseAnalyzer analyzer) {
		super(analyzer);
	}
	
}
