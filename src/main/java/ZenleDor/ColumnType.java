package ZenleDor;

/**
 * The type of a value with its sizes: a java.sql.Types code, precision and scale (the size is read by no one).
 */
public class ColumnType extends TypeInfo {
	public final int sqlType;
	public final int precision;
	public final int scale;

	public ColumnType(int sqlType, int size, int precision, int scale) {
		this.sqlType = sqlType;
		this.precision = precision;
		this.scale = scale;
		type = sqlType;
	}
}
