/*
 * These tests check how QueryClauseAnalyzer decides which clauses of a parsed SELECT the source
 * may run. They also cover how it sorts expression nodes into clause types and picks a translator,
 * and how MqQueryRewriter moves LIMIT and OFFSET into an outer query. Further tests check how
 * ColumnValueEvaluator folds EXISTS and bound parameters in the select list, how procedure
 * parameters are listed, and how the select step and a few schema statements behave. analyzer()
 * gives init the cached clause map, the parts left for local work and the result mode. The tests
 * that run SQL use the connection helpers inherited from the base class.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * The push-down analyzer, the LIMIT wrapper, constant folding of EXISTS, procedure parameters and
 * the small query steps.
 */
public class QueryAnalyzerTest extends StandInBase {
	/**
	 * Built with null arguments and shared by every analyzer and translate call here.
	 */
	static final MetadataSource METADATA = new MetadataCache(null, null);

	static ExtendedSelectQuery parse(String sql) {
		return (ExtendedSelectQuery) QueryHolder.parse(sql).getQuery();
	}

	/**
	 * A null cached map and an empty one behave differently: only the empty one, with null fields,
	 * lets every clause go to the source.
	 */
	static QueryClauseAnalyzer analyzer(ExtendedSelectQuery q, Hashtable<ClauseType, List<Object>> cached, List<Object> fields, ResultMode mode) throws Exception {
		QueryClauseAnalyzer a = new QueryClauseAnalyzer(q, METADATA, QueryConfig.DEFAULT);
		a.init(new ClauseInput(cached, fields, mode, null), false);
		return a;
	}

	/**
	 * One VARCHAR column and one row per value, used as a translator result that can be told apart
	 * by identity.
	 */
	static ListResultSet rows(String column, String... values) {
		ArrayList<ResponseContext> rows = new ArrayList<ResponseContext>();
		for (String v : values) {
			ResponseContext row = new ResponseContext();
			row.put(column, v);
			rows.add(row);
		}
		return new ListResultSet(new Column[] { new Column(0, column, java.sql.Types.VARCHAR) }, rows);
	}

	/**
	 * Finds the column by exact name, reads to the end of the cursor and consumes it. An absent
	 * name runs past the last column and throws.
	 */
	static List<String> values(ElementContext rs, String column) throws Exception {
		int c = 0;
		while (!rs.getColumns()[c].getName().equals(column))
			c++;
		List<String> values = new ArrayList<String>();
		while (rs.next())
			values.add((String) rs.getObject(c));
		return values;
	}

	@Test
	public void analyzerDecidesWhatTheSourceTakes() throws Exception {
		ExtendedSelectQuery q = parse("SELECT a FROM t WHERE b = 1 ORDER BY a LIMIT 5");
		// WHERE, ORDER BY and LIMIT are all listed for local work. The level is Where: the source
		// may filter, but may not order, limit or offset.
		QueryClauseAnalyzer a = analyzer(q, null, Arrays.asList(q.columns.get(0), q.where, q.orderBy.get(0), q.limit), ResultMode.Partial);
		assertEquals(ClauseType.Where, a.getLevel());
		assertTrue(a.canWhere());
		assertFalse(a.canOrderBy());
		assertFalse(a.canLimit(0));
		assertFalse(a.canOffset());
		// a LIMIT alone leaves ORDER BY to the source; no LIMIT and no offset lets the source limit
		a = analyzer(q, null, Arrays.asList((Object) q.limit), ResultMode.Partial);
		assertTrue(a.canOrderBy() && a.canWhere());
		assertFalse(a.canOffset());
		a = analyzer(q, null, Arrays.asList((Object) q.where), ResultMode.Partial);
		// With no LIMIT left local, the source may limit when the argument is 0, but not when it
		// is 5.
		assertTrue(a.canLimit(0));
		assertFalse(a.canLimit(5));
		// In mode None the source never limits.
		assertFalse(analyzer(q, null, null, ResultMode.None).canLimit(0));
		// cached with nothing left to do locally: everything goes to the source
		a = analyzer(q, new Hashtable<ClauseType, List<Object>>(), null, ResultMode.Partial);
		assertTrue(a.canOffset() && a.canLimit(0) && a.canOrderBy() && a.canWhere());
	}

