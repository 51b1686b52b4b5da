/*
 * A feed import handler that routes its flushing through an inner FeedHandler.
 */
package ZenleDor;

public class RecordSyncOperation extends FeedImportHandler {

	
	
	
	public RecordSyncOperation(RequestContext context) throws OperationException {
		super(context);
	}


	
	
	@Override
	public void init(RequestContext context) throws OperationException {
		// The inner handler is created before the base init runs, so it is already set during that
		// init.
		this.innerHandler = new FeedHandler(context);
		super.init(context);
	}
	
	
	
	@Override
	public void flush() throws OperationException {
		innerHandler.flush(feedData);
	}	
	
}
