package ZenleDor;

/**
 * The clause a part of a query stands in. CRITERIA is a condition a visitor walks; the others,
 * in this order, are the levels of a query up to which its parts can be handed to the source.
 */
public enum ClauseType {
	CRITERIA, None, SubSelect, Join, Where, Grouping, Having, SelectListItem, NoTableSelectListItem, OrderBy, Limit, Offset, Full
}
