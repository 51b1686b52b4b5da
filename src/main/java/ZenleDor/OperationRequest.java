package ZenleDor;

import java.util.Hashtable;

/**
 * A call of a named operation with its parameters, made on a session (see OperationRouter).
 */
public class OperationRequest {
	final ConnectionSession session;
	private final String operationName;
	final Hashtable params;

	/** table, statement, flags and timeout (-1: none) are the caller's; a call reads none of them. */
	public OperationRequest(Object table, ConnectionSession session, Object statement, int flags, String operationName, int timeout, CallType type, Hashtable params) {
		this.session = session;
		this.operationName = operationName;
		this.params = params;
	}

	public String getOperationName() {
		return operationName;
	}
}
