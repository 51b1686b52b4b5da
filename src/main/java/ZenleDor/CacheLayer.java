package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Keeps the rows of statements on the system tables (sys_tables, sys_views, sys_tablecolumns),
 * per value of the connector's KeyProperties (the REST endpoint) and UseBulkAPI, statement text
 * and parameter values, so the schema is read from Marketo once.
 */
public class CacheLayer extends Pipeline {
	private static final Hashtable<String, Object[]> cache = new Hashtable<>();

	public CacheLayer(ConnectionContext connection, Pipeline inner) {
		super(connection, inner);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<ResponseContext> execute(RequestContext request) {
		StringBuilder key = new StringBuilder();
		for (String property : MarketoConnectorSetup.settings.getList(ConnectorOption.KeyProperties))
			key.append(connection.get(property)).append('|');
		key.append(connection.get("UseBulkAPI")).append('|');
		key.append(String.valueOf(request.getObject("statement")).trim()).append('|').append(request.getObject("parameters"));
		Object[] hit = cache.get(key.toString());
		if (hit != null) {
			request.setProperty("columns", hit[1]);
			return (ArrayList<ResponseContext>) hit[0];
		}
		ArrayList<ResponseContext> rows = inner.execute(request);
		if (RequestBuilder.isSystemTable(request))
			cache.put(key.toString(), new Object[] { rows, request.getObject("columns") });
		return rows;
	}
}
