package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the select items of a query back with the nodes a subclass rewrites in place:
 * transformNode for the operands, transformColumn for the items. Items keep their aliases.
 */
public abstract class ExpressionTransformer {
	/** The clause being walked (ClauseType.SelectListItem for the select list), or null. */
	protected ClauseType clause;
	/** The query being walked. */
	protected SelectQuery scope;

	/** Rewrites the select list of the query. */
	public void transform(SelectQuery query) throws Exception {
		scope = query;
		clause = ClauseType.SelectListItem;
		try {
			SqlList<InputField> items = query.getSelectList();
			for (int i = 0; i < items.size(); i++) {
				InputField item = items.get(i);
				InputField transformed = transformColumn(item);
				items.set(i, transformed.hasAlias() || !item.hasAlias() ? transformed : transformed.withAlias(item.getAlias()));
			}
		} finally {
			clause = null;
		}
	}

	/** The node over its rewritten operands (the same node when none changed). */
	protected ArgumentNode transformNode(ArgumentNode node) throws Exception {
		List<SqlNode> operands = new ArrayList<SqlNode>();
		boolean changed = false;
		for (SqlNode operand : TreeUtils.children(node)) {
			SqlNode transformed = operand instanceof ArgumentNode ? transformNode((ArgumentNode) operand) : operand;
			changed |= transformed != operand;
			operands.add(transformed);
		}
		return changed ? (ArgumentNode) TreeUtils.rebuild(node, operands) : node;
	}

	/** A call over its rewritten arguments; another item as it is. */
	protected InputField transformColumn(InputField column) throws Exception {
		return column instanceof FunctionCall ? (InputField) transformNode(column) : column;
	}
}
