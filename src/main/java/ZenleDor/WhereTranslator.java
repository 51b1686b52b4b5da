package ZenleDor;

/**
 * Builds a FROM item's rows for the WHERE condition.
 */
public class WhereTranslator extends ClauseBuilder {
	public WhereTranslator(FromItemContext item, TypeInfo types) {
		super(item, ClauseType.Where);
	}
}
