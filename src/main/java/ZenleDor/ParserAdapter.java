package ZenleDor;

class ParserAdapter extends ClauseAdapter {

	/**
	 * Adds nothing and passes the analyzer straight to ClauseAdapter.
	 */
	public ParserAdapter(QueryClauseAnalyzer documenthandler) {
		super(documenthandler);
	}
	
}
