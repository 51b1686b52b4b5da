package ZenleDor;

/**
 * The stream or connection a flow-control window belongs to; it sends the WINDOW_UPDATE frames.
 */
interface FlowParent {
	/** Asks for a WINDOW_UPDATE, of a stream (streamLevel) or of the connection; -1 lets the parent pick the increment. */
	void requestWindowUpdate(boolean streamLevel, int increment);
}
