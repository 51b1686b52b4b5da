/*
 * Runs the wrapped statement with a copy of the request's parameters plus
 * FromRecordsAffected=true. The rows it returns are collected through addRow, and the output then
 * gets one @affectedrows row followed by each collected row.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Iterator;

public class RecordsAffectedWriter implements AdoStatement, AdoCommand {
	private boolean singleRow;
	private AdoStatement query;
	private ArrayList<RequestParams> rows = new ArrayList<RequestParams>();

	/** The writer of the rows that query gives. */
	public RecordsAffectedWriter(AdoStatement query) {
		this.query = query;
	}

	@Override
	public void write(final AdoRequest request) throws MarketoException {
		final RequestParams params = RequestParamsFactory.newParams();

		StringUtils.copyParams(request.getParams(), params, false);
		params.set("FromRecordsAffected", "true");
		// Passing this as the command makes the query's rows arrive through addRow.
		request.execute(query, params, this);

		// When singleRow is set and no rows came back, one affected row is still reported.
		if (singleRow && rows.size() == 0) {
			writeAffectedRows(request, 1);
		} else {
			writeAffectedRows(request, rows.size());
		}

		writeRows(request, rows);
	}

	public static void writeRows(final AdoRequest request, final ArrayList<RequestParams> rows)
			throws MarketoException {
		for (Iterator<RequestParams> it = rows.iterator(); it.hasNext();) {
			final RequestParams params = it.next();
			StateStoreUtil.copyRows(params, request.getOutput());
			request.pushRow();
		}
	}

	public static void writeAffectedRows(final AdoRequest request, final int affected) throws MarketoException {
		// The count is written as text and pushed as its own row, ahead of any data rows.
		request.getOutput().set("@affectedrows", affected + "");
		request.pushRow();
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void addRow(final RequestParams row) throws MarketoException {
		rows.add(row);
	}
}
