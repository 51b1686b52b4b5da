/*
 * These tests exercise the query plan parts one at a time, with hand-built values and no
 * connection. They cover how WhereCondition combines with and, or and not; how FilterGroupNode
 * steps through keys over RepeatNode children; how InTargetsExpr finds target values by ColumnKey;
 * how OrderingClause compares keys; and how QualifiedColumn writes and merges names. The static
 * helpers build the conditions, values and rows the tests share, all against one QueryContext
 * whose name lookup returns null.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The WHERE combiner, the key and IN(targets) nodes, the ordering clause and the qualified column.
 */
public class PlanNodesTest {
	/**
	 * Its name lookup returns null for every name, so no test here depends on outside metadata.
	 * The same context is passed to every and() call and to every row.
	 */
	static final QueryContext CONTEXT = new QueryContext(name -> null);

	/**
	 * Carries SQL text with no constant value and no filter, so it counts as unknown. The fourth
	 * argument, false, marks it as not derived; the derived condition in
	 * constantsFollowThreeValuedLogic sets it to true.
	 */
	static WhereCondition sql(String sql) {
		return new WhereCondition(true, sql, null, false, null);
	}

	/**
	 * Has no SQL text, only a fixed boolean, which and(), or() and not() fold away.
	 */
	static WhereCondition constant(boolean value) {
		return new WhereCondition(false, null, value, false, null);
	}

	static WhereCondition in(String column, String... values) {
		// Builds both the IN text and an OptimizedFilter over the same values. That filter lets
		// and() intersect two IN lists on one column: a IN (1, 2) and a IN (2, 3) becomes "(a =
		// 2)".
		return new WhereCondition(true, column + " IN (" + String.join(", ", values) + ")", null, false, new OptimizedFilter(column, Arrays.asList(values)));
	}

	static TypedValue v(Object value) {
		// Every value is typed VARCHAR whatever its Java type, null included.
		return new TypedValue(value, java.sql.Types.VARCHAR);
	}

	static ValueRow row(Object... values) {
		// Values are added in argument order, so position 0 is the first ORDER BY key below.
		ValueRow row = new ValueRow(CONTEXT);
		for (Object value : values)
			row.add(v(value));
		return row;
	}

	@Test
	public void whereConditionsCombine() throws Exception {
		assertEquals("(a=1 AND b=2)", sql("a=1").and(sql("b=2"), CONTEXT).getSql());
		// The lists {1} and {2} share no value, so the result is the constant false, not SQL.
		WhereCondition none = in("a", "1").and(in("a", "2"), CONTEXT);
		assertTrue(none.isFalse());
		// The intersection {2} holds one value and is written as an equality.
		assertEquals("(a = 2)", in("a", "1", "2").and(in("a", "2", "3"), CONTEXT).getSql());
		// An IN filter joined to plain SQL is not rewritten; its text is kept as built.
		assertEquals("(a=1 AND b IN (2))", sql("a=1").and(in("b", "2"), CONTEXT).getSql());
		assertEquals("(a=1 OR b=2)", sql("a=1").or(sql("b=2"), false).getSql());
		assertEquals("NOT (a=1)", sql("a=1").not().getSql());
	}

	@Test
	public void constantsFollowThreeValuedLogic() throws Exception {
		WhereCondition a = sql("a=1");
		// true AND a returns a itself, not a new condition.
		assertSame(a, constant(true).and(a, CONTEXT));
		assertTrue(constant(false).and(a, CONTEXT).isFalse());
		assertTrue(a.and(constant(false), CONTEXT).isFalse());
		assertTrue(constant(true).and(constant(true), CONTEXT).isTrue());
		// false OR a also returns the same object a.
		assertSame(a, constant(false).or(a, false));
		assertTrue(a.or(constant(true), false).isTrue());
		// Two SQL conditions leave the result unknown, since neither side is constant.
		assertTrue(a.and(sql("b=2"), CONTEXT).isUnknown());
		assertTrue(constant(true).not().isTrue());
		assertTrue(sql("a=1").not().isUnknown());
		// A derived condition: or() with the flag false gives null, and with true it builds the OR
		// text.
		WhereCondition derived = new WhereCondition(true, "a=1", null, true, null);
		assertNull(derived.or(a, false));
		assertEquals("(a=1 OR a=1)", derived.or(a, true).getSql());
	}

	@Test
	public void keyOfRepeatedValuesGivesOneKeyPerPosition() throws Exception {
		// Each child is one position of the key. next(true) starts over, next(false) advances, and
		// null ends the keys. A repeat of 1, 2, 3 beside the plain x yields [1, x], [2, x], [3,
		// x].
		FilterGroupNode key = new FilterGroupNode(true, "k", null, null, null);
		key.addChild(new RepeatNode(Arrays.asList((ExprNode) v("1"), v("2"), v("3"))));
		key.addChild(v("x"));
		List<Object> keys = new ArrayList<Object>();
		for (Key k = key.next(true); k != null; k = key.next(false))
			keys.add(((FilterGroupNode) k).getValue());
		assertEquals(Arrays.asList(Arrays.asList("1", "x"), Arrays.asList("2", "x"), Arrays.asList("3", "x")), keys);
		// a shorter repeat ends the keys at its end; a key without repeats is its own one key
		key.addChild(new RepeatNode(Arrays.asList((ExprNode) v("y"))));
		assertNotNull(key.next(true));
		assertNull(key.next(false));
		FilterGroupNode plain = new FilterGroupNode(true, "p", null, null, null);
		// With no children, the node is returned as its own single key.
		assertSame(plain, plain.next(true));
		assertNull(plain.next(false));
	}

