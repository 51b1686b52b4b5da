package ZenleDor;

/**
 * A dialect's table of SQL types; as the type of a value, its java.sql.Types code.
 */
public class TypeInfo extends TypeMapper {
	public int type;
}
