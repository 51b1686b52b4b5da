package ZenleDor;

/**
 * A rule that rewrites a query in place. As a ValueWriter it hands each value to its context.
 */
public interface Rule extends ValueWriter {
	void execute(SelectQuery selectQuery, VisitContext context) throws Exception;

	default void write(Object value, VisitContext context) throws Exception {
		if (context != null)
			context.write(value);
	}
}
