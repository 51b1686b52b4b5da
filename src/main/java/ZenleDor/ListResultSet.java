package ZenleDor;

import java.util.ArrayList;

/**
 * The rows a pipeline or a provider returned, with their columns; a column's value is the row's
 * value under the column's name. The rows are let go on close unless the result is cached.
 */
public class ListResultSet implements ElementContext {
	private final Column[] columns;
	private final ArrayList<ResponseContext> rows;
	private final boolean cached;
	private int current = -1;

	public ListResultSet(Column[] columns, ArrayList<ResponseContext> rows) {
		this(columns, rows, true);
	}

	public ListResultSet(Column[] columns, ArrayList<ResponseContext> rows, boolean cached) {
		this.columns = columns;
		this.rows = rows;
		this.cached = cached;
	}

	public Column[] getColumns() {
		return columns;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public boolean next() {
		current = Math.min(current + 1, rows.size());
		return current < rows.size();
	}

	public boolean absolute(int index) {
		current = index;
		return index >= 0 && index < rows.size();
	}

	public boolean isAfterLast() {
		return current >= rows.size();
	}

	public boolean hasRows() {
		return !rows.isEmpty();
	}

	public int getRowCount() {
		return rows.size();
	}

	/** The rows hold text: every type reads the column's text. */
	@Override
	public Object getObject(int column) {
		return rows.get(current).get(columns[column].getName());
	}

	/** The @affectedrows of a lone row that has one, else the number of rows. */
	@Override
	public int getAffectedRows() {
		if (rows.size() == 1 && rows.get(0).count("@affectedrows") > 0)
			return StringUtils.toInt(rows.get(0).get("@affectedrows"), 0);
		return rows.size();
	}

	public void close() {
		if (!cached)
			rows.clear();
	}
}
