/*
 * Supplies the MySQL driver class name and returns a new instance of this class as the dialect.
 */
package ZenleDor;

/**
 * MySQL driver factory class.
 */
class MySqlDriverFactory extends JdbcDriverProvider {
  /**
   * {@inheritDoc}
   */
  @Override
  public String getDriverClassName() {
    return "cdata.jdbc.mysql.MySQLDriver";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected GenericJdbcDialect createDriver() {
    return new MySqlDriverFactory();
  }
}
