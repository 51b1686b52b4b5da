package ZenleDor;

import java.util.Hashtable;

/**
 * What reads a query's pages for a cursor (the caller's): an extractor per page, and the
 * operations a cursor calls by name.
 */
public abstract class QueryEngine {
	/**
	 * The extractor of one page: parameters are the query's, with rows@next the page's token (none
	 * for the first page). It hands its response (the next page's token as rows@next) to callback,
	 * which is also a StatusListener.
	 */
	public abstract Extractor createExtractor(AdoRequest request, Object executionContext, ConnectionSession session, Hashtable parameters, ResponseCallback callback) throws Exception;

	public abstract OperationRouter getOperationRouter();
}
