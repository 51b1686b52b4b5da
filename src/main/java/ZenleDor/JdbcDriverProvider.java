package ZenleDor;

/**
 * A driver spec whose fresh copy is createDriver.
 */
abstract class JdbcDriverProvider extends DriverProvider {
	protected abstract DriverProvider createDriver();

	@Override
	protected SqlDialect newInstance() {
		return createDriver();
	}
}