	@Test
	public void inTargetsGivesTheTargetsOfOneTable() throws Exception {
		// Lookups match on this key's alias "a"; an equal key built separately finds the same
		// targets.
		ColumnKey account = new ColumnKey(null, null, "Account", "a");
		FilterGroupNode table = new FilterGroupNode(true, "Account", null, null, null);
		InTargetsExpr targets = new InTargetsExpr(table);
		FieldValue one = new FieldValue(ValueType.NUMBER, "1"), two = new FieldValue(ValueType.NUMBER, "2");
		targets.add(new QualifiedColumn(one, one, "Id", account, null, "Account", null));
		targets.add(new QualifiedColumn(two, two, "Name", account, null, "Account", null));
		// The values come back in the order the columns were added.
		assertArrayEquals(new SqlNode[] { one, two }, targets.getTargetValues(new ColumnKey(null, null, "Account", "a")));
		assertNull(targets.getTargetValues(new ColumnKey(null, null, "Account", "b")));
		assertTrue(targets.isRootBoolean());
		// Without a table node the expression is not a root boolean.
		assertFalse(new InTargetsExpr(null).isRootBoolean());
		assertTrue(targets.buildPredicate(true) instanceof EmptyTreeNode);
		// Once a plain value sits among the targets, lookup gives null even for the matching key.
		targets.add(v("x"));
		assertNull(targets.getTargetValues(account));
	}

	@Test
	public void orderingClauseSortsKeysInItsDirections() throws Exception {
		// Parsed only to get the select items the clause sorts by.
		QueryNode q = (QueryNode) QueryHolder.parse("SELECT a, b FROM t ORDER BY a DESC, b").getQuery();
		@SuppressWarnings("unchecked")
		OrderingClause orderBy = new OrderingClause(null, (SqlList<SelectItem>) q.getSelectItems(), null);
		// visit is called before any key is opened from a row.
		orderBy.visit(CONTEXT);
		FilterGroupNode key = (FilterGroupNode) orderBy.openStream(row("1", "x"));
		// -1 marks a as descending and 1 marks b as ascending.
		assertArrayEquals(new int[] { -1, 1 }, key.getLeftIndices());
		// Under DESC on a, (1, x) sorts after (2, x), so the result is positive.
		assertTrue(key.compareWith(orderBy.openStream(row("2", "x")), CONTEXT) > 0);
		// a ties, and b ascending puts x before y, so the result is negative.
		assertTrue(key.compareWith(orderBy.openStream(row("1", "y")), CONTEXT) < 0);
		// Against a null a under DESC, (1, x) compares below, so nulls sort after the values here.
		assertTrue(key.compareWith(orderBy.openStream(row(null, "x")), CONTEXT) < 0);
	}

	@Test
	public void qualifiedColumnWritesBracketedNamesAndKeepsQualifiedNodes() throws Exception {
		// Table and column are each bracketed and joined by a dot.
		assertEquals("[Account].[Id]", new QualifiedColumn(null, null, "Id", null, null, "Account", null).appendQualifiedName(new StringBuilder()).toString());
		// A closing bracket inside a name is doubled.
		assertEquals("[a]]b]", new QualifiedColumn(null, null, "a]b", null, null, null, null).appendQualifiedName(new StringBuilder()).toString());
		ColumnKey t = new ColumnKey("t"), u = new ColumnKey("u");
		QualifiedColumn column = new QualifiedColumn(null, null, "Id", t, null, null, null);
		// Merging from a column that carries a table name leaves this one unchanged, as the next
		// toString shows.
		column.mergeFrom(new QualifiedColumn(null, null, "Name", u, null, "Account", null));
		assertEquals("<Id:" + t + ":null>", column.toString());
		// Merging from a column without a table name takes over its name and parent key.
		column.mergeFrom(new QualifiedColumn(null, null, "Name", u, null, null, null));
		assertEquals("Name", column.getColumnName());
		assertSame(u, column.getParentKey());
		QualifiedColumn copy = (QualifiedColumn) column.copy();
		assertEquals(column.toString(), copy.toString());
		// Merging into a column with an empty name throws, naming the parent key t in the message.
		QualifiedColumn unnamed = new QualifiedColumn(null, null, "", t, null, null, null);
		try {
			unnamed.mergeFrom(new QualifiedColumn(null, null, "x", t, null, null, null));
			fail();
		} catch (MarketoException e) {
			assertEquals("A column of table 't' has no name.", e.getMessage());
		}
	}
}
