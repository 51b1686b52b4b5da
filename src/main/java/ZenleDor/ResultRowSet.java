/*
 * A hash set of rows built from an ElementContext's column values. HashSet equality is what makes
 * createRowWithOptions and addRowSet add a row only when no equal row is already present.
 */
package ZenleDor;

import java.util.HashSet;
import java.util.Iterator;

class ResultRowSet extends HashSet<Row> {
	private QueryContext session;

	public ResultRowSet(final QueryContext session) {
		this.session = session;
	}

	private ValueRow buildRowValues(final ElementContext ctx, final int[] checkCols) throws Exception {
		final ColumnInfo[] cols = ctx.getColumns();
		final ValueRow newRow = new ValueRow(session);

		if (checkCols == null) {
			newRow.ensureCapacity(cols.length);
		}

		for (int i = 0; i < cols.length; i++) {
			// a zero entry in checkCols excludes that column
			if (!(checkCols == null || i >= checkCols.length || checkCols[i] != 0)) {
				continue;
			}

			final ColumnValue colVal = new ColumnValue(ctx.getValue(i), cols[i].getDataType(), session.getOptions());
			newRow.addValue(colVal);
		}
		return newRow;
	}

	private boolean addIfAbsent(final ValueRow row) {
		int sizeBefore = this.size();
		add(row);
		// This is true only when the set grew, meaning no equal row was already there.
		return sizeBefore < size();
	}

	Row createRow(final ElementContext ctx) throws Exception {
		return buildRowValues(ctx, null);
	}

	Row createRowWithOptions(final ElementContext ctx, final int[] checkCols) throws Exception {
		final ValueRow row = buildRowValues(ctx, checkCols);

		if (addIfAbsent(row)) {
			// The stored row may hold only the checked columns, so the caller gets a full row
			// rebuilt from every column. A duplicate gives null.
			return checkCols == null ? row : buildRowValues(ctx, null);
		}

		return null;
	}

	boolean addRowSet(final Row row) {
		ValueRow tempRow;
		if (row instanceof ValueRow) {
			tempRow = (ValueRow) row;
		} else {
			// Other Row types are copied value by value into a ValueRow before the membership
			// check.
			tempRow = new ValueRow(session);
			for (final Iterator it = row.iterator(); it.hasNext();) {
				final ValueContainer val = (ValueContainer) it.next();
				tempRow.add(val);
			}
		}
		return addIfAbsent(tempRow);
	}
}
