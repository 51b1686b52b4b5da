package ZenleDor;

/**
 * Writes (binds) a value a statement carries, such as a parameter, in a context.
 */
public interface ValueWriter {
	void write(Object value, VisitContext context) throws Exception;
}
