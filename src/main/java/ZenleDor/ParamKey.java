package ZenleDor;

import java.util.Objects;

/**
 * The key of what is given for a FROM item's clause: the table's name (any case) and the clause.
 */
public class ParamKey {
	private final String table;
	private final ClauseType clause;

	public ParamKey(String table, ClauseType clause) {
		this.table = table;
		this.clause = clause;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ParamKey && ((ParamKey) o).clause == clause && ValueUtils.equalsIgnoreCase(((ParamKey) o).table, table);
	}

	@Override
	public int hashCode() {
		return Objects.hash(table == null ? null : table.toLowerCase(), clause);
	}
}
