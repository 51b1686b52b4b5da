package ZenleDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A SELECT statement: select list, FROM table with joins, WHERE, GROUP BY, ORDER BY, LIMIT and
 * OFFSET.
 */
public class ExtendedSelectQuery extends QueryNode {
	final List<ArgumentNode> groupBy = new ArrayList<ArgumentNode>();
	final List<ArgumentNode> orderBy = new ArrayList<ArgumentNode>();
	/** For each ORDER BY item, true when it is DESC. */
	final List<Boolean> descending = new ArrayList<Boolean>();
	int offset = -1;

	public int getOffset() {
		return offset;
	}

	/** The FROM table and each joined table. */
	public Vector<ColumnKey> getColumnKeys() {
		Vector<ColumnKey> keys = new Vector<>();
		keys.add(table);
		for (JoinItem join : table.joins)
			keys.add(join.table);
		return keys;
	}

	public String toSql() {
		StringBuilder sb = new StringBuilder("SELECT ");
		if (columns == null)
			sb.append('*');
		for (int i = 0; columns != null && i < columns.size(); i++) {
			InputField f = columns.get(i);
			sb.append(i > 0 ? ", " : "").append(f.toSql());
			if (f.alias != null)
				sb.append(" AS ").append(QueryParser.quoteName(f.alias));
		}
		sb.append(" FROM ").append(table.toSql());
		if (where != null)
			sb.append(" WHERE ").append(where.toSql());
		for (int i = 0; i < groupBy.size(); i++)
			sb.append(i > 0 ? ", " : " GROUP BY ").append(groupBy.get(i).toSql());
		for (int i = 0; i < orderBy.size(); i++)
			sb.append(i > 0 ? ", " : " ORDER BY ").append(orderBy.get(i).toSql()).append(descending.get(i) ? " DESC" : "");
		if (limit >= 0)
			sb.append(" LIMIT ").append(limit);
		if (offset >= 0)
			sb.append(" OFFSET ").append(offset);
		return sb.toString();
	}
}
