package ZenleDor;

import java.util.List;

/**
 * What a plan asks of a cursor: it is opened, given its argument columns, written each row, then
 * collectRows ends the pass; evaluate reads its value for one row.
 */
public interface CursorApi {
	void open(QueryContext context) throws Exception;

	void setItems(List<DatabaseObject> items);

	void writeRow(Row record, int offset) throws Exception;

	List<Row> collectRows(QueryContext context) throws Exception;

	ValueContainer evaluate(Row record, Row refRow, int position) throws Exception;
}
