package ZenleDor;

import java.util.List;

/**
 * The list of values of an IN condition.
 */
public class ValueList extends ArgumentNode {
	private final ArgumentNode[] values;

	ValueList(List<ArgumentNode> values) {
		this.values = values.toArray(new ArgumentNode[0]);
	}

	public ArgumentNode[] getValues() {
		return values;
	}

	public String toSql() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? ", " : "").append(values[i].toSql());
		return sb.append(')').toString();
	}
}
