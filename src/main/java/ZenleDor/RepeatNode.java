package ZenleDor;

import java.util.List;

/**
 * A child that holds one value per position, as a key that stands for several keys reads it (see
 * FilterGroupNode.next). As a value it is the value at the position last asked for.
 */
public class RepeatNode implements ExprNode, RepeatChildNode {
	private final List<ExprNode> values;
	private int position = -1;

	public RepeatNode(List<ExprNode> values) {
		this.values = values;
	}

	public int getCount() {
		return values.size();
	}

	/** The value at the position; past the last, null, and isEnd turns true. */
	public ExprNode valueAt(int index) {
		position = index;
		return isEnd() ? null : values.get(index);
	}

	public boolean isEnd() {
		return position >= values.size();
	}

	public int getPosition() {
		return position;
	}

	private ExprNode current() {
		return (position < 0 || isEnd()) ? null : values.get(position);
	}

	public Object getValue() {
		return current() == null ? null : current().getValue();
	}

	public void setValue(Object value) {
		current().setValue(value);
	}

	public boolean hasValue() {
		return current() != null && current().hasValue();
	}

	public int compareWith(ValueContainer other, QueryContext qc) {
		return ValueUtils.compare(getValue(), other.getValue());
	}
}
