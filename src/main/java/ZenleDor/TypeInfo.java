package ZenleDor;

/**
 * A dialect's table of SQL types.
 */
public class TypeInfo extends TypeMapper {
}
