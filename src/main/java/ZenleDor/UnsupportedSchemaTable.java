/*
 * Rejects the statement: building a result always throws an error that quotes its SQL.
 */
package ZenleDor;

final class UnsupportedSchemaTable extends SchemaStatement {
    @Override
    protected ElementContext buildResult() throws Exception {
        throw ErrorFactory.create("INFORMATION_SCHEMA", "The SQL statement '{0}' is not supported.", new Object[]{statement.getSql()});
    }
}
