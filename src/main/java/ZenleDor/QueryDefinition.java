package ZenleDor;

import java.util.ArrayList;

/**
 * A parsed SELECT as a cache and a cursor read it: the items of its select list, and the table
 * columns it names.
 */
class QueryDefinition {
	private final InputField[] selectItems;
	private final Column[] columns;
	private final int limit;

	QueryDefinition(SelectQuery query) {
		limit = query.getRowCount();
		selectItems = query.getItems().toArray(new InputField[0]);
		ArrayList<Column> named = new ArrayList<>();
		for (InputField item : selectItems)
			if (item instanceof ColumnValue)
				named.add(new Column(query.getTableName(), item.getName()));
		columns = named.toArray(new Column[0]);
	}

	InputField[] getSelectItems() {
		return selectItems;
	}

	Column[] getColumns() {
		return columns;
	}

	/** The LIMIT, or -1. */
	int getLimit() {
		return limit;
	}

	static class Column {
		private final String tableName;
		private final String columnName;

		Column(String tableName, String columnName) {
			this.tableName = tableName;
			this.columnName = columnName;
		}

		String getTableName() {
			return tableName;
		}

		String getColumnName() {
			return columnName;
		}
	}
}
