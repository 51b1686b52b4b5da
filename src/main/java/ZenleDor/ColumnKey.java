package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The FROM table of a statement (or the target table of a write, or the procedure of an EXEC),
 * with its alias and the tables joined to it.
 */
public class ColumnKey extends TableReference {
	private final String alias;
	final List<JoinItem> joins = new ArrayList<JoinItem>();

	ColumnKey(String catalog, String schema, String name, String alias) {
		super(catalog, schema, name);
		this.alias = alias;
	}

	public String getTableName() {
		return getName();
	}

	public boolean hasJoins() {
		return !joins.isEmpty();
	}

	@Override
	public String toSql() {
		StringBuilder sb = new StringBuilder(super.toSql());
		if (alias != null)
			sb.append(" AS ").append(QueryParser.quoteName(alias));
		for (JoinItem join : joins)
			sb.append(' ').append(join.toSql());
		return sb.toString();
	}
}
