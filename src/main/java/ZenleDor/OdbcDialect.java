/*
 * Supplies ODBC bridge specifics to the SQL dialect layer: the driver class, bracketed identifier
 * quoting, no transaction or paging support, and rendering through SqlRenderer. Parameter
 * conversion passes values through, but checks timestamps against a lower year bound.
 */
package ZenleDor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
Provides functionality specific to the ODBC driver
*/
class OdbcDialect extends SqlDialect {

	@Override
	public String getDriverClassName() {
		return "sun.jdbc.odbc.JdbcOdbcDriver";	
	}

	@Override
	public String getIdentifierFormat() {
		// The format wraps a name in square brackets, e.g. Order becomes [Order].
		return "[%s]";
	}

	@Override
	protected SqlDialect newInstance() {
		return new OdbcDialect();
	}

	@Override
	public Object convertParameter(Object val, int targetJdbcType)	throws SQLException {
		if (val instanceof Timestamp) {
			// The year is read from a default calendar, so it follows the default time zone for
			// timestamps near a year boundary.
			Calendar aCal = Calendar.getInstance();
			aCal.clear();
			aCal.setTimeInMillis(((Timestamp) val).getTime());
			
			// timestamps before the year 1753 are out of range
			if (aCal.get(Calendar.YEAR) < 1753) {
				// An out-of-range timestamp becomes null when isNullForOutOfRange allows it;
				// otherwise the conversion throws.
				if (isNullForOutOfRange()) {
					return null;
				} 
	
				throw new DriverSqlException(ErrorMessages.format("Value [{0}] does not fall within the expected range,", new Object[]{val.toString()}));
			}

			return val;
		}

		return val;
	}

	@Override
	public boolean supportsTransactions() {
		return false;
	}
	
	@Override
	public boolean supportsQuotedIdentifiers() {
		return true;
	}

	@Override
	public boolean supportsPaging() {
		return false;
	}
	
	@Override
	public String renderSql(SqlStatement statement) throws Exception {
		return SqlRenderer.render(statement,getRenderOptions(), getFunctionMap());
		
	}

}
