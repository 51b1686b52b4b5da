package ZenleDor;

/**
 * A driver spec whose fresh copy is createDriver.
 */
abstract class JdbcDriverProvider extends GenericJdbcDialect {
	protected abstract GenericJdbcDialect createDriver();

	@Override
	protected SqlDialect newInstance() {
		return createDriver();
	}
}
