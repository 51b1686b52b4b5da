package ZenleDor;

import java.util.ArrayList;
import java.util.Map;

/**
 * The innermost layer: parses the statement, finds the operation that answers it in
 * MarketoConnectorSetup.sysTables and runs it with the request's inputs. A system table
 * (sys_tables, sys_views, sys_tablecolumns) names its operation in schema.json and gets the
 * simple `column = value` conditions of its WHERE as inputs (the columns of a table defined in
 * schema.json are answered from there); `EXEC name` runs the procedure of
 * that name with the statement's inputs; any other table must be listed by sys_tables and runs
 * as MARKETO. A table of the SOAP schema (named SOAP.table, or with the connection property
 * Schema=SOAP) is defined in schema.json as "soap.table" and runs through MarketoSoapCommand.
 */
public class RequestBuilder extends Pipeline {
	static final String PREFIX = "RSSBUS.MARKETOADOOPS.";

	public RequestBuilder(ConnectionContext connection, Pipeline inner) {
		super(connection, inner);
	}

	@Override
	public ArrayList<ResponseContext> execute(RequestContext request) {
		QueryHolder statement = parse(request);
		refuseUnsupported(statement.getQuery());
		request.setProperty("statement query", statement);
		ActionType action = statement.getAction();
		ResponseContext inputs = request.getInputs();
		String table = statement.getTable().getName();
		String schema = StringUtils.valueOrDefault(statement.getTable().getSchema(), connection.get("Schema"));
		ResponseContext soapTable = StringUtils.equalsIgnoreCase(schema, "soap") ? ConnectionUtil.findStaticTable("soap." + table) : null;
		boolean systemTable = isSystemTable(statement);
		if (soapTable == null && action != ActionType.EXEC && !systemTable && ConnectionUtil.findTable(request, table, true) == null)
			throw new MarketoException("RequestBuilder", "The table " + table + " does not exist.");
		if (action == ActionType.UPDATE || action == ActionType.DELETE)
			validateKeyOnlyUpdate(statement);
		request.setProperty("query", operationQuery(request, systemTable));
		String name;
		if (soapTable != null) {
			// A table of the SOAP schema runs as the SOAP operation its attributes name for the action.
			if (action == ActionType.UPSERT || action == ActionType.DELETE)
				throw new MarketoException("RequestBuilder", action + " is not supported on the SOAP table " + table + ".");
			inputs.copyFrom(soapTable, true);
			boolean read = action == ActionType.SELECT || action == ActionType.EXEC;
			inputs.put("SOAPOperation", soapTable.get(read ? "SOAPOperation" : "SOAPSyncOperation"));
			inputs.put("Operation", action.name());
			// A write finds the key of the row it changes among the inputs.
			if (!read)
				addCriteria(statement.getQuery().getWhere(), inputs);
			return request.execute(new MarketoSoapCommand(), inputs);
		} else if (action == ActionType.EXEC) {
			name = table;
			for (InputField input : statement.getQuery().getItems())
				inputs.put(input.getName(), input.getExpression().evaluate(null));
		} else if (systemTable) {
			name = ConnectionUtil.findStaticTable(table).get("other:operation");
			addCriteria(statement.getQuery().getWhere(), inputs);
			// the columns of a table that schema.json defines are read there
			ArrayList<ResponseContext> columns = name.equals("SYSTABLECOLUMNS") ? ConnectionUtil.getStaticColumns(
					(StringUtils.equalsIgnoreCase(inputs.get("Schema"), "soap") ? "soap." : "") + inputs.get("TableName")) : null;
			if (columns != null)
				return columns;
		} else {
			name = "MARKETO";
			inputs.put("table", table);
			inputs.put("tablename", table);
		}
		Class<?> op = MarketoConnectorSetup.sysTables.get(PREFIX + name.toUpperCase());
		if (op == null)
			throw new MarketoException("RequestBuilder", "The stored procedure " + name + " does not exist.");
		try {
			return request.execute((AdoStatement) op.getDeclaredConstructor().newInstance(), inputs);
		} catch (ReflectiveOperationException e) {
			throw new MarketoException("RequestBuilder", StringUtils.describe(e), e);
		}
	}

	/**
	 * The statement as the operation reads it: a SELECT * of a data table selects the table's
	 * columns (ExpandAsteriskColumn), a SELECT also selects the columns its WHERE and ORDER BY
	 * name, so the conditions it leaves to the engine can be applied to its rows, and its LIMIT
	 * covers the rows OFFSET skips (none with ORDER BY, which needs all rows).
	 */
	private QueryHolder operationQuery(RequestContext request, boolean systemTable) {
		QueryHolder query = parse(request);
		if (!(query.getQuery() instanceof ExtendedSelectQuery))
			return query;
		ExtendedSelectQuery select = (ExtendedSelectQuery) query.getQuery();
		// the rows LIMIT keeps come after OFFSET, and after ORDER BY sorts them all
		if (!select.orderBy.isEmpty())
			select.limit = null;
		else if (select.limit != null && SelectQuery.count(select.offset) > 0)
			select.limit = new FieldValue(ValueType.NUMBER, String.valueOf(SelectQuery.count(select.limit) + SelectQuery.count(select.offset)));
		select.offset = null;
		if (select.columns == null && !systemTable && MarketoConnectorSetup.settings.getBoolean(ConnectorOption.ExpandAsteriskColumn)) {
			select.columns = new SqlList<>();
			for (ColumnDef column : ConnectionUtil.getColumns(connection, null, query.getTable().getSchema(), query.getTable().getName()))
				if (!StringUtils.toBoolean(column.get("IsPseudoColumn"), false))
					select.columns.add(new ColumnValue(column.getName(), null));
		}
		if (select.columns != null) {
			ArrayList<String> names = new ArrayList<>();
			columnNames(select.getWhere(), names);
			for (SelectItem order : select.orderBy)
				columnNames(order.getNode(), names);
			ArrayList<String> selected = new ArrayList<>();
			for (InputField item : select.columns)
				selected.add(item.getName());
			for (String name : names)
				if (!StringUtils.arrayContains(selected, name))
					select.columns.add(new ColumnValue(name, null));
		}
		return query;
	}

