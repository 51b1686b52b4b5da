package ZenleDor;

/**
 * Builds a FROM item's rows for the aggregates and GROUP BY.
 */
public class AggregateTranslator extends ClauseBuilder {
	public AggregateTranslator(FromItemContext item, TypeInfo types) {
		super(item, ClauseType.Grouping);
	}
}
