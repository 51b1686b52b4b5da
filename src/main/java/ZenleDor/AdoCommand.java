package ZenleDor;

/**
 * Takes the rows an operation emits. The runner calls onRowReceived; each implementation
 * overrides one of the row methods, and the defaults lead from one to the next until they reach
 * it.
 */
public interface AdoCommand {
	default void onRowReceived(RequestParams row) { processResponse(row); }
	default void processResponse(RequestParams row) { onResponse(row); }
	default void onResponse(RequestParams row) { onResponse((ResponseContext) row); }
	default void onResponse(ResponseContext row) { processRow(row); }
	default void processRow(ResponseContext row) { readRecord(row); }
	default void readRecord(ResponseContext row) { addRow(row); }
	default void addRow(RequestParams row) { readRecord(row); }
	default void readRecord(RequestParams row) { }
}
