package ZenleDor;

/**
 * Builds a FROM item's rows for the columns of the select list.
 */
public class ColumnTranslator extends ClauseBuilder {
	public ColumnTranslator(FromItemContext item, TypeInfo types) {
		super(item, ClauseType.SelectListItem);
	}
}
