package ZenleDor;

import java.util.ArrayList;

/**
 * Takes a response's events (start, text, data, characters, finish, close) for one request. start
 * reads the columns the request's statement selects and its inputs.
 */
public abstract class BaseResponseHandler {
	/** The columns the statement selects; empty for * or without a statement. */
	protected ArrayList<String> columns = new ArrayList<>();
	protected ArrayList<String> outputColumns = new ArrayList<>();
	protected final ArrayList<String> extraColumns = new ArrayList<>();
	protected RequestParams properties;
	protected AdoRequest feedData;

	public BaseResponseHandler() {
	}

	public BaseResponseHandler(AdoRequest request) {
		initialize(request);
	}

	public void initialize(AdoRequest request) {
		feedData = request;
		properties = request.getInputs();
		columns = new ArrayList<>();
		Object query = request.getObject("query");
		if (query instanceof QueryHolder)
			for (InputField item : ((QueryHolder) query).getSelect().getItems())
				columns.add(item.getName());
		outputColumns = new ArrayList<>(columns);
	}

	/** start under the name the operations use. */
	public void init(RequestContext context) {
		start(context);
	}

	public void flush() {
	}

	public abstract void start(AdoRequest request);

	public abstract void handleText(String text);

	public abstract void handleData(Object data);

	public abstract void finish();

	public abstract void characters(char[] ch, int start, int length) throws Exception;

	public abstract void close();
}
