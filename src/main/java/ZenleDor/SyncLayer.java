package ZenleDor;

import java.util.ArrayList;

/**
 * Runs one statement at a time per connection.
 */
public class SyncLayer extends Pipeline {
	public SyncLayer(ConnectionContext connection, Pipeline inner) {
		super(connection, inner);
	}

	@Override
	public ArrayList<ResponseContext> execute(RequestContext request) {
		synchronized (connection) {
			return inner.execute(request);
		}
	}
}
