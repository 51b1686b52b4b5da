package ZenleDor;

/**
 * Column attributes of sys_tablecolumns that statement checks read.
 */
public class ColumnProperties {
	/** A column the write operations match records by, beside the key (the dedupe field). */
	public static final String KEY_OVERRIDE = "other:isdedupefield";
}
