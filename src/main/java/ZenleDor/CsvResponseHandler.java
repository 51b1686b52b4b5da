package ZenleDor;

/**
 * Reads a CSV body as it arrives and hands its cells to a CsvRowHandler. Cells are separated by
 * commas; a quoted cell may hold commas, line breaks and doubled quotes. An empty line is no row.
 */
public class CsvResponseHandler extends ResponseHandler {
	private final CsvRowHandler rows;
	private final StringBuilder cell = new StringBuilder();
	private boolean quoted;
	private boolean quoteSeen;
	private boolean rowStarted;
	private boolean cr;

	public CsvResponseHandler(AdoRequest context, CsvRowHandler rows) {
		super(context);
		this.rows = rows;
	}

	@Override
	public void write(char[] data, int start, int length) {
		for (int i = start; i < start + length; i++)
			read(data[i]);
	}

	private void read(char c) {
		if (cr && c == '\n') {
			cr = false;
			return;
		}
		cr = false;
		if (quoted) {
			if (c == '"')
				quoted = false;
			else
				cell.append(c);
			return;
		}
		if (c == '"') {
			// a quote right after a closing quote is a quote in the text
			if (quoteSeen)
				cell.append('"');
			quoted = true;
			quoteSeen = true;
			rowStarted = true;
			return;
		}
		quoteSeen = false;
		if (c == ',') {
			endCell();
			rowStarted = true;
		} else if (c == '\n' || c == '\r') {
			cr = c == '\r';
			endRow();
		} else {
			cell.append(c);
			rowStarted = true;
		}
	}

	private void endCell() {
		rows.addValue(cell.toString());
		cell.setLength(0);
	}

	private void endRow() {
		if (rowStarted) {
			endCell();
			rows.endRow();
		}
		rowStarted = false;
	}

	/** Ends a last row that has no line break after it. */
	@Override
	public void finish() {
		endRow();
	}
}