	@Test
	public void partsAreSortedIntoTheirClauses() throws Exception {
		// One query that touches every clause type, so each kind of node can be looked up.
		ExtendedSelectQuery q = parse("SELECT a, COUNT(b) FROM t JOIN u ON t.x = u.y WHERE c = 1 AND EXISTS (SELECT 1 FROM v) GROUP BY a HAVING COUNT(b) > 1 ORDER BY a LIMIT 5 OFFSET 2");
		QueryClauseAnalyzer a = analyzer(q, null, null, ResultMode.None);
		LogicalExpression where = (LogicalExpression) q.where;
		ComparisonExpression having = (ComparisonExpression) q.having;
		JoinItem join = q.table.getJoin();
		// Each pair is a node and its expected clause. An aggregate in the select list counts as
		// Grouping. A literal outside the query and a bound parameter count as None. An
		// EmptyClause counts as SubSelect.
		Object[][] expected = { { where, ClauseType.Where }, { ((ComparisonExpression) where.getLeft()).getLeft(), ClauseType.Where },
				{ having, ClauseType.Having }, { having.getLeft(), ClauseType.Grouping },
				{ ((FunctionCall) having.getLeft()).getArguments().get(0), ClauseType.Grouping }, { join, ClauseType.Join },
				{ ((ComparisonExpression) join.getCondition()).getRight(), ClauseType.Join }, { q.columns.get(0), ClauseType.SelectListItem },
				{ q.columns.get(1), ClauseType.Grouping }, { q.orderBy.get(0), ClauseType.OrderBy },
				{ q.orderBy.get(0).getNode(), ClauseType.OrderBy }, { q.groupBy.get(0), ClauseType.Grouping }, { q.limit, ClauseType.Limit },
				{ q.offset, ClauseType.Offset }, { new FieldValue(ValueType.NUMBER, "5"), ClauseType.None },
				{ new EmptyClause(q), ClauseType.SubSelect }, { ((ComparisonExpression) parse("SELECT * FROM t WHERE a = @p").where).getRight(), ClauseType.None },
				{ ClauseMarkers.where, ClauseType.Where }, { ClauseMarkers.grouping, ClauseType.Grouping } };
		for (Object[] e : expected)
			assertEquals(String.valueOf(e[0]), e[1], a.classifyClause(e[0]));
		assertTrue(a.canWhere());
	}

	@Test
	public void translateTakesTheFirstTranslatorThatBuilds() throws Exception {
		ExtendedSelectQuery q = parse("SELECT Id FROM Leads WHERE Id = 1");
		QueryClauseAnalyzer a = analyzer(q, null, null, ResultMode.None);
		FromItemContext leads = new FromItemContext(q.getTable());
		ParameterSet given = new ParameterSet();
		// With no translator registered, there is nothing to translate and the result is null.
		assertNull(a.translate(leads, 0, given, METADATA));
		ListResultSet where = rows("Id", "1"), columns = rows("Id", "2");
		given.put("Leads", ClauseType.Where, where);
		assertSame(where, a.translate(leads, 0, given, METADATA));
		// It is registered under lower-case "leads" and is still chosen over the Where result, so
		// the table-name match ignores case.
		given.put("leads", ClauseType.SelectListItem, columns);
		assertSame(columns, a.translate(leads, 0, given, METADATA));
		// select items that read no table give one row of their values
		q.columns.set(0, new ParseNode("one", new FieldValue(ValueType.NUMBER, "1")));
		a = analyzer(q, new Hashtable<ClauseType, List<Object>>(), null, ResultMode.Partial);
		assertEquals(ClauseType.NoTableSelectListItem, a.getLevel());
		// One row, with the constant 1 under its alias.
		assertEquals(Arrays.asList("1"), values(a.translate(leads, 0, new ParameterSet(), METADATA), "one"));
	}

	@Test
	public void limitAndOffsetMoveToAnOuterQuery() throws Exception {
		ExtendedSelectQuery q = parse("SELECT a FROM t LIMIT 10 OFFSET 5");
		// An empty list of local parts in Partial mode moves LIMIT and OFFSET out. The inner query
		// is wrapped under a generated alias of "mq" and ten digits.
		QueryClauseAnalyzer a = analyzer(q, null, new ArrayList<Object>(), ResultMode.Partial);
		String sql = new MqQueryRewriter(a).rewrite(a, new ParameterRegistry()).toSql();
		assertTrue(sql, sql.matches("SELECT \\* FROM \\(SELECT a FROM t\\) AS mq\\d{10} LIMIT 10 OFFSET 5"));
		// Rewriting leaves the parsed query itself unchanged.
		assertEquals("SELECT a FROM t LIMIT 10 OFFSET 5", q.toSql());
		q = parse("SELECT a FROM t LIMIT 10");
		// In mode None the LIMIT stays inside, and the outer query adds none.
		a = analyzer(q, null, null, ResultMode.None);
		sql = new MqQueryRewriter(a).rewrite(a, new ParameterRegistry()).toSql();
		assertTrue(sql, sql.matches("SELECT \\* FROM \\(SELECT a FROM t LIMIT 10\\) AS mq\\d{10}"));
	}

