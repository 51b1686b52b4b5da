package ZenleDor;

/**
 * PostgreSQL's table of SQL types.
 */
public class PostgresTypeMapper extends TypeMapper {
}
