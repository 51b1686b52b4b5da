package ZenleDor;

/**
 * A driver spec under the names setDriverName, getName and newInstance.
 */
abstract class BaseDriver extends GenericJdbcDialect {
	public void setDriverName(String name) {
		setDriverClass(name);
	}

	public String getName() {
		return getDriverClass();
	}
}
