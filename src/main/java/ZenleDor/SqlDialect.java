package ZenleDor;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SQL of one kind of database: its JDBC driver, quoting, paging, value conversions and the
 * statements it writes. Each hook stands under the names the dialects use; the defaults lead from
 * one name to the next, and translate reaches the SQL-writing one a dialect overrides.
 */
abstract class SqlDialect extends DataProvider implements DialectOptions {
	private static final TypeInfo TYPES = new TypeInfo();
	protected String driverClass;

	public String getDriverClass() {
		return getDriverClassName();
	}

	public String getDriverClassName() {
		return driverClass;
	}

	public TypeInfo getTypeInfo() {
		return TYPES;
	}

	public TypeMapper getTypeMapper() {
		return getTypeInfo();
	}

	public String getParameterMarker() {
		return getParameterPlaceholder();
	}

	public String getParameterPlaceholder() {
		return "?";
	}

	public String getLiteralFormat() {
		return "'%s'";
	}

	public String getIdentifierFormat() {
		return "\"%s\"";
	}

	public String getValueFormat() {
		return getIdentifierFormat();
	}

	public String quoteLiteral(String value) {
		return String.format(getLiteralFormat(), StringUtils.escapeQuotes(value));
	}

	public String quoteIdentifier(String name) {
		return String.format(getIdentifierFormat(), name);
	}

	public String quote(String name) {
		return quoteIdentifier(name);
	}

	public boolean supportsPaging() {
		return true;
	}

	public boolean supportsLimit() {
		return supportsPaging();
	}

	public boolean supportsOffset() {
		return supportsPaging();
	}

	public boolean supportsMerge() {
		return false;
	}

	public boolean supportsUpsert() {
		return supportsMerge();
	}

	public boolean supportsBooleanType() {
		return true;
	}

	public boolean supportsIdentity() {
		return true;
	}

	public boolean supportsSavepoints() {
		return false;
	}

	public boolean supportsTransactions() {
		return true;
	}

	public boolean supportsQuotedIdentifiers() {
		return false;
	}

	/** Out-of-range values fail unless a dialect sends them as NULL. */
	public boolean isNullForOutOfRange() {
		return false;
	}

	/** The value to send for a parameter of the java.sql.Types type. */
	public Object convertValue(Object value, int type) throws SQLException {
		return convertParameter(value, type);
	}

	public Object convertParameter(Object value, int type) throws SQLException {
		return value;
	}

	/** The java.sql.Types type a value of the type is stored as. */
	public int mapType(int type) {
		return type;
	}

	/** The database version the SQL is written for; null for any. */
	public String getVersion() throws Exception {
		return null;
	}

	/** A fresh dialect like this one. */
	protected SqlDialect copy() {
		return createDialect();
	}

	protected SqlDialect createDialect() {
		return newInstance();
	}

	protected SqlDialect newInstance() {
		try {
			SqlDialect dialect = getClass().getDeclaredConstructor().newInstance();
			dialect.driverClass = driverClass;
			return dialect;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The SQL of a parsed statement in this dialect. */
	public String translate(SqlStatement statement) throws Exception {
		return getPagedQuery(new SqlQuery(statement));
	}

	public String getPagedQuery(SqlQuery query) throws Exception {
		return buildQuery(query);
	}

	public String buildQuery(SqlQuery query) throws Exception {
		return renderSql(query.getStatement());
	}

	public String renderSql(SqlStatement statement) throws Exception {
		return SqlRenderer.render(statement, getRenderOptions(), getFunctionMap());
	}

	/** An UPSERT of the rows of srcTableName into tableName, matched on the columns at matchColumns. */
	public String getMergeStatement(String tableName, String srcTableName, List<String> columnNames, int[] matchColumns) throws Exception {
		throw new DriverSqlException("This dialect has no MERGE statement.");
	}

	public String buildUpsertSql(String tableName, String srcTableName, List<String> columnNames, int[] matchColumns) throws Exception {
		return getMergeStatement(tableName, srcTableName, columnNames, matchColumns);
	}

	/** Function names to write in place of the parsed ones (upper case). */
	public Map<String, String> getFunctionMap() {
		return new HashMap<String, String>();
	}

	public DataProvider getProvider() {
		return this;
	}

	public DialectOptions getDialectOptions() {
		return this;
	}

	public DialectOptions getRenderOptions() {
		return getDialectOptions();
	}
}
