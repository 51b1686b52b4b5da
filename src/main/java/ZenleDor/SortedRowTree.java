package ZenleDor;

/**
 * Values kept in their order (ascending or descending), at most limit of them (0: all).
 */
public class SortedRowTree extends ValueRow {
	private final int limit;
	private final boolean ascending;

	public SortedRowTree(int limit, boolean ascending, Key key) {
		super(null);
		this.limit = limit;
		this.ascending = ascending;
	}

	/** Puts the value after those that do not come after it. */
	@Override
	public void add(ExprNode value) {
		int i = 0;
		while (i < size() && (ascending ? 1 : -1) * get(i).compareWith(value, null) <= 0)
			i++;
		add(i, value);
		if (limit > 0 && size() > limit)
			remove(size() - 1);
	}
}
