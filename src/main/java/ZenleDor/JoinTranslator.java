package ZenleDor;

/**
 * Builds a FROM item's rows for the joins.
 */
public class JoinTranslator extends ClauseBuilder {
	public JoinTranslator(FromItemContext item, TypeInfo types) {
		super(item, ClauseType.Join);
	}
}
