package ZenleDor;

/**
 * A JDBC driver spec: the class name of its driver, and a fresh copy of the spec.
 */
abstract class DriverHandle extends GenericJdbcDialect {
}
