/*
 * Base query settings with fixed defaults: 150000 max rows, a page limit of 10, sortable, and the
 * join types INNER and RIGHT added by the constructor. maxRows is the only value with a setter
 * here. DEFAULT holds a shared DefaultQueryConfig instance.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.List;

public abstract class QueryConfig {
	private boolean useCache = false;
	private int maxRows = 150000;
	private boolean allowNulls = false;
	private int depth = 0;
	private String label = null;
	private List<JoinType> joinTypes = new ArrayList<>();

	private boolean sortable = true;
	private boolean distinct = false;
	private int pageLimit = 10;
	private boolean trimmed = false;
	private boolean locked = false;
	private boolean verbose = false;
	public static final QueryConfig DEFAULT = new DefaultQueryConfig();

	public QueryConfig() {
		joinTypes.add(JoinType.INNER);
		joinTypes.add(JoinType.RIGHT);
	}

	public QueryConfig copy() {
		return null;
	}

	public boolean isUseCache() {
		return useCache;
	}

	public boolean isAllowNulls() {
		return allowNulls;
	}

	public int getDepth() {
		return depth;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns the list itself, so a caller's changes alter this configuration.
	 */
	public List<JoinType> getJoinTypes() {
		return joinTypes;
	}

	public void setMaxRows(int maxRowsValue) {
		// Only 1 to 149999 are accepted; e.g. 0 or 200000 is ignored and the old value stays.
		if ((maxRowsValue > 0) && (maxRowsValue < 150000))
			maxRows = maxRowsValue;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public boolean isSortable() {
		return sortable;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public int getPageLimit() {
		return pageLimit;
	}

	public boolean isTrimmed() {
		return trimmed;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Delegates to copy(), which returns null in this class unless a subclass overrides it.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
