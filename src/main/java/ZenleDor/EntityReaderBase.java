package ZenleDor;

/**
 * A reader of records of type R, queried with Q and read with C, on a connection's REST settings.
 */
public abstract class EntityReaderBase<R, Q, C> {
	protected EntityReaderBase(RestConfig config) {
	}
}
