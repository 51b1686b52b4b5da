package ZenleDor;

/**
 * A segment that is filled before it is handed on, and emptied for reuse by reset().
 */
interface WritableSegment extends Segment {
	void reset();
}
