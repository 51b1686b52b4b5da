package ZenleDor;

/**
 * A driver spec whose fresh copy is createSpec.
 */
abstract class BaseDriverSpec extends GenericJdbcDialect {
	protected abstract GenericJdbcDialect createSpec();

	@Override
	protected SqlDialect newInstance() {
		return createSpec();
	}
}
