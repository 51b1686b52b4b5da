package ZenleDor;

/**
 * Oracle's table of SQL types.
 */
public class OracleTypeInfo extends TypeInfo {
}
