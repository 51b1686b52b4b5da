package ZenleDor;

/**
 * Where records go.
 */
public interface RecordTarget {
	boolean isClosed();
}
