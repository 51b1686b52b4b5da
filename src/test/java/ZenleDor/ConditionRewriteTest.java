/*
 * Checks the condition rewriters by parsing SQL text, running one rewriter on the parsed filter or
 * on the first select item, and comparing the SQL it prints back. The static helpers each wrap
 * parse-then-apply, so each test is a list of input and expected-output pairs. The UPDATE and
 * DELETE cases go through connections made by the inherited connect, error and run helpers of
 * StandInBase. The last test calls the static null-handling helpers of UpdateKeyValidator
 * directly.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.Hashtable;
import org.junit.Test;

/**
 * NOT push-down, the COALESCE and POSITION rewriters, the criteria filter and the key-only check
 * of UPDATE and DELETE.
 */
public class ConditionRewriteTest extends StandInBase {
	/**
	 * Message template whose {0} is filled with the offending column; the tests fill it with ""
	 * where no single column is to blame, as for an OR or a missing WHERE.
	 */
	static final String KEY_ERROR = "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.";

	static SqlExpression where(String condition) {
		// Wraps a bare condition in a fixed SELECT over t, so the parsed filter is exactly that
		// condition.
		return QueryHolder.parse("SELECT * FROM t WHERE " + condition).getQuery().getFilter();
	}

	static String normalized(String condition) throws Exception {
		// The expected strings follow toSql's spacing and parentheses, not the input's.
		return new ConditionNormalizer().normalize(where(condition)).toSql();
	}

	/** The statement with its first select item rewritten, when the rewriter can. */
	static String rewritten(ExpressionRewriter rewriter, String sql) throws Exception {
		SelectQuery q = QueryHolder.parse(sql).getQuery();
		// A null result lets tests assert that the rewriter declines, as for one-argument COALESCE
		// or three-argument POSITION.
		if (!rewriter.canRewrite(q.columns.get(0)))
			return null;
		// The rewritten expression replaces the item in place, which is why the alias (AS x, AS p)
		// still appears in the printed statement.
		q.columns.set(0, (InputField) rewriter.rewrite(q.columns.get(0)));
		return q.toSql();
	}

	@Test
	public void notIsPushedDown() throws Exception {
		// NOT over AND becomes an OR of the inverted comparisons; NOT over NOT LIKE cancels; plain
		// LIKE keeps NOT as a prefix.
		assertEquals("a != 1 OR b <= 2", normalized("NOT (a = 1 AND b > 2)"));
		assertEquals("c LIKE 'x'", normalized("NOT (c NOT LIKE 'x')"));
		assertEquals("NOT c LIKE 'x'", normalized("NOT (c LIKE 'x')"));
	}

