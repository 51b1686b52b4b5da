package ZenleDor;

/**
 * Builds the rows of a FROM item for one clause from what is given for it (see ParameterSet);
 * each translator stands for its clause.
 */
public abstract class ClauseBuilder {
	protected final FromItemContext item;
	private final ClauseType clause;

	protected ClauseBuilder(FromItemContext item, ClauseType clause) {
		this.item = item;
		this.clause = clause;
	}

	/** The rows given for the item's clause, or null when none are. */
	public TranslationResult build(ParameterSet parameters) throws Exception {
		ElementContext rows = parameters.rows.get(new ParamKey(item.getName(), clause));
		return rows == null ? null : new TranslationResult(rows);
	}
}
