package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The query part of a statement: its table, its columns, its WHERE condition and LIMIT. A SELECT
 * is an ExtendedSelectQuery; the other statements are an ActionQuery.
 */
public abstract class SelectQuery implements SelectStatement {
	ColumnKey table;
	/** The select list (null for *), or the columns of a write with their values. */
	SqlList<InputField> columns;
	SqlExpression where;
	int limit = -1;

	public ColumnKey getTable() {
		return table;
	}

	public ColumnKey getColumnKey() {
		return getTable();
	}

	public ColumnKey getTableKey() {
		return getTable();
	}

	public TableSource getTableSource() {
		return table;
	}

	public String getTableName() {
		return table.getName();
	}

	public String getEntityName() {
		return getTableName();
	}

	public boolean hasJoins() {
		return table.hasJoins();
	}

	/** The columns (raw, so that callers take them as the list type they pass on); null for *. */
	public SqlList getColumns() {
		return columns;
	}

	/** The columns; null for *. */
	public List<? extends ColumnExpression> getConditions() {
		return columns;
	}

	/** The columns; empty for *. */
	public List<InputField> getItems() {
		return (columns == null) ? new ArrayList<InputField>() : columns;
	}

	/** The WHERE condition, or null. */
	public ArgumentNode getWhere() {
		return where;
	}

	public SqlExpression getFilter() {
		return where;
	}

	public ArgumentNode getArgument() {
		return getWhere();
	}

	/** The LIMIT, or -1 when there is none. */
	public int getLimit() {
		return limit;
	}

	public int getRowCount() {
		return getLimit();
	}
}
