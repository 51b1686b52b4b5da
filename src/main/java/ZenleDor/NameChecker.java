package ZenleDor;

/**
 * Checks the names a column node stands for.
 */
public class NameChecker {
	/** A column must have a name; its table, where it has one, too. */
	public static void validate(String columnName, ColumnKey parentKey) {
		if (ValueUtils.isEmpty(columnName))
			throw ErrorFactory.create("NameChecker", "A column of table '{0}' has no name.", new Object[] { parentKey == null ? "" : parentKey.getName() });
		if (parentKey != null && ValueUtils.isEmpty(parentKey.getName()) && ValueUtils.isEmpty(parentKey.getAlias()))
			throw ErrorFactory.create("NameChecker", "The table of column '{0}' has no name.", new Object[] { columnName });
	}
}
