package ZenleDor;

/**
 * A queue of filled segments a reader takes from.
 */
interface PageQueue {
	/** The next segment, waiting up to timeout ms (0 not at all, a negative timeout for ever); null when none came. */
	Segment fetch(int timeout) throws OperationException;

	void clear() throws OperationException;
}
