package ZenleDor;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A SELECT statement: [DISTINCT] select list, FROM tables with joins, WHERE, GROUP BY, HAVING,
 * ORDER BY, LIMIT and OFFSET. The FROM tables are one join chain; tables given as `FROM a, b` are
 * joined with the join type ",".
 */
public class ExtendedSelectQuery extends QueryStatement {
	/** A query with the select list given (null selects *). */
	public ExtendedSelectQuery(SqlList<InputField> columns) {
		this.columns = columns;
	}

	public SqlExpression getWhereClause() {
		return getWhere();
	}

	public void setWhereClause(SqlExpression where) {
		setWhere(where);
	}

	/** Sets the GROUP BY items (orderings); groupBy is the list they replace. */
	public void setOrderings(SqlList<SqlNode> orderings, SqlList<SqlNode> groupBy) {
		if (orderings != groupBy) {
			groupBy.clear();
			groupBy.addAll(orderings);
		}
	}

	/** One table, nothing but a select list: no join, WHERE, GROUP BY, HAVING, ORDER BY or DISTINCT. */
	public boolean isSimple() {
		return !table.hasJoins() && !table.isDerived() && where == null && groupBy.isEmpty() && having == null && orderBy.isEmpty() && !distinct;
	}

	/** The locking clause (FOR UPDATE); the parser reads none. */
	public SqlNode getLockClause() {
		return null;
	}

	/** The items of the FROM clause: the tables separated by commas, each with its joins. */
	public ArrayList<ColumnKey> getFromItems() {
		ArrayList<ColumnKey> items = new ArrayList<ColumnKey>();
		items.add(table);
		for (JoinItem join : getJoinItems())
			if (join.getJoinType().equals(","))
				items.add(join.getTable());
		return items;
	}

	/** Every table of the FROM clause. */
	public ArrayList<ColumnKey> getTables() {
		ArrayList<ColumnKey> tables = new ArrayList<ColumnKey>();
		tables.add(table);
		for (JoinItem join : getJoinItems())
			tables.add(join.getTable());
		return tables;
	}

	public Vector<ColumnKey> getColumnKeys() {
		return new Vector<ColumnKey>(getTables());
	}

	@Override
	public void accept(QueryVisitor visitor) throws MarketoException {
		super.accept(visitor);
		acceptConditions(having, visitor);
		for (JoinItem join : getJoinItems())
			acceptConditions(join.getCondition(), visitor);
	}

	public String toSql() {
		StringBuilder sb = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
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
		if (having != null)
			sb.append(" HAVING ").append(having.toSql());
		for (int i = 0; i < orderBy.size(); i++)
			sb.append(i > 0 ? ", " : " ORDER BY ").append(orderBy.get(i).toSql());
		if (limit != null)
			sb.append(" LIMIT ").append(limit.toSql());
		if (offset != null)
			sb.append(" OFFSET ").append(offset.toSql());
		return sb.toString();
	}
}