	@Test
	public void eachOperatorTurnsToItsInverseAndDeMorganHoldsOverOr() throws Exception {
		// Entries sit as (operator, inverse) at even and odd indexes, hence the step of 2, and
		// both directions are checked.
		String[] pairs = { "a = 1", "a != 1", "a IS NULL", "a IS NOT NULL", "a > 1", "a <= 1", "a >= 1", "a < 1", "a IN (1, 2)", "a NOT IN (1, 2)" };
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i + 1], normalized("NOT " + pairs[i]));
			assertEquals(pairs[i], normalized("NOT " + pairs[i + 1]));
		}
		assertEquals("a != 1 AND b = 2", normalized("NOT (a = 1 OR NOT b = 2)"));
		// A negated group under an AND keeps its parentheses after being pushed down.
		assertEquals("x = 1 AND (a != 1 AND b != 2)", normalized("x = 1 AND NOT (a = 1 OR b = 2)"));
	}

	@Test
	public void coalesceBecomesCase() throws Exception {
		// Every argument but the last becomes WHEN arg IS NOT NULL THEN arg; the last becomes the
		// ELSE.
		assertEquals("SELECT CASE WHEN a IS NOT NULL THEN a WHEN b IS NOT NULL THEN b ELSE c END AS x FROM t",
				rewritten(new CoalesceRewriter(), "SELECT COALESCE(a, b, c) AS x FROM t"));
		assertNull(rewritten(new CoalesceRewriter(), "SELECT COALESCE(a) FROM t"));
	}

	@Test
	public void positionBecomesLocate() throws Exception {
		assertEquals("SELECT LOCATE('a', b) AS p FROM t", rewritten(new PositionToLocateRewriter(), "SELECT POSITION('a', b) AS p FROM t"));
		assertNull(rewritten(new PositionToLocateRewriter(), "SELECT POSITION('a', b, 2) AS p FROM t"));
	}

	static CriteriaFilterVisitor filter() {
		// Table T gets column a marked filterable and column b not, so the visitor can keep
		// criteria on a and must drop those on b.
		Hashtable<String, AttributeMetadata> byName = new Hashtable<>();
		ColumnDef[] columns = new ColumnDef[2];
		for (int i = 0; i < 2; i++) {
			ResponseContext row = new ResponseContext();
			row.put("ColumnName", i == 0 ? "a" : "b");
			row.put("other:filterable", i == 0 ? "true" : "false");
			columns[i] = new ColumnDef(row);
		}
		// The map key is the normalized form of "T", not the raw name.
		byName.put(StringUtils.normalizeName("T"), new AttributeMetadata(columns));
		return new CriteriaFilterVisitor(byName, new TableReference("T"));
	}

	static String filtered(String condition) throws Exception {
		SqlExpression e = filter().visitCondition(where(condition));
		// visitCondition returns null when no part of the condition can be kept; the helper passes
		// that on.
		return e == null ? null : e.toSql();
	}

	@Test
	public void criteriaOnColumnsTheTableCannotFilterAreLeftOut() throws Exception {
		// A conjunct on b can be dropped from an AND, which only widens the match; dropping one
		// side of an OR would lose rows, so the whole OR goes.
		assertEquals("a = 1", filtered("a = 1 AND b = 2"));
		assertNull(filtered("a = 1 OR b = 2"));
	}

	@Test
	public void anOrKeepsBothSidesOrNone() throws Exception {
		assertEquals("a = 1 OR a = 2", filtered("a = 1 OR a = 2"));
		assertEquals("a = 1", filtered("a > 0 AND a = 1"));
		// The inner AND reduces to a = 1, so both OR sides survive as a = 1 OR a = 3.
		assertEquals("a = 1 OR a = 3", filtered("(a = 1 AND b = 2) OR a = 3"));
		// The OR inside fails and b = 3 is dropped too, leaving nothing.
		assertNull(filtered("(a = 1 OR b = 2) AND b = 3"));
		assertNull(filtered("NOT (a = 1 AND b = 2)"));
	}

	@Test
	public void updatesFilterOnKeysOnlyWhenTheConnectionSaysSo() {
		ConnectionContext keysOnly = connect("AllowNonKeyColumnInWhereClause=false");
		// LastName is not a key, so it is named in the error.
		assertEquals(StringUtils.format(KEY_ERROR, "LastName"), error(keysOnly, "UPDATE Leads SET FirstName = 'Z' WHERE LastName = 'Lovelace'"));
		assertEquals("updated", keysOnly.query("UPDATE Leads SET FirstName = 'Z' WHERE Id = 1", null).get(0).get("status"));
		// The update through Id is visible to a later SELECT.
		assertEquals("Z", run("SELECT FirstName FROM Leads WHERE Id = 1").get(0).get("FirstName"));
		assertEquals("updated", keysOnly.query("UPDATE Companies SET Industry = 'Consulting' WHERE ExternalCompanyId = 'ACME'", null).get(0).get("status"));
		// With an empty connection string the refusal comes with a different message.
		assertEquals("A valid filter column must be specified when performing an UPDATE, such as Id, Email, etc.",
				error("", "UPDATE Leads SET FirstName = 'Z' WHERE LastName = 'Lovelace'"));
	}

	@Test
	public void theKeyCheckRefusesOrsOtherOperatorsAndNoWhere() {
		ConnectionContext keysOnly = connect("AllowNonKeyColumnInWhereClause=false");
		// An OR of keys is refused with no column named; a key compared with > is refused naming
		// Id; a DELETE without WHERE also names no column.
		assertEquals(StringUtils.format(KEY_ERROR, ""), error(keysOnly, "UPDATE Leads SET FirstName = 'Z' WHERE Id = 1 OR Id = 2"));
		assertEquals(StringUtils.format(KEY_ERROR, "Id"), error(keysOnly, "DELETE FROM Leads WHERE Id > 1"));
		assertEquals(StringUtils.format(KEY_ERROR, ""), error(keysOnly, "DELETE FROM Leads"));
	}

	@Test
	public void nullAndEmptyStringHandling() {
		DataProvider provider = new DataProvider();
		provider.emptyStringHandling.insertMode = "INSERTASEMPTY";
		provider.nullHandling.insertMode = "IGNOREININSERT";
		// With these insert modes the flags come out as 9 for argument 1 and 0 for argument 2.
		assertEquals(9, UpdateKeyValidator.computeNullFlags(provider, 1));
		assertEquals(0, UpdateKeyValidator.computeNullFlags(provider, 2));
		// Flags 9 turn null into "" and "" into null; flags 0 turn null into
		// SpecialValues.UNKNOWN.
		assertEquals("", UpdateKeyValidator.applyNullHandling(null, 9));
		assertNull(UpdateKeyValidator.applyNullHandling("", 9));
		assertEquals(SpecialValues.UNKNOWN, UpdateKeyValidator.applyNullHandling(null, 0));
	}
}
