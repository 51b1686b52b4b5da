package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The context an operation runs in: its input parameters, named objects (the connection, the
 * parsed query, streams ...), the current output row and the listener that takes emitted rows.
 * It also runs nested operations: execute(op, params, listener) runs op with params as its
 * inputs; each row op emits goes to listener, and while listener handles it the row is also this
 * context's current row, so the listener may change it and emit it again.
 */
public abstract class AdoRequest {
	ResponseContext inputs;
	ResponseContext record = new ResponseContext();
	AdoRequest parent;
	AdoCommand listener;
	ArrayList<ResponseContext> collected;
	Hashtable<String, Object> objects = new Hashtable<>();

	protected AdoRequest() {
		this(null, new ResponseContext(), null);
	}

	protected AdoRequest(AdoRequest parent, RequestParams params, AdoCommand listener) {
		this.parent = parent;
		this.listener = listener;
		if (params instanceof ResponseContext) {
			inputs = (ResponseContext) params;
		} else {
			inputs = new ResponseContext();
			if (params != null)
				inputs.copyFrom(params, false);
		}
		if (inputs.owner == null)
			inputs.owner = this;
	}

	// ---- inputs; a name a nested context lacks is read from the context that runs it

	ResponseContext inputsWith(String name) {
		if (inputs.count(name) > 0 || parent == null)
			return inputs;
		return parent.inputsWith(name);
	}

	public String getParameter(String name) {
		return inputsWith(name).get(name);
	}

	public int getParameterCount(String name) {
		return inputsWith(name).count(name);
	}

	public String getParameterAt(String name, int i) {
		return inputsWith(name).getAt(name, i);
	}

	/** A named object when there is one (the connection, a stream ...), else the input value. */
	@SuppressWarnings("unchecked")
	public <T> T getValue(String name) {
		Object o = getObject(name);
		return (T) (o != null ? o : getParameter(name));
	}

	/** The input parameters, or, while a row is being handled, that row; either knows this context as its reader. */
	public ResponseContext getParams() {
		ResponseContext params = record.isEmpty() ? inputs : record;
		params.reader = this;
		return params;
	}

	public void setParam(String name, String value) {
		inputs.put(name, value);
	}

	// ---- named objects; a nested context sees the objects of the context that runs it

	public Object getObject(String name) {
		Object o = objects.get(name.toLowerCase());
		return o == null && parent != null ? parent.getObject(name) : o;
	}

	public void setProperty(String name, Object value) {
		if (value == null)
			objects.remove(name.toLowerCase());
		else
			objects.put(name.toLowerCase(), value);
	}

	public ConnectionContext getConnectionContext() {
		return (ConnectionContext) getObject("connection");
	}

	/** A value cached on the connection, kept between statements. */
	public String get(String name) {
		return getConnectionContext().cache.get(name);
	}

	public void set(String name, String value) {
		if (value == null)
			getConnectionContext().cache.remove(name);
		else
			getConnectionContext().cache.put(name, value);
	}

	public void setConstraint(String constraintType, String operation) {
		getConnectionContext().setConstraint(constraintType, operation);
	}

	// ---- the output row

	public ResponseContext getResponse() {
		return record;
	}

	public void setField(String name, String value) {
		record.put(name, value);
	}

	/** A new record with the header of the current row, not emitted. */
	public ResponseContext newRecord() {
		return record.sameHeader();
	}

	/** A new empty parameter set, to run a nested operation with. */
	public ResponseContext newParams() {
		ResponseContext rc = new ResponseContext();
		rc.owner = this;
		return rc;
	}

	/**
	 * Emits the current row and starts a new one with the same header. A row goes to the listener;
	 * without one it goes on to the context that ran this one, or is collected.
	 */
	public void flush() {
		ResponseContext row = record;
		record = row.sameHeader();
		if (!row.pending)
			emit(row);
	}

	/** Makes a reader's record the current row while listener handles it; a row it does not emit is not kept. */
	void deliver(ResponseContext rec, ResponseListener listener) {
		ResponseContext saved = record;
		record = rec;
		try {
			listener.receive(this);
		} finally {
			if (record == rec)
				record = saved;
		}
	}

	void emit(ResponseContext row) {
		if (listener != null) {
			AdoRequest target = parent != null ? parent : this;
			ResponseContext saved = target.record;
			target.record = row;
			try {
				listener.onRowReceived(row);
			} finally {
				if (target.record == row)
					target.record = saved;
			}
		} else if (collected != null) {
			collected.add(row);
		} else if (parent != null) {
			parent.emit(row);
		}
	}

