package ZenleDor;

/**
 * Checks of select lists by the names of their calls.
 */
public class SelectListCheck {
	/** True when an item of the list calls an aggregate function, at any depth. */
	public static boolean hasAggregate(SqlList<ColumnExpression> items) {
		for (ColumnExpression item : items)
			for (SqlNode node : TreeUtils.nodes(item))
				if (node instanceof FunctionCall && AggregateExpression.isAggregate(((FunctionCall) node).getName()))
					return true;
		return false;
	}
}
