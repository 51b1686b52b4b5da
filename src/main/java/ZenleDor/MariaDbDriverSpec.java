/*
 * Supplies the MariaDB JDBC driver class name, and its createSpec returns a new instance of this
 * spec.
 */
package ZenleDor;

class MariaDbDriverSpec extends BaseDriverSpec
{
    @Override
    protected GenericJdbcDialect createSpec()
    {
        return new MariaDbDriverSpec();
    }
    
    @Override
    public String getDriverClassName()
    {
        return "cdata.jdbc.mariadb.MariaDBDriver";
    }
}
