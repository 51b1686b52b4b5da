/*
 * Supplies PostgreSQL-specific settings to the SQL layer. These cover the driver class, a shared
 * type mapper, '?' placeholders, double-quoted identifiers, boolean conversion and an upsert built
 * on ON CONFLICT. Queries are built by the generic SqlBuilder using this dialect's mapper and
 * options.
 */
package ZenleDor;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

class PostgresDialect extends SqlDialect {
    /**
     * A single mapper instance is shared by every object of this dialect.
     */
    private static final TypeMapper typeMapper = new PostgresTypeMapper();

    @Override
    public String getDriverClassName() {
        return "org.postgresql.Driver";
    }

    @Override
    public TypeMapper getTypeMapper() {
        return typeMapper;
    }

    @Override
    public String getParameterPlaceholder() {
        return "?";
    }

    @Override
    public String getValueFormat() {
        // The %s format wraps a value in double quotes; quoteIdentifier uses it.
        return "\"%s\"";
    }

    @Override
    protected SqlDialect createDialect() {
        return new PostgresDialect();
    }

    @Override
    public Object convertValue(Object value, int type) throws SQLException {
        if(value == null)
            return null;
        // A non-Boolean value becomes true only for "1" or "true" in any letter case. Values such
        // as "yes" or "0" become false.
        if(type == Types.BOOLEAN)
            return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        else
            return super.convertValue(value, type);
    }

    @Override
    public String buildQuery(SqlQuery query)
            throws Exception
    {
        SqlBuilder generic = SqlBuilder.create(getTypeMapper());
        generic.setOptions(getDialectOptions());
        return generic.build(query.getStatement());
    }

    @Override
    public boolean supportsUpsert()
    {
        return true;
    }

    @Override
    public boolean supportsIdentity()
    {
        return false;
    }

    @Override
    public boolean supportsSavepoints()
    {
        return true;
    }

    @Override
    public String buildUpsertSql(String tableName, String tempTable, List<String> columnNames, int keyColumnIndexes[])
            throws Exception
    {
        StringBuilder keys = new StringBuilder();
        StringBuilder columns = new StringBuilder();
        // Key columns are picked by index into columnNames and form the conflict target.
        for(int i = 0; i < keyColumnIndexes.length; i++) {
            if(keys.length() > 0)
                keys.append(",");
            keys.append(quote(columnNames.get(keyColumnIndexes[i])));
        }

        // Every column, key columns included, is overwritten from the excluded row.
        for(int i = 0; i < columnNames.size(); i++) {
            String columnName = columnNames.get(i);
            if(columns.length() > 0)
                columns.append(",");
            columns.append(quote(columnName)).append("=").append("excluded.").append(quote(columnName));
        }

        // Example: with target t, temp table s, columns id and name, and key index 0, the result
        // is INSERT INTO t SELECT * FROM s ON CONFLICT (Q(id)) DO UPDATE SET
        // Q(id)=excluded.Q(id),Q(name)=excluded.Q(name), where Q is quote. SELECT * maps columns
        // by position, so s must list its columns in t's order.
        return (new StringBuilder()).append("INSERT INTO ").append(tableName).append(" SELECT * FROM").append(" ").append(tempTable).append(" ON CONFLICT (").append(keys).append(") DO UPDATE SET ").append(columns.toString()).toString();
    }

    @Override
    public String getVersion()
            throws Exception
    {
        return "9.5.0";
    }

    @Override
    public String quoteIdentifier(String value)
    {
        // Embedded quotes are doubled before wrapping, so a"b becomes "a""b".
        if(!StringUtils.isNullOrEmpty(value) && value.indexOf('"') != -1)
            value = StringUtils.replace(value, "\"", "\"\"");
        return String.format(getValueFormat(), new Object[] {
                value
        });
    }
}
