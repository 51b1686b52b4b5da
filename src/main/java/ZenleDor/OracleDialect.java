/*
 * SQL dialect for a database with no LIMIT, OFFSET or boolean type. Booleans are mapped to INTEGER
 * and sent as 1 or 0, paging is emulated by wrapping the built statement in a ROWNUM query, and
 * upserts are written as MERGE statements. The driver class name is kept per instance and carried
 * into copies, while one static TypeInfo is shared by all instances. getVersion reports a fixed
 * version without asking the server.
 */
package ZenleDor;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

class OracleDialect extends SqlDialect {
	/**
	 * One shared instance returned by getTypeInfo for every dialect object.
	 */
	public static final TypeInfo typeInfo = new OracleTypeInfo();
	private String driverClass;

	public OracleDialect(String driverClass){
		this.driverClass = driverClass;
	}
	public OracleDialect(){
		this("oracle.jdbc.OracleDriver");
	}
	
	@Override
	public TypeInfo getTypeInfo() {
		return typeInfo;
	}

	@Override
	public String getParameterMarker() {
		return "?";
	}

	@Override
	public boolean supportsMerge() {
		return true;
	}

	@Override
	public boolean supportsLimit() {
		return false;
	}
	
	@Override
	public boolean supportsOffset() {
		return false;
	}

	@Override
	public boolean supportsBooleanType() {
		return false;
	}

	@Override
	public Object convertValue(Object value, int targetType) throws SQLException {
		// Boolean values are sent to Oracle as 1/0
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		} else {
			return super.convertValue(value, targetType);
		}
	}

	@Override
	public int mapType(int type) {
		// Keeps the declared column type in line with convertValue: BOOLEAN becomes INTEGER, and
		// every other type passes through unchanged.
		switch(type) {
		case Types.BOOLEAN:
			return Types.INTEGER;
		default:
			return type;
		}
	}

	@Override
	protected SqlDialect copy() {
		// The copy keeps this instance's driver class name.
		return new OracleDialect(driverClass);
	}

	@Override
	public String getPagedQuery(SqlQuery query) throws Exception {
		return buildPagedQuery(query, getProvider(), getTypeInfo());
	}

	/**
	 * Builds SQL from the statement with a builder for the given type info and provider. With no
	 * select node, or with limit and offset both zero or less, the plain built SQL is returned
	 * unwrapped.
	 */
	static String buildPagedQuery(SqlQuery query, DataProvider provider, TypeInfo schema) throws Exception {
		// If the query has a limit or offset, wrap it in an Oracle ROWNUM paged query
		QueryNode selectQuery = query.getSelect();
		SqlBuilder sqlBuilder = SqlBuilder.forTypeInfo(schema);
		sqlBuilder.setProvider(provider);

		if (selectQuery != null) {
			// {0} receives the built SQL and {1} the condition on ROW_NUMBER; ROWNUM numbers the
			// inner rows from 1.
			String tableQuery = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({0}) \"SQL\" ) WHERE \"ROW_NUMBER\" {1}";
			if (selectQuery.getLimit() > 0 && selectQuery.getRowOffset() > 0) {
				// Both limit and offset are specified
				String formatString = "> " + selectQuery.getRowOffset() + " and \"ROW_NUMBER\" <= " + (selectQuery.getLimit() + selectQuery.getRowOffset());
				// For example offset 10 and limit 20 give the condition "> 10 and ROW_NUMBER <=
				// 30", which keeps rows 11 to 30.
				return StringUtils.format(tableQuery, new String[]{ sqlBuilder.build(query.getStatement()), formatString });
			} else if (selectQuery.getLimit() > 0 || selectQuery.getRowOffset() > 0) {
				// Here exactly one of the two is positive: offset 5 alone gives "> 5", keeping
				// every row after the fifth, and limit 5 alone gives "<= 5", keeping the first
				// five.
				if (selectQuery.getRowOffset() > 0) {
					String formatString = "> " + selectQuery.getRowOffset();
					return StringUtils.format(tableQuery, new String[]{ sqlBuilder.build(query.getStatement()), formatString });
				} 
				if (selectQuery.getLimit() > 0) {
					String formatString = "<= " + selectQuery.getLimit();
					return StringUtils.format(tableQuery, new String[]{ sqlBuilder.build(query.getStatement()), formatString });
				} 
			}
		}
		return sqlBuilder.build(query.getStatement());
	}
	
	@Override
	public String getDriverClass() {
		return driverClass;
	}

	@Override
	public String getMergeStatement(String tableName, String srcTableName, List<String> normalColNames, int[] matchColumns) throws Exception {
		// Builds one MERGE with alias A for the target and B for the source: columns whose index
		// appears in matchColumns form the ON join, all other columns form the UPDATE SET list,
		// and every column is listed in the INSERT.
		StringBuilder onOpt = new StringBuilder();
		StringBuilder setOpt = new StringBuilder();
		StringBuilder colOpt = new StringBuilder();
		StringBuilder valOpt = new StringBuilder();

		for (int i = 0; i < normalColNames.size(); i++) {
			String colName = normalColNames.get(i);
			if (colOpt.length() > 0)
				colOpt.append(",");
			colOpt.append(quoteIdentifier(colName));
			boolean matched = false;
			// matchColumns holds indexes into normalColNames; the break stops after the first hit,
			// so a column joins the ON list at most once.
			for (int j = 0; j < matchColumns.length; j++) {
				if (matchColumns[j] == i) {
					matched = true;
					if (onOpt.length() > 0)
						onOpt.append(" AND ");
					onOpt.append("A").append(".").append(quoteIdentifier(colName)).append("=B.").append(quoteIdentifier(colName));
					break;
				}
			}

			if (!matched) {
				if (setOpt.length() > 0)
					setOpt.append(",");
				setOpt.append("A").append(".").append(quoteIdentifier(colName)).append("=B.").append(quoteIdentifier(colName));
			}
			
			if (valOpt.length() > 0)
				valOpt.append(",");
			valOpt.append("B").append(".").append(quoteIdentifier(colName));
		}

		// For example columns id and name with matchColumns {0} give MERGE INTO t A USING s B ON
		// (A.id=B.id) WHEN MATCHED THEN UPDATE SET A.name=B.name WHEN NOT MATCHED THEN INSERT
		// (id,name) VALUES (B.id,B.name), with column names quoted by quoteIdentifier and table
		// names left as given.
		String mergeSQL = "MERGE INTO " + tableName + " A" + " USING " + srcTableName + " B" + " ON (" + onOpt.toString() + ")";
		// The UPDATE branch is left out when every column is a match column, since its SET list
		// would be empty.
		if (setOpt.length() > 0)
			mergeSQL += " WHEN MATCHED THEN UPDATE SET " + setOpt.toString();
		mergeSQL += " WHEN NOT MATCHED THEN INSERT (" + colOpt.toString() + ") VALUES (" + valOpt.toString() + ")";
		return mergeSQL;
	}

	@Override
	public String getVersion() throws Exception {
		return "9.0.0";
	}
	
	@Override
	public String quoteLiteral(String sql) {
		// Quotes are escaped only in non-empty text; the result is then placed into the dialect's
		// literal format.
		if (!StringUtils.isNullOrEmpty(sql))
			sql = StringUtils.escapeQuotes(sql);
		return String.format(getLiteralFormat(), sql);
	}
}
