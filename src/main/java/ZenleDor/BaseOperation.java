package ZenleDor;

import java.util.ArrayList;

/**
 * Base of the operations that run one statement or procedure: init keeps the request, a copy of
 * its inputs to build nested requests from, the parsed statement and the connection.
 */
public abstract class BaseOperation {
	/** The request being run; it also runs nested operations and holds the bound parameters. */
	protected RequestContext context;
	protected RequestContext executor;
	protected RequestContext parameters;
	/** Copies of the request's inputs, to be changed and handed to a nested operation. */
	protected ResponseContext params;
	protected ResponseContext settings;
	/** An empty parameter set for a nested operation; it reads the request's inputs it lacks. */
	protected ResponseContext requestBuilder;
	/** The connection's constraint store and cache. */
	protected ConnectionContext constraints;
	protected ConnectionContext resources;
	protected ConnectionContext validator;
	protected QueryHolder statement;
	protected Object connection;
	/** Turns the statement's WHERE clause and select list into request parameters. */
	protected MarketoFilterBuilder queryBuilder;
	/** Result rows of a write, written by completeUpdate. */
	protected ArrayList<RequestParams> results = new ArrayList<>();

	public void init(AdoRequest request) {
		context = (RequestContext) request;
		executor = context;
		parameters = context;
		params = copyInputs();
		settings = copyInputs();
		requestBuilder = context.newParams();
		constraints = resources = validator = context.getConnectionContext();
		statement = (QueryHolder) context.getObject("query");
		connection = context.getObject("connection");
		queryBuilder = new MarketoFilterBuilder();
		queryBuilder.setRequest(context);
	}

	private ResponseContext copyInputs() {
		ResponseContext copy = context.newParams();
		copy.copyFrom(context.getInputs(), false);
		return copy;
	}

	/** Starts the settings over empty; a nested operation still reads the request's inputs. */
	protected void resetSettings() {
		settings = context.newParams();
	}

	/** Writes the affected-row count of a write and then its result rows. */
	protected void completeUpdate() {
		RecordsAffectedWriter.writeAffectedRows(context, results.size());
		RecordsAffectedWriter.writeRows(context, results);
	}

	public void init(RequestContext request) { init((AdoRequest) request); }
	public void initRequest(RequestContext request) { init((AdoRequest) request); }
	public void initialize(RequestContext request) { init((AdoRequest) request); }
	public void initialize(AdoRequest request) { init(request); }
}
