/*
 * Forwards feed parsing callbacks to an inner FeedHandler chosen when start runs: a plain
 * FeedHandler when no columns are set, otherwise an ExtendedFeedHandler given those columns. Calls
 * must begin with start, since the text, data, character and finish callbacks use the inner
 * handler without a null check. finish then hands the inner handler the output columns and the
 * properties.
 */
package ZenleDor;

/**
 * 
 * This class delegates its work to a FeedHandler, or to an ExtendedFeedHandler
 * when columns are set.
 *
 */
public class FeedImportHandler extends BaseResponseHandler {

	public FeedHandler innerHandler;
	
	public FeedImportHandler() throws MarketoException {
		super();		
	}
	
	public FeedImportHandler(AdoRequest message) throws MarketoException {
		super(message);		
	}

	@Override
	public void handleText(String text) {
		this.innerHandler.handleText(text);			
	}

	@Override
	public void start(AdoRequest message) throws MarketoException {
		initialize(message);

		// A handler already assigned to this public field is kept, so one is created here only
		// when the field is unset.
		if (this.innerHandler == null){		
			this.innerHandler = (this.columns.size() == 0 ? new FeedHandler(message) : new ExtendedFeedHandler(message));
		}

		// Extra columns are appended to the output columns here, and finish later passes that
		// combined list to the inner handler.
		this.outputColumns.addAll(this.extraColumns);

		if (this.columns.size() > 0) {
			this.innerHandler.setColumns(this.columns);
		}			
	}

	@Override
	public void handleData(Object driverData) {
		if (driverData != null && driverData instanceof FeedElement) {
			this.innerHandler.handleNode((FeedNode)driverData);
		} 			
	}

	@Override
	public void finish() throws MarketoException {
		this.innerHandler.setColumns(this.outputColumns);
		this.innerHandler.setProperties(this.properties);			
	}

	@Override
	public void characters(char[] ch, int start, int length) throws Exception {
		this.innerHandler.characters(ch, start, length);			
	}
	
	@Override
	public void close() throws MarketoException {
		// close may run before start, when no inner handler has been created yet.
		if (this.innerHandler != null) {
			this.innerHandler.close();
		}			
	}

}
