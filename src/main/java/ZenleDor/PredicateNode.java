package ZenleDor;

/**
 * A condition of a query plan: how many of the source's values it keeps.
 */
public interface PredicateNode {
	int execute(ValueSource tables, QueryContext context);
}
