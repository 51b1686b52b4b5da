package ZenleDor;

/**
 * A request to open a cursor on a statement; see Pipeline.open.
 */
public class CursorRequest {
	final Query query;

	/** type is the caller's kind of cursor; a pipeline opens one kind. */
	public CursorRequest(Query query, int type) {
		this.query = query;
	}
}
