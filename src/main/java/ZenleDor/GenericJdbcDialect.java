package ZenleDor;

/**
 * The generic SQL dialect for the JDBC driver of a given class.
 */
class GenericJdbcDialect extends SqlDialect {
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}
}
