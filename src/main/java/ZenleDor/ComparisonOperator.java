package ZenleDor;

/**
 * The operator of a comparison, with its SQL text. CUSTOM is NOT LIKE, whose inverse is LIKE;
 * FALSE is a comparison that never holds.
 */
public enum ComparisonOperator {
	EQUAL("="), NOT_EQUAL("!="), IS("IS"), IS_NOT("IS NOT"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"),
	SMALLER_EQUAL("<="), IN("IN"), NOT_IN("NOT IN"), LIKE("LIKE"), FALSE("FALSE"), CUSTOM("NOT LIKE");

	private final String text;

	ComparisonOperator(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** The operator of the text (upper case, as the parser gives it). */
	static ComparisonOperator of(String text) {
		for (ComparisonOperator op : values())
			if (op.text.equals(text))
				return op;
		throw new MarketoException("QueryParser", "Unknown comparison operator " + text + ".");
	}
}