	@Test
	public void existsInTheColumnsIsRunAtOnce() throws Exception {
		ColumnValueEvaluator evaluator = new ColumnValueEvaluator(connect(""));
		ArgumentNode exists = QueryHolder.parse("SELECT Id FROM Leads WHERE EXISTS (SELECT Id FROM Leads WHERE Id = 1)").getQuery().getWhere();
		// Outside the select list the EXISTS node is returned untouched.
		assertSame(exists, evaluator.transformNode(exists));
		evaluator.clause = ClauseType.SelectListItem;
		// Inside the select list the subquery runs at once: lead 1 exists, giving TRUE, while 99
		// gives FALSE.
		assertEquals("TRUE", evaluator.transformNode(exists).toSql());
		ArgumentNode none = QueryHolder.parse("SELECT Id FROM Leads WHERE EXISTS (SELECT Id FROM Leads WHERE Id = 99)").getQuery().getWhere();
		assertEquals("FALSE", evaluator.transformNode(none).toSql());
		// bound parameters in the select list become literals; connector functions and unbound ones stay
		QueryHolder q = QueryHolder.parse("SELECT UPPER(@p) AS u, MIN_REPLICATION_DATE(@q), Email FROM Leads");
		// Only p is bound, so it becomes the literal 'x'. @q stays a parameter, and the connector
		// function is kept as written.
		q.setParameter("p", "x");
		evaluator.transform(q.getQuery());
		assertEquals("SELECT UPPER('x') AS u, MIN_REPLICATION_DATE(@q), Email FROM Leads", q.toSql());
	}

	@Test
	public void procedureParametersAreListed() throws Exception {
		// The schema name given here is reported as SPECIFIC_SCHEMA for every parameter.
		ExecutionContext context = new ExecutionContextImpl(new ConnectionContext("Schema=rest"), null, null);
		ElementContext rs = new ProcedureParameterCollector(context, new FilterSpec[0]).collect();
		String[] names = { "SPECIFIC_SCHEMA", "SPECIFIC_NAME", "ORDINAL_POSITION", "PARAMETER_MODE", "PARAMETER_NAME", "DATA_TYPE", "DTD_IDENTIFIER" };
		Map<String, List<String>> rows = new HashMap<String, List<String>>();
		while (rs.next()) {
			List<String> row = new ArrayList<String>();
			for (String n : names)
				for (int c = 0; c < rs.getColumnCount(); c++)
					if (rs.getColumns()[c].getName().equals(n))
						row.add((String) rs.getObject(c));
			// Positions 1 and 4 of the row are SPECIFIC_NAME and PARAMETER_NAME, in the order of
			// the names array.
			rows.put(row.get(1) + "." + row.get(4), row);
		}
		assertEquals(Arrays.asList("rest", "ImportCustomObjectsFromFile", "1", "IN", "TableName", "VARCHAR", "varchar(2000)"), rows.get("ImportCustomObjectsFromFile.TableName"));
		// The output column batchid is listed at position 4 with a null PARAMETER_MODE, unlike the
		// IN input TableName.
		assertEquals(Arrays.asList("rest", "ImportCustomObjectsFromFile", "4", null, "batchid", "VARCHAR", "varchar(2000)"), rows.get("ImportCustomObjectsFromFile.batchid"));
		assertEquals(24, rows.size());
		// The lower-case filter value still matches one procedure, whose parameters come back in
		// ordinal order.
		rs = new ProcedureParameterCollector(context, new FilterSpec[] { new FilterSpec("specific_name", "getimportcustomobjectsfailures") }).collect();
		assertEquals(Arrays.asList("TableName", "BatchId", "FilePath", "filedata"), values(rs, "PARAMETER_NAME"));
	}

	@Test
	public void selectStepAndSchemaStatements() throws Exception {
		ConnectionContext c = connect("");
		// The step's result is read-only and has the same Id values as running the SQL directly.
		QueryResult result = new SelectQueryStep().executeSelect(c.getPipeline(), new QueryContext(n -> null, QueryHolder.parse("SELECT Id FROM Leads")));
		assertTrue(result.isReadOnly());
		assertEquals(column(run("SELECT Id FROM Leads"), "Id"), values(result, "Id"));
		// Without a parsed query, the step gives an empty read-only result with no columns.
		result = new SelectQueryStep().executeSelect(c.getPipeline(), new QueryContext(n -> null));
		assertTrue(result.isReadOnly());
		assertEquals(0, result.getColumnCount());
		assertFalse(result.next());
		try {
			new UnsupportedSchemaTable().execute(QueryHolder.parse("SELECT * FROM INFORMATION_SCHEMA.TRIGGERS"));
			fail();
		} catch (MarketoException e) {
			assertEquals("The SQL statement 'SELECT * FROM INFORMATION_SCHEMA.TRIGGERS' is not supported.", e.getMessage());
		}
		// For an aliased column, the provider reports the underlying name Email, typed VARCHAR
		// with size 2000.
		ColumnInfo column = new DefaultCriteriaProvider(parse("SELECT Email AS e FROM Leads").columns.get(0)).getColumn();
		assertEquals("Email", column.getName());
		assertEquals(java.sql.Types.VARCHAR, column.getDataType());
		assertEquals(2000, column.getSize());
	}
}
