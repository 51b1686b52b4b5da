package ZenleDor;

/**
 * Tells which tables a pipeline's connection answers for already.
 */
public class TableFilter {
	/** True for a table of schema.json, a registered procedure, or a table sys_tables or sys_views lists. */
	public static boolean isKnown(Pipeline session, ColumnKey key) {
		String table = key.getTableName();
		String schema = StringUtils.valueOrDefault(key.getSchema(), session.connection.get("Schema"));
		if (ConnectionUtil.findStaticTable(StringUtils.equalsIgnoreCase(schema, "soap") ? "soap." + table : table) != null
				|| MarketoConnectorSetup.sysTables.containsKey(RequestBuilder.PREFIX + table.toUpperCase()))
			return true;
		RequestContext request = new RequestContext();
		request.setProperty("connection", session.connection);
		return ConnectionUtil.findTable(request, table, true) != null;
	}
}
