package ZenleDor;

import java.util.ArrayList;

/**
 * The rows of a query, read one at a time by column index: advance moves to the next row.
 */
public class ColumnSource extends RowReader {
	private final ArrayList<ResponseContext> rows;
	private final ArrayList<String> names = new ArrayList<>();
	/** The names the rows hold the columns under. */
	private final ArrayList<String> keys = new ArrayList<>();
	private int row = -1;

	public ColumnSource(ArrayList<ResponseContext> rows) {
		this.rows = rows;
		// rows of one answer share their header, which names every column
		if (!rows.isEmpty())
			names.addAll(rows.get(0).names);
		keys.addAll(names);
	}

	/** Gives a column another name to be found by; it is read as before. */
	public void rename(int columnIndex, String name) {
		names.set(columnIndex, name);
	}

	@Override
	public boolean advance() {
		return ++row < rows.size();
	}

	@Override
	public int getColumnIndex(String columnName) {
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(columnName))
				return i;
		return -1;
	}

	@Override
	public int getColumnCount() {
		return names.size();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	public String getColumnName(int columnIndex) {
		return names.get(columnIndex);
	}

	@Override
	public boolean isNull(int columnIndex) {
		return getString(columnIndex) == null;
	}

	@Override
	public String getString(int columnIndex) {
		if (columnIndex < 0 || row < 0 || row >= rows.size())
			return null;
		return rows.get(row).get(keys.get(columnIndex));
	}
}
