/*
 * Wraps another ElementContext and passes every cursor, metadata, value and close call straight to
 * it. The only thing it adds is a read-only flag that callers set with markReadOnly and read with
 * isReadOnly. The flag changes none of the forwarded behaviour.
 */
package ZenleDor;

/**
 * The rows a query step gave; a read-only result is not to be written back.
 */
public class QueryResult implements ElementContext {
	private final ElementContext rows;
	/**
	 * False until markReadOnly is called. No method here checks it before reading or closing.
	 */
	private boolean readOnly;

	public QueryResult(ElementContext rows) {
		this.rows = rows;
	}

	public void markReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public ColumnMetadata[] getColumns() throws Exception {
		return rows.getColumns();
	}

	public int getColumnCount() {
		return rows.getColumnCount();
	}

	public boolean next() throws Exception {
		return rows.next();
	}

	public boolean absolute(int index) throws Exception {
		return rows.absolute(index);
	}

	public boolean isAfterLast() throws Exception {
		return rows.isAfterLast();
	}

	public boolean hasRows() throws Exception {
		return rows.hasRows();
	}

	public int getRowCount() throws Exception {
		return rows.getRowCount();
	}

	@Override
	public Object getObject(int column) throws Exception {
		return rows.getObject(column);
	}

	/**
	 * Closes the wrapped rows too, so the rows object passed to the constructor must not be used
	 * afterwards.
	 */
	public void close() throws Exception {
		rows.close();
	}
}
