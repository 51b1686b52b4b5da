package ZenleDor;

/**
 * The clause an expression transformer is in, under the name the transformers use (see
 * ClauseType).
 */
public class ClauseKind {
	public static final ClauseType COLUMNS = ClauseType.SelectListItem;
}
