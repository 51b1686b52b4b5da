package ZenleDor;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The values a column may take, as conditions merged on it leave them (see MergeValueMap), and
 * the column and row it is bound to.
 */
public class MergeableValue {
	private final LinkedHashSet<String> values;
	private ColumnKey column;
	private int row = -1;

	public MergeableValue(Collection<String> values) {
		this.values = new LinkedHashSet<String>(values);
	}

	/** Both at once: the values both allow; with null, these values. */
	public MergeableValue mergeLeft(MergeableValue other, PropagationMode mode, MergeContext context) {
		MergeableValue merged = new MergeableValue(values);
		if (other != null)
			merged.values.retainAll(other.values);
		return merged;
	}

	/** Either: the values one or the other allows. */
	public MergeableValue mergeRight(MergeableValue other, PropagationMode mode, MergeContext context) {
		MergeableValue merged = new MergeableValue(values);
		if (other != null)
			merged.values.addAll(other.values);
		return merged;
	}

	/** The value as the mode carries it on: ValuePropagation, the one mode, carries the values as they are. */
	public MergeableValue applyMode(PropagationMode mode) {
		return this;
	}

	public void bind(ColumnKey column, int row) {
		this.column = column;
		this.row = row;
	}

	/** e.g. Id IN (1, 2) @ row 3 */
	@Override
	public String toString() {
		return (column == null ? "" : column.getName()) + " IN (" + String.join(", ", values) + ")" + (row < 0 ? "" : " @ row " + row);
	}
}