	/** An UPDATE or DELETE may only filter on its keys when the connection says AllowNonKeyColumnInWhereClause=false. */
	private void validateKeyOnlyUpdate(QueryHolder statement) {
		try {
			UpdateKeyValidator.validateKeyOnlyUpdate(statement, new DataProvider(connection));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new MarketoException("RequestBuilder", StringUtils.describe(e), e);
		}
	}

	/** The statement parsed, with its parameters bound, and normalized as the connector's NormalizationOptions say. */
	@SuppressWarnings("unchecked")
	private QueryHolder parse(RequestContext request) {
		QueryHolder query = QueryHolder.parse((String) request.getObject("statement"));
		Map<String, String> bound = (Map<String, String>) request.getObject("parameters");
		if (bound != null)
			for (Map.Entry<String, String> p : bound.entrySet())
				query.setParameter(p.getKey(), p.getValue());
		ArrayList<Exception> errors = new ArrayList<>();
		NormalizationMode mode = (NormalizationMode) MarketoConnectorSetup.settings.get(ConnectorOption.NormalizationOptions);
		new QueryNormalizer(mode, new VisitContext(connection), errors).normalize(query.getQuery() instanceof QueryNode ? (QueryNode) query.getQuery() : query);
		if (errors.isEmpty())
			return query;
		if (errors.get(0) instanceof RuntimeException)
			throw (RuntimeException) errors.get(0);
		throw new MarketoException("RequestBuilder", StringUtils.describe(errors.get(0)), errors.get(0));
	}

	/** The driver runs no UNION, DISTINCT, HAVING, EXISTS or derived table (one normalization left). */
	private static void refuseUnsupported(SelectQuery query) {
		for (SelectQuery q : TreeUtils.queries(query)) {
			String what = q instanceof UnionStatement ? "UNION" : !(q instanceof QueryNode) ? null : ((QueryNode) q).isDistinct() ? "DISTINCT"
					: ((QueryNode) q).having != null ? "HAVING" : ((QueryNode) q).isDerived() ? "a derived table" : null;
			for (SqlNode node : TreeUtils.nodes(q))
				if (node instanceof EmptyClause)
					what = "EXISTS";
			for (JoinItem join : q instanceof QueryNode ? ((QueryNode) q).getJoinItems() : new ArrayList<JoinItem>())
				if (join.getTable().isDerived())
					what = "a derived table";
			if (what != null)
				throw new MarketoException("RequestBuilder", "The statement uses " + what + ", which the driver does not run.");
		}
	}

	/** Adds the names of the columns a condition or ORDER BY item compares. */
	private static void columnNames(SqlNode node, ArrayList<String> names) {
		if (node instanceof LogicalExpression) {
			columnNames(((LogicalExpression) node).getLeft(), names);
			columnNames(((LogicalExpression) node).getRight(), names);
		} else if (node instanceof NotExpression) {
			columnNames(((NotExpression) node).operand, names);
		} else if (node instanceof ComparisonExpression) {
			columnNames(((ComparisonExpression) node).getLeftOperand(), names);
			columnNames(((ComparisonExpression) node).getRightOperand(), names);
		} else if (node instanceof ColumnValue && !StringUtils.arrayContains(names, ((ColumnValue) node).getName())) {
			names.add(((ColumnValue) node).getName());
		}
	}

	/** True when the request's statement reads a system table. */
	static boolean isSystemTable(RequestContext request) {
		return isSystemTable((QueryHolder) request.getObject("statement query"));
	}

	private static boolean isSystemTable(QueryHolder query) {
		if (query == null || query.getAction() == ActionType.EXEC)
			return false;
		ResponseContext table = ConnectionUtil.findStaticTable(query.getTable().getName());
		return table != null && !StringUtils.isEmpty(table.get("other:operation"));
	}

	/** Copies `column = value` conditions joined by AND into the inputs. */
	private static void addCriteria(ArgumentNode where, ResponseContext inputs) {
		if (where instanceof LogicalExpression && ((LogicalExpression) where).getLogicalOperator() == LogicalOperator.And) {
			addCriteria(((LogicalExpression) where).getLeft(), inputs);
			addCriteria(((LogicalExpression) where).getRight(), inputs);
		} else if (where instanceof ComparisonExpression && "=".equals(((ComparisonExpression) where).getComparisonOperator())
				&& ((ComparisonExpression) where).getLeftColumnName() != null) {
			inputs.put(((ComparisonExpression) where).getLeftColumnName(), ((ComparisonExpression) where).getRightOperand().evaluate(null));
		}
	}
}
