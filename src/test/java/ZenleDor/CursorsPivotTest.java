/*
 * Drives the execution cursors and helper types directly, without parsing SQL. Plan nodes are
 * built by hand from FilterGroupNode keys, FunctionCall argument lists and rows of VARCHAR values.
 * Each cursor is opened with one shared QueryContext, fed rows through writeRow, and its results
 * are read from collectRows or back out of the fed rows. The single row that gather returns is the
 * input to both the pivot and the one-row result set tests. The rest covers ResultSetTable under
 * two collations, the AVG result type, MergeValueMap combination and the column tree nodes used by
 * metadata tables.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The PIVOT and window-aggregate cursors on plan nodes, key sets, the AVG type, the merge map, the
 * one-row result and the metadata tree nodes, each through its own entry.
 */
public class CursorsPivotTest {
	/**
	 * Its lookup answers null for every name, so no connection property such as Collation is set.
	 */
	static final QueryContext CONTEXT = new QueryContext(name -> null);

	static ValueRow row(Object... values) {
		// Every value is tagged VARCHAR, whatever its Java type.
		ValueRow row = new ValueRow(CONTEXT);
		for (Object value : values)
			row.add(new TypedValue(value, Types.VARCHAR));
		return row;
	}

	/** A key node over the first n values of a row. */
	static FilterGroupNode key(boolean root, ParentNode parent, int n) {
		// The key gets n null VARCHAR children, one per leading row value it covers.
		FilterGroupNode key = new FilterGroupNode(root, "k", parent, null, null);
		for (int i = 0; i < n; i++)
			key.addChild(new TypedValue(null, Types.VARCHAR));
		return key;
	}

	static FunctionCall call(String name, String... args) {
		// Each argument becomes a ColumnValue named by the string, with no table.
		List<ArgumentNode> list = new ArrayList<ArgumentNode>();
		for (String arg : args)
			list.add(new ColumnValue(arg, null));
		return new FunctionCall(name, list);
	}

