package ZenleDor;

/**
 * What statement checks read of a connection: its properties, the connector's options and the
 * columns of its tables. emptyStringHandling and nullHandling say how a write treats an empty
 * string and a null, per insert and per update (INSERTASEMPTY, IGNOREININSERT, UPDATETONULL ...).
 */
public class DataProvider {
	final ConnectionContext connection;
	public final Handling emptyStringHandling = new Handling();
	public final Handling nullHandling = new Handling();

	public DataProvider() {
		this(null);
	}

	public DataProvider(ConnectionContext connection) {
		this.connection = connection;
	}

	/** Batch checks are always on: no setting turns them off. */
	public boolean isBatchValidationDisabled() {
		return false;
	}

	/** A connection property as a boolean; dflt when it is not set. */
	public boolean getBooleanProperty(String name, boolean dflt) {
		return StringUtils.toBoolean(connection == null ? null : connection.get(name), dflt);
	}

	/** A connector option as a boolean; dflt when the connector does not set it. */
	public boolean getBooleanOption(ConnectorOption option, boolean dflt) {
		Object value = MarketoConnectorSetup.settings.get(option);
		return value == null ? dflt : Boolean.TRUE.equals(value);
	}

	/** The columns of a table, as sys_tablecolumns lists them (names ignore case). */
	public AttributeMetadata getTableMetadata(String catalog, String schema, String table, boolean ignoreCase) {
		return new AttributeMetadata(ConnectionUtil.getColumns(connection, catalog, schema, table));
	}

	/** How one kind of value is written on insert and on update. */
	public static class Handling {
		String insertMode;
		String updateMode;

		public String getInsertMode() {
			return insertMode;
		}

		public String getUpdateMode() {
			return updateMode;
		}
	}
}
