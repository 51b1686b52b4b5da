/*
 * Wraps a result set and appends one integer column holding the number of next calls made so far;
 * every other call is delegated unchanged.
 */
package ZenleDor;

import java.sql.Types;

/*
 * Use to count the rows provided by the delegate before querying the results of this count, by adding
 * a column to each returned row
 */
class CountingResultSet implements ElementContext {
	private ElementContext delegate;
	private ColumnMetadata[] columns;
	private int rowCount = 0;
	private String counterColumn;

	public CountingResultSet(ElementContext resultSet, String rowNumberColumnName) {
		this.delegate = resultSet;
		this.counterColumn = rowNumberColumnName;
	}

	public boolean hasRows() throws Exception {
		return delegate.hasRows();
	}

	/**
	 * The count rises on every call, so while the first row is current the counter reads 1, while
	 * the second is current it reads 2, and so on.
	 */
	public boolean next() throws Exception {
		rowCount++;
		return delegate.next();
	}

	public boolean isAfterLast() throws Exception {
		return delegate.isAfterLast();
	}

	public boolean absolute(int index) throws Exception {
		return delegate.absolute(index);
	}

	public void close() throws Exception {
		delegate.close();
	}

	/**
	 * Built once and cached. The delegate's columns are copied and a counter column is appended
	 * with an index one past the largest source index; for example, source indexes 1, 2 and 5 give
	 * 6. It borrows name, label and type fields from the first source column, so at least one
	 * source column must exist.
	 */
	public ColumnMetadata[] getColumns() throws Exception {
		if (columns == null) {
			ColumnMetadata[] sourceColumns = delegate.getColumns();
			ColumnMetadata[] temp = new ColumnMetadataImpl[sourceColumns.length + 1];
			//find max index
			int maxIndex = sourceColumns[0].getIndex();
			for (int i = 0; i < sourceColumns.length; i++) {
				temp[i] = sourceColumns[i];
				maxIndex = sourceColumns[i].getIndex() > maxIndex ? sourceColumns[i].getIndex() : maxIndex;
			}
			//add count field
			temp[sourceColumns.length] = new ColumnMetadataImpl(maxIndex + 1, sourceColumns[0].getName(), sourceColumns[0].getLabel(),
					sourceColumns[0].getType(), sourceColumns[0].getType(), counterColumn, counterColumn,
					Types.INTEGER, 0, 10, 0, 0, false, false, false, false, true, true, true, "", null, null);
			columns = temp;
		}
		return columns;
	}

	public Object getObject(int column) throws Exception {
		// The last slot of the cached array is the counter, so getColumns must have run before
		// this call.
		if (column == columns.length - 1) {
			return rowCount;
		}
		return delegate.getObject(column);
	}

	public Object getValue(int column, int row) throws Exception {
		if (column == columns.length - 1) {
			return rowCount;
		}
		return delegate.getValue(column, row);
	}

	public int getColumnCount() {
		return delegate.getColumnCount() + 1;
	}

	public int getRowCount() throws Exception {
		return delegate.getRowCount();
	}

	public void accept(Visitor visitor) {
		delegate.accept(visitor);
	}

}