	/** The row TreeParserFactory gathers the (name, value) rows into. */
	static Row gather(DatabaseObject parent, Row... pairs) throws Exception {
		TreeParserFactory gather = new TreeParserFactory(call("PIVOT"), parent);
		// The key spans the two values of each (name, value) pair, and the result goes to position
		// 2.
		gather.replaceChild(null, (ColumnSpec) key(false, null, 2));
		gather.setPosition(2);
		gather.open(CONTEXT);
		for (int i = 0; i < pairs.length; i++)
			gather.writeRow(pairs[i], i);
		List<Row> rows = gather.collectRows(CONTEXT);
		// Every pair must land in a single gathered row, because the pivot and one-row tests read
		// that one row.
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	static Object pivot(String agg, Row gathered) throws Exception {
		// Arguments after the aggregate name give the output columns in order, Email then Phone; a
		// call with no column names is refused with "Wrong pivot data.".
		PivotAggregation pivot = new PivotAggregation(call("PIVOT", agg, "Email", "Phone"), null, null);
		TreeParserFactory source = new TreeParserFactory(call("x"), pivot);
		// Two filterRow calls, the second with the Email key, leave the pivot at size 1; visit
		// comes before evaluateRow.
		pivot.filterRow(source, null);
		pivot.filterRow(source, new ColumnKey("Email"));
		assertEquals(1, pivot.size());
		pivot.visit(CONTEXT);
		return pivot.evaluateRow(gathered).getValue();
	}

	@Test
	public void pivotTurnsPairsIntoOneRow() throws Exception {
		Row gathered = gather(null, row("Email", "a@x"), row("Phone", "555"));
		// Both pairs present give the values in column order.
		assertEquals(Arrays.asList("a@x", "555"), pivot("agg", gathered));
		// The lower-case name "email" is still matched to Email.
		Row emailOnly = gather(null, row("email", "a@x"));
		// The absent Phone comes back as "" with an ordinary aggregate name.
		assertEquals(Arrays.asList("a@x", ""), pivot("agg", emailOnly));
		// With this aggregate name the absent Phone comes back as null instead.
		assertEquals(Arrays.asList("a@x", null), pivot("_@@@PIVOT_COUNT_AGGREGATION@@@_", emailOnly));
		try {
			new PivotAggregation(call("PIVOT", "agg"), null, null);
			fail();
		} catch (Exception e) {
			assertEquals("Wrong pivot data.", e.getMessage());
		}
	}

	/** Runs COUNT(o) over rows (k, o) with the cursor's value at place 2; the values per row. */
	static List<Object> window(boolean partition, boolean order) throws Exception {
		// COUNT with no argument list; the counted value is item o at place 1.
		SortedMergeCursor cursor = new SortedMergeCursor(new SubSelectExpression("COUNT", new ArrayList<ArgumentNode>()), null);
		SqlList<SqlNode> k = new SqlList<SqlNode>();
		k.add(new ColumnValue("k", null));
		// A key whose parent is an OrderingClause over k partitions the rows by their first value.
		if (partition)	// a key under OVER(PARTITION BY k)
			cursor.replaceChild(null, (ColumnSpec) key(false, new OrderingClause(k, null, cursor), 1));
		// A root key over (k, o) orders the rows within each partition.
		if (order)
			cursor.replaceChild(null, (ColumnSpec) key(true, null, 2));
		// The item has no children and reads place 1, the row's second value.
		FilterGroupNode o = key(false, null, 0);
		o.setPosition(1);
		cursor.setItems(Arrays.<DatabaseObject>asList(o));
		cursor.setPosition(2);
		cursor.open(CONTEXT);
		List<Row> rows = Arrays.<Row>asList(row("a", "1"), row("b", "1"), row("a", "2"), row("a", "2"));
		for (int i = 0; i < rows.size(); i++) {
			// Each row is evaluated and then written under its index; collectRows later fills
			// place 2 in the same row objects, which is where the helper reads the counts.
			cursor.evaluate(rows.get(i), rows.get(i), 2);
			cursor.writeRow(rows.get(i), i);
		}
		cursor.collectRows(CONTEXT);
		List<Object> values = new ArrayList<Object>();
		for (Row row : rows)
			values.add(row.get(2).getValue());
		return values;
	}

	@Test
	public void windowCountsPerPartitionAndRunsAlongTheOrder() throws Exception {
		// By partition only, a has three rows and b one, giving 3, 1, 3, 3. With ordering the
		// count runs along o and equal o values share a count: a/1 gives 1, b/1 gives 1, both a/2
		// rows give 3. With neither, all four rows count 4.
		assertEquals(Arrays.asList(3L, 1L, 3L, 3L), window(true, false));
		assertEquals(Arrays.asList(1L, 1L, 3L, 3L), window(true, true));
		assertEquals(Arrays.asList(4L, 4L, 4L, 4L), window(false, false));
	}

	@Test
	public void resultSetTableHoldsTheRowsKeys() throws Exception {
		ArrayList<ResponseContext> ids = new ArrayList<ResponseContext>();
		for (String id : new String[] { "1", "2", "ABC" }) {
			ResponseContext r = new ResponseContext();
			r.put("Id", id);
			ids.add(r);
		}
		// This context answers Collation with a case-insensitive collation, so "abc" matches the
		// loaded "ABC"; the plain CONTEXT does not.
		QueryContext caseless = new QueryContext(name -> "Collation".equals(name) ? "utf8_general_ci" : null);
		ResultSetTable table = new ResultSetTable(caseless);
		table.loadFromResultSet(new ListResultSet(new Column[] { new Column(0, "Id", Types.VARCHAR) }, ids), caseless);
		assertTrue(table.contains(new TypedValue("2", Types.VARCHAR)));
		assertFalse(table.contains(new TypedValue("3", Types.VARCHAR)));
		assertTrue(table.contains(new TypedValue("abc", Types.VARCHAR)));
		ResultSetTable exact = new ResultSetTable(CONTEXT);
		exact.loadFromResultSet(new ListResultSet(new Column[] { new Column(0, "Id", Types.VARCHAR) }, ids), CONTEXT);
		assertFalse(exact.contains(new TypedValue("abc", Types.VARCHAR)));
	}

	static FunctionExpression typed(int type, int precision, int scale) {
		// The anonymous subclass reports a fixed result type built from the given numbers.
		return new FunctionExpression(null, "x", null) {
			public ColumnType getResultType(ExecutionContext context) {
				return new ColumnType(type, precision, precision, scale);
			}
		};
	}

	@Test
	public void averageOfIntegersIsDoubleAndKeepsDecimals() throws Exception {
		// getDialect is overridden so the AVG type is worked out for the Oracle dialect.
		ExecutionContext oracle = new ExecutionContextImpl(null, null, null) {
			public SqlDialect getDialect() {
				return new OracleDialect();
			}
		};
		// An INTEGER(10, 0) argument gives DOUBLE with precision 15; a DECIMAL(10, 2) argument
		// keeps its type, precision and scale.
		ColumnType avg = new AverageColumnFunction(null, Arrays.<Expression>asList(typed(Types.INTEGER, 10, 0))).getResultType(oracle);
		assertEquals(Types.DOUBLE, avg.sqlType);
		assertEquals(15, avg.precision);
		avg = new AverageColumnFunction(null, Arrays.<Expression>asList(typed(Types.DECIMAL, 10, 2))).getResultType(oracle);
		assertEquals(Arrays.asList(Types.DECIMAL, 10, 2), Arrays.asList(avg.sqlType, avg.precision, avg.scale));
	}

	@Test
	public void mergedValuesResolveBoundToTheRow() throws Exception {
		MergeValueMap map = new MergeValueMap();
		ColumnKey id = new ColumnKey("Id");
		MergeContext ctx = new MergeContext(null);
		// Merging {1,2,3} and then {2,3,4} under one key leaves their common values {2,3}, and
		// merging null leaves that unchanged.
		map.merge(id, new MergeableValue(Arrays.asList("1", "2", "3")), ctx);
		map.merge(id, new MergeableValue(Arrays.asList("2", "3", "4")), ctx);
		map.merge(id, null, ctx);
		// A row number of 7 prints the column and the row; -1 prints only the IN list; a key never
		// merged resolves to null.
		assertEquals("Id IN (2, 3) @ row 7", map.resolve(id, 7, PropagationMode.ValuePropagation, null).toString());
		assertEquals(" IN (2, 3)", map.resolve(id, -1, PropagationMode.ValuePropagation, null).toString());
		assertNull(map.resolve(new ColumnKey("Name"), 7, PropagationMode.ValuePropagation, null));
		MergeableValue a = new MergeableValue(Arrays.asList("1")), b = new MergeableValue(Arrays.asList("2"));
		// combineRight of {1} and {2} gives IN (1, 2), and combining that with null keeps it;
		// combineLeft of the same two gives an empty list; combineLeft of two nulls is null.
		assertEquals(" IN (1, 2)", MergeValueMap.combineRight(null, MergeValueMap.combineRight(a, b, null, null), null, null).toString());
		assertEquals(" IN ()", MergeValueMap.combineLeft(a, b, null, null).toString());
		assertNull(MergeValueMap.combineLeft(null, null, null, null));
	}

	@Test
	public void oneRowResultRewindsAndReadsByColumn() throws Exception {
		Row gathered = gather(null, row("Email", "a@x"), row("Phone", "555"));
		OneRowResultSet rs = new OneRowResultSet(new Column[] { new Column(0, "Email", Types.VARCHAR), new Column(1, "Phone", Types.VARCHAR) },
				Arrays.asList("Email", "Phone"), false);
		// The result set is loaded from the last value of the gathered row.
		rs.loadRow(gathered.getValue(gathered.size() - 1));
		assertTrue(rs.next());
		assertFalse(rs.next());
		// After the only row, seekTo(0) fails and seekTo(-1) rewinds, so next reaches the row
		// again.
		assertFalse(rs.seekTo(0));
		assertTrue(rs.seekTo(-1));
		assertTrue(rs.next());
		assertEquals("555", ((ValueContainer) rs.getValueAt(0, 1)).getValue());
		assertEquals(1, rs.getRowCount());
		// Place 2 lies past the two declared columns and reads as null.
		assertNull(rs.getValue(2));
	}

	static AbstractMetadataTable table(SqlExpression metadata) {
		// Every abstract member is stubbed out, so only createNode's use of the metadata
		// expression matters.
		return new AbstractMetadataTable(null, null, metadata) {
			public CatalogInfo[] getCatalogs() { return null; }
			public SchemaInfo[] getSchemas(String c) { return null; }
			public TableInfo[] getTables(String c, String s, String t, String[] types) { return null; }
			public ProcedureInfo[] getProcedures(String c, String s, String p) { return null; }
			public ColumnInfo[] getColumns(String c, String s, String t) { return null; }
			public IndexInfo[] getIndexes(String c, String s, String t) { return null; }
			public ForeignKeyInfo[] getForeignKeys(String c, String s, String t) { return null; }
			public void setCatalogs(CatalogInfo[] v) { }
			public void setSchemas(String c, SchemaInfo[] v) { }
			public void setTables(String c, String s, String t, String[] types, TableInfo[] v) { }
			public void setProcedures(String c, String s, String p, ProcedureInfo[] v) { }
			public void setColumns(String c, String s, String t, ColumnInfo[] v) { }
			public void setIndexes(String c, String s, String t, IndexInfo[] v) { }
			public void setForeignKeys(String c, String s, String t, ForeignKeyInfo[] v) { }
		};
	}

	@Test
	public void metadataNodesAreColumnsNamedByTheirText() throws Exception {
		// Slicing (-1, 1) of Leads.Email gives a node whose text and whose child's text are both
		// Email.
		TreeNode email = new ColumnKey("Leads.Email").slice(-1, 1);
		assertEquals("Email", email.getText());
		assertEquals("Email", email.getChild(0).getText());
		assertEquals("{ Email[1,1] }", email.toString());
		// Slicing (3, 1) of a one-part name gives empty text.
		assertEquals("", new ColumnKey("Leads").slice(3, 1).getText());
		// The node built from the Email expression is named and labelled Email with type VARCHAR;
		// with no expression the name is "".
		NodeInfo column = table(email).createNode(0, -1);
		assertEquals(Arrays.asList("Email", "Email", Types.VARCHAR), Arrays.asList(column.getName(), column.getLabel(), column.getType()));
		assertEquals("", table(null).createNode(1, 0).getName());
	}
}
