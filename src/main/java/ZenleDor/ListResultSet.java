package ZenleDor;

import java.util.ArrayList;

/**
 * The rows a pipeline returned, with their columns.
 */
public class ListResultSet implements ElementContext {
	private final ColumnMeta[] columns;
	private final ArrayList<ResponseContext> rows;
	private int current = -1;

	public ListResultSet(ColumnMeta[] columns, ArrayList<ResponseContext> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public ColumnMeta[] getColumns() {
		return columns;
	}

	public boolean next() {
		return ++current < rows.size();
	}

	/** The rows hold text: every type reads the column's text. */
	public Object getValue(int column, int type) {
		return rows.get(current).get(columns[column].getName());
	}

	/** The @affectedrows of a lone row that has one, else the number of rows. */
	public int getAffectedRows() {
		if (rows.size() == 1 && rows.get(0).count("@affectedrows") > 0)
			return StringUtils.toInt(rows.get(0).get("@affectedrows"), 0);
		return rows.size();
	}

	public void close() {
	}
}