	// ---- running nested operations

	/** Runs op with params as its inputs; its rows go to listener (null: to this context's output). */
	public void execute(AdoStatement op, RequestParams params, AdoCommand listener) {
		run(op, new RequestContext(this, params, listener));
	}

	/** Runs op with params as its inputs and returns its rows. */
	public ArrayList<ResponseContext> execute(AdoStatement op, RequestParams params) {
		RequestContext child = new RequestContext(this, params, null);
		child.collected = new ArrayList<>();
		run(op, child);
		return child.collected;
	}

	static void run(AdoStatement op, RequestContext child) {
		try {
			op.execute((AdoRequest) child);
		} catch (MarketoException e) {
			// Operations report failures as MarketoException; callers catch OperationException.
			// The special kinds (retry, expired token ...) go on as they are.
			if (e.getClass() == MarketoException.class)
				throw new OperationException(e.getCode(), e.getMessage());
			throw e;
		}
	}

	public ArrayList<RequestParams> query(AdoStatement op, RequestParams params) {
		return new ArrayList<RequestParams>(execute(op, params));
	}

	public RequestParams[] executeList(AdoStatement op, RequestParams params) {
		return execute(op, params).toArray(new RequestParams[0]);
	}

	public void dispatch(AdoStatement op, RequestParams params) {
		execute(op, params, null);
	}

	public void commit() { flush(); }
	public void commitRow() { flush(); }
	public void complete() { flush(); }
	public void emitRow() { flush(); }
	public void flushRecord() { flush(); }
	public void pushRow() { flush(); }
	public void writeRow() { flush(); }
	public void setValue(String name, String value) { setField(name, value); }
	public void setResponseValue(String name, String value) { setField(name, value); }
	public ResponseContext getResult() { return getResponse(); }
	public ResponseContext getResponseContext() { return getResponse(); }
	public ResponseContext getCurrentRow() { return getResponse(); }
	public ResponseContext getOutput() { return getResponse(); }
	public String getSetting(String name) { return getParameter(name); }
	public String getProperty(String name) { return getParameter(name); }
	public String getString(String name) { return getParameter(name); }
	public String getParam(String name) { return getParameter(name); }
	public String getCriteria(String name) { return getParameter(name); }
	public int getCount(String name) { return getParameterCount(name); }
	public int count(String name) { return getParameterCount(name); }
	public String getValueAt(String name, int i) { return getParameterAt(name, i); }
	public String getIndexedSetting(String name, int i) { return getParameterAt(name, i); }
	public String getStringAt(String name, int i) { return getParameterAt(name, i); }
	public String getValue(String name, int i) { return getParameterAt(name, i); }
	public Object findValue(String name) { return getObject(name); }
	public Object getStream(String name) { return getObject(name); }
	public void setOutput(String name, String value) { setField(name, value); }
	public void setColumn(String name, String value) { setField(name, value); }
	public ResponseContext getCurrentRecord() { return getResponse(); }
	public ResponseContext getRecord() { return getResponse(); }
	public ResponseContext getConfig() { return getResponse(); }
	public ResponseContext getInputs() { return inputs; }
	public ResponseContext getParameters() { return inputs; }
	public int getParamCount(String name) { return getParameterCount(name); }
	public int getPropertyCount(String name) { return getParameterCount(name); }
	public String getPropertyAt(String name, int i) { return getParameterAt(name, i); }
	public Object getAttribute(String name) { return getObject(name); }
	public void setAttribute(String name, Object value) { setProperty(name, value); }
	public Object getState(String name) { return getObject(name); }
	public ResponseContext createResponse() { return newParams(); }
	public ResponseContext createParameters() { return newParams(); }
	public void addRow() { flush(); }
	public void advance() { flush(); }
	public void emitRecord() { flush(); }
	public void finish() { flush(); }
	public void flushRow() { flush(); }
	public void markSuccess() { flush(); }
	public void send(AdoStatement op, RequestParams params, AdoCommand listener) { execute(op, params, listener); }

	/** The element the rows of the response repeat, kept as the named object "RepeatElement". */
	public void setRepeatElement(String name) { setProperty("RepeatElement", name); }
	/** The context as the session of its current row; getValues is that row's column map. */
	public AdoRequest getSession() { return this; }
	public java.util.HashMap<String, Integer> getValues() { return record.getFieldMap(); }
}
