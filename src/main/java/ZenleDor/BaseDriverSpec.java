package ZenleDor;

/**
 * A driver spec whose fresh copy is createSpec.
 */
abstract class BaseDriverSpec extends DriverSpec {
	protected abstract DriverSpec createSpec();

	@Override
	protected SqlDialect newInstance() {
		return createSpec();
	}
}
