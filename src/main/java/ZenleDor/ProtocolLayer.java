package ZenleDor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs a statement with the connection's properties, its access token and OAuth client as
 * inputs and a state store its pages share, asks for the following pages while the operation
 * leaves a rows@next marker, and then
 * does for a SELECT what the operations leave to their caller: the WHERE conditions are applied to
 * the rows (a condition on a column the rows do not carry, such as a filter-only or pseudo
 * column, was the operation's to apply), then ORDER BY, OFFSET and LIMIT, and the select list is
 * projected (with ExpandAsteriskColumn, * is the table's columns but its pseudo columns; else the
 * columns the rows carry). The column names go to the
 * request's "columns" object.
 */
public class ProtocolLayer extends Pipeline {
	public ProtocolLayer(ConnectionContext connection, Pipeline inner) {
		super(connection, inner);
	}

	public ProtocolLayer(DatabaseConnection connection, Pipeline inner) {
		this((ConnectionContext) connection, inner);
	}

	/** The columns of a table, or only the named column when column is not null. */
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) {
		ColumnInfo[] columns = ConnectionUtil.getColumns(connection, catalog, schema, table);
		if (column == null)
			return columns;
		for (ColumnInfo c : columns)
			if (c.getName().equalsIgnoreCase(column))
				return new ColumnInfo[] { c };
		return new ColumnInfo[0];
	}

	@Override
	public ArrayList<ResponseContext> execute(RequestContext request) {
		ResponseContext inputs = request.getInputs();
		inputs.copyFrom(connection.getProperties(), true);
		inputs.put("token", connection.token);
		inputs.put("client_id", connection.get("ClientId"));
		inputs.put("client_secret", connection.get("ClientSecret"));
		PageProvider pages = new PageProvider();
		request.setProperty("pageprovider", pages);
		request.setProperty("StateStore", new StateStore());
		ArrayList<ResponseContext> rows = new ArrayList<>();
		String marker = null;
		while (true) {
			inputs.put("rows@next", marker);
			ArrayList<ResponseContext> page = inner.execute(request);
			rows.addAll(page);
			String token = pages.takePageToken();
			String next = page.isEmpty() ? null : page.get(page.size() - 1).get("rows@next");
			if (StringUtils.isEmpty(next))
				next = token;
			if (StringUtils.isEmpty(next) || next.equals(marker))
				break;
			marker = next;
		}
		QueryHolder query = (QueryHolder) request.getObject("statement query");
		if (query.getAction() == ActionType.SELECT)
			return select(request, query.getQuery(), rows);
		return results(request, rows);
	}

	/** The rows of a write or procedure: a lone affected-row count is dropped beside result rows. */
	private ArrayList<ResponseContext> results(RequestContext request, ArrayList<ResponseContext> rows) {
		ArrayList<ResponseContext> out = new ArrayList<>();
		for (ResponseContext row : rows)
			if (row.count("@affectedrows") == 0 || row.getNames().size() > 1)
				out.add(row);
		if (out.isEmpty())
			out = rows;
		ArrayList<String> columns = new ArrayList<>();
		for (ResponseContext row : out)
			for (String name : row.getNames())
				if (!name.equalsIgnoreCase("rows@next") && !StringUtils.arrayContains(columns, name))
					columns.add(name);
		return project(request, out, columns, columns);
	}

	private ArrayList<ResponseContext> select(RequestContext request, SelectQuery select, ArrayList<ResponseContext> rows) {
		ArrayList<ResponseContext> kept = new ArrayList<>();
		for (ResponseContext row : rows)
			if (select.getWhere() == null || !Boolean.FALSE.equals(matches(select.getWhere(), row)))
				kept.add(row);
		if (select instanceof ExtendedSelectQuery) {
			ExtendedSelectQuery sq = (ExtendedSelectQuery) select;
			for (int i = sq.orderBy.size() - 1; i >= 0; i--) {
				String column = ((InputField) sq.orderBy.get(i).getNode()).getName();
				Comparator<ResponseContext> order = (a, b) -> compare(a.get(column), b.get(column));
				kept.sort(sq.orderBy.get(i).getDirection() == SortDirection.Desc ? order.reversed() : order);
			}
			int from = Math.min(Math.max(SelectQuery.count(sq.offset), 0), kept.size());
			int to = sq.limit == null ? kept.size() : Math.min(kept.size(), from + SelectQuery.count(sq.limit));
			kept = new ArrayList<>(kept.subList(from, to));
		}
		ArrayList<String> sources = new ArrayList<>();
		ArrayList<String> columns = new ArrayList<>();
		if (select.getColumns() == null && MarketoConnectorSetup.settings.getBoolean(ConnectorOption.ExpandAsteriskColumn)) {
			for (ColumnDef column : ConnectionUtil.getColumns(connection, null, select.getTable().getSchema(), select.getTable().getName())) {
				if (!StringUtils.toBoolean(column.get("IsPseudoColumn"), false)) {
					sources.add(column.getName());
					columns.add(column.getName());
				}
			}
		} else if (select.getColumns() == null) {
			return results(request, kept);
		} else {
			for (InputField field : select.getItems()) {
				if (field instanceof FunctionCall)
					checkFunction((FunctionCall) field);
				sources.add(field.alias != null && field instanceof FunctionCall ? field.alias : field.getName());
				columns.add(field.alias != null ? field.alias : field.getName());
			}
		}
		return project(request, kept, sources, columns);
	}

	/** Functions are answered by the operations; only those in FunctionRegistry are known. */
	private static void checkFunction(FunctionCall call) {
		TypedParameter f = FunctionRegistry.get(call.getFunctionName());
		if (f == null)
			throw new MarketoException("ProtocolLayer", "The function " + call.getFunctionName() + " is not supported.");
		if (call.arguments.size() < f.minArgs || call.arguments.size() > f.maxArgs)
			throw new MarketoException("ProtocolLayer", "The function " + f.name + " takes " + f.minArgs + " to " + f.maxArgs + " arguments.");
	}

	/** New rows holding the source columns under the output names, in order. */
	private static ArrayList<ResponseContext> project(RequestContext request, List<ResponseContext> rows, List<String> sources, List<String> columns) {
		request.setProperty("columns", new ArrayList<>(columns));
		ArrayList<ResponseContext> out = new ArrayList<>();
		for (ResponseContext row : rows) {
			ResponseContext projected = out.isEmpty() ? new ResponseContext() : out.get(0).sameHeader();
			for (int i = 0; i < columns.size(); i++)
				for (int j = 0; j < row.count(sources.get(i)); j++)
					projected.add(columns.get(i), row.getAt(sources.get(i), j));
			out.add(projected);
		}
		return out;
	}

	/** TRUE, FALSE, or null when the row does not carry the condition's column. */
	private static Boolean matches(ArgumentNode condition, ResponseContext row) {
		if (condition instanceof LogicalExpression) {
			LogicalExpression l = (LogicalExpression) condition;
			Boolean a = matches(l.getLeft(), row);
			Boolean b = matches(l.getRight(), row);
			if (l.getLogicalOperator() == LogicalOperator.And)
				return Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b) ? Boolean.FALSE : a == null || b == null ? null : Boolean.TRUE;
			return Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b) ? Boolean.TRUE : a == null || b == null ? null : Boolean.FALSE;
		}
		if (condition instanceof NotExpression) {
			Boolean a = matches(((NotExpression) condition).operand, row);
			return a == null ? null : !a;
		}
		if (!(condition instanceof ComparisonExpression))
			return null;
		ComparisonExpression c = (ComparisonExpression) condition;
		String column = c.getLeftColumnName();
		if (column == null || c.getLeftOperand() instanceof FunctionCall || row.getColumnIndex(column) < 0)
			return null;
		String value = row.get(column);
		String op = c.getComparisonOperator();
		if (op.startsWith("IS"))
			return (value == null || value.isEmpty()) == op.equals("IS");
		if (value == null)
			return Boolean.FALSE;
		if (op.endsWith("IN")) {
			if (!(c.getRightOperand() instanceof ValueList))
				return null;
			boolean in = false;
			for (ArgumentNode v : ((ValueList) c.getRightOperand()).getValues())
				in |= compare(value, v.evaluate(null)) == 0;
			return in == op.equals("IN");
		}
		String other = c.getRightOperand().evaluate(null);
		if (other == null || other.startsWith("@"))
			return null;
		if (op.endsWith("LIKE")) {
			String regex = "\\Q" + other.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
			return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches() == op.equals("LIKE");
		}
		int r = compare(value, other);
		switch (op) {
		case "=":
			return r == 0;
		case "!=":
			return r != 0;
		case "<":
			return r < 0;
		case "<=":
			return r <= 0;
		case ">":
			return r > 0;
		default:
			return r >= 0;
		}
	}

	/** Compares as numbers, then as dates, then as text ignoring case; null sorts first. */
	static int compare(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
		}
		Object da = DateHelper.PARSER.parseAt(a, ']', 0);
		Object db = DateHelper.PARSER.parseAt(b, ']', 0);
		if (da instanceof DateParser && db instanceof DateParser)
			return ((DateParser) da).compareTo((DateParser) db);
		return a.compareToIgnoreCase(b);
	}
}
