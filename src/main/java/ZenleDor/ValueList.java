package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of values of an IN condition.
 */
public class ValueList extends ArgumentNode {
	/** The items: an IN list's nodes, or the values a subclass reads typed. */
	protected final List values = new ArrayList();

	public ValueList() {
	}

	ValueList(List<ArgumentNode> values) {
		this.values.addAll(values);
	}

	public void add(Object value) {
		values.add(value);
	}

	/** A copy of the IN list's nodes. */
	public ArgumentNode[] getValues() {
		return (ArgumentNode[]) values.toArray(new ArgumentNode[0]);
	}

	public String toSql() {
		ArgumentNode[] nodes = getValues();
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < nodes.length; i++)
			sb.append(i > 0 ? ", " : "").append(nodes[i].toSql());
		return sb.append(')').toString();
	}
}
