package ZenleDor;

/**
 * A column as a result describes it: its java.sql.Types type.
 */
public interface ColumnDescriptor {
	int getType();
}
