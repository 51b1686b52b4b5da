/*
 * Tests QueryNormalizer one RuleType at a time: it parses SQL, normalizes the tree in place,
 * asserts that no errors were collected and compares the printed SQL. Some rewrites are also run
 * on an in-memory SQLite database to prove they return the same sorted rows as the original
 * statement, including duplicates. Other tests cover the visitors that name unnamed calls and
 * resolve tables through a connection context, error listing for unbound parameters, when a
 * ChainedRule runs its parent, and printing parsed statements back unchanged. Helpers inherited
 * from StandInBase drive statements through the operation.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/**
 * The normalizer and its rules, derived-table inlining, aliases and table resolution, and the
 * normalization of statements on their way to the operation.
 */
public class NormalizerTest extends StandInBase {
	/**
	 * The cast fails with ClassCastException if the parsed top-level query is not a QueryNode.
	 */
	static QueryNode parse(String sql) {
		return (QueryNode) QueryHolder.parse(sql).getQuery();
	}

	/** The statement as the rules of the types leave it; they must list no error. */
	static String normalized(String sql, RuleType... types) {
		return normalized(sql, null, types);
	}

	/**
	 * normalize rewrites q in place and toSql reads the result afterwards. Comparing against an
	 * empty list makes a failure print every collected exception. context may be null for rules
	 * that need no table metadata.
	 */
	static String normalized(String sql, VisitContext context, RuleType... types) {
		QueryNode q = parse(sql);
		List<Exception> errors = new ArrayList<>();
		new QueryNormalizer(new NormalizationMode(types), context, errors).normalize(q);
		assertEquals(new ArrayList<Exception>(), errors);
		return q.toSql();
	}

	/** SQLite tables t(a, b), u(a, x) and s(a, k): t holds a = 2 twice, s two rows of a = 1. */
	static Connection sqlite() throws SQLException {
		// Each ":memory:" connection opens its own empty database, so every call builds fresh
		// tables. The duplicate a = 2 rows in t and the two a = 1 rows in s expose rewrites that
		// add or lose duplicate rows.
		Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
		for (String sql : Arrays.asList("CREATE TABLE t(a, b)", "INSERT INTO t VALUES (1, 10), (2, 20), (2, 20), (3, 30)", "CREATE TABLE u(a, x)",
				"INSERT INTO u VALUES (1, 100), (2, 200), (4, 400)", "CREATE TABLE s(a, k)", "INSERT INTO s VALUES (1, 'x'), (1, 'y'), (2, 'z')"))
			c.createStatement().execute(sql);
		return c;
	}

	/** The statement's rows on SQLite, sorted, each as its values joined by '|'. */
	static List<String> rows(Connection c, String sql) throws SQLException {
		// Each value gets a trailing '|', and a SQL NULL prints as "null". Sorting removes
		// row-order differences between the two plans but keeps duplicate counts.
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(rs.getString(i)).append('|');
				rows.add(row.toString());
			}
		}
		Collections.sort(rows);
		return rows;
	}

	/** The statement as the rules leave it, which must give the statement's rows on SQLite. */
	static String sameRows(Connection c, String sql, VisitContext context, RuleType... types) throws SQLException {
		// Both statements run on SQLite, so the rewrite must also be SQL that SQLite accepts.
		String rewritten = normalized(sql, context, types);
		assertEquals(rows(c, sql), rows(c, rewritten));
		return rewritten;
	}

	static List<String> names(QueryNode q) {
		List<String> names = new ArrayList<>();
		// The alias wins over the name, so an aliased call is listed by its alias.
		for (InputField f : q.getFields())
			names.add(f.hasAlias() ? f.getAlias() : f.getName());
		return names;
	}

	@Test
	public void aNotInTheWhereReachesTheOperationAsAComparison() {
		// A NOT comparison still lets the row with Id 1 through, while UNION, EXISTS and a derived
		// table each produce a named error instead of running.
		assertEquals(Arrays.asList("1"), column(run("SELECT Id, Email FROM Leads WHERE Id = 1 AND NOT Email = 'x'"), "Id"));
		assertEquals("The statement uses UNION, which the driver does not run.", error("", "SELECT Id FROM Leads UNION SELECT Id FROM Leads"));
		assertEquals("The statement uses EXISTS, which the driver does not run.", error("", "SELECT Id FROM Leads WHERE EXISTS (SELECT Id FROM Leads)"));
		assertEquals("The statement uses a derived table, which the driver does not run.", error("", "SELECT * FROM (SELECT Id FROM Leads) t"));
	}

	@Test
	public void rightJoinAndOrOfEqualities() {
		// Two rules in one pass: RIGHT JOIN becomes LEFT JOIN with the tables swapped, and an OR
		// of equalities on one column folds into an IN list.
		assertEquals("SELECT * FROM b LEFT JOIN a ON a.x = b.x WHERE a.y IN (1, 2)",
				normalized("SELECT * FROM a RIGHT JOIN b ON a.x = b.x WHERE a.y = 1 OR a.y = 2", RuleType.RightJoin, RuleType.ReplaceOrLogicalOperatorWithInClause));
	}

	@Test
	public void joinRules() {
		// The column-to-column equality moves from WHERE into ON, and the remaining condition
		// stays in WHERE; ImplicitCommaJoin leaves the comma form as written.
		assertEquals("SELECT * FROM a INNER JOIN b ON a.x = b.x WHERE a.y = 1", normalized("SELECT * FROM a, b WHERE a.x = b.x AND a.y = 1", RuleType.ImplicitInnerJoin));
		assertEquals("SELECT * FROM a CROSS JOIN b", normalized("SELECT * FROM a, b", RuleType.ImplicitCrossJoin));
		assertEquals("SELECT * FROM a NATURAL JOIN b", normalized("SELECT * FROM a, b", RuleType.ImplicitNaturalJoin));
		assertEquals("SELECT * FROM a, b", normalized("SELECT * FROM a, b", RuleType.ImplicitCommaJoin));
		// EquiInnerJoin keeps only equalities in ON and moves a.y > b.y to WHERE; CriteriaInJoin
		// moves the WHERE equality a.z = b.z into ON.
		assertEquals("SELECT * FROM a INNER JOIN b ON a.x = b.x WHERE a.y > b.y", normalized("SELECT * FROM a JOIN b ON a.x = b.x AND a.y > b.y", RuleType.EquiInnerJoin));
		assertEquals("SELECT * FROM a INNER JOIN b ON a.x = b.x AND a.z = b.z WHERE a.y = 1",
				normalized("SELECT * FROM a JOIN b ON a.x = b.x WHERE a.z = b.z AND a.y = 1", RuleType.CriteriaInJoin));
	}

	@Test
	public void aliasRules() {
		assertEquals("SELECT l.Id FROM Leads AS l", normalized("SELECT Leads.Id FROM Leads l", RuleType.ResolveTableAlias));
		// Repeated aliases get _1, _2 in order of appearance. UniqueAlias aliases every column, so
		// t.a, which repeats a, becomes a_1. FormulaAlias uses the expression text in brackets.
		assertEquals("SELECT a AS x, b AS x_1, c AS x_2 FROM t", normalized("SELECT a AS x, b AS x, c AS x FROM t", RuleType.FixUniqueAlias));
		assertEquals("SELECT a AS a, t.a AS a_1, b AS c FROM t", normalized("SELECT a, t.a, b AS c FROM t", RuleType.UniqueAlias));
		assertEquals("SELECT 1 AS [1], MAX(a) AS [MAX(a)] FROM t", normalized("SELECT 1, MAX(a) FROM t", RuleType.ConstantColumn, RuleType.FormulaAlias));
		// One rule pair swaps an alias for its expression, and the other pair swaps an expression
		// for its alias; which one applies depends on whether the clause is GROUP BY or ORDER BY.
		assertEquals("SELECT UPPER(a) AS u FROM t GROUP BY UPPER(a) ORDER BY u DESC",
				normalized("SELECT UPPER(a) AS u FROM t GROUP BY u ORDER BY UPPER(a) DESC", RuleType.ReplaceAliasInGroupBy, RuleType.StrExprOrderBy));
		assertEquals("SELECT UPPER(a) AS u FROM t GROUP BY u ORDER BY UPPER(a)",
				normalized("SELECT UPPER(a) AS u FROM t GROUP BY UPPER(a) ORDER BY u", RuleType.ReplaceByAliasInGroupBy, RuleType.ReplaceAliasInOrderBy));
		// A projection that names an earlier alias is given that alias's expression.
		assertEquals("SELECT LOWER(a) AS x, LOWER(a) AS y FROM t", normalized("SELECT LOWER(a) AS x, x AS y FROM t", RuleType.ReplaceAliasInProjection));
	}

	@Test
	public void criteriaRules() {
		// Constants move to the right side with the operator flipped, so 1 < a becomes a > 1.
		assertEquals("SELECT * FROM t WHERE a > 1 AND b = 2", normalized("SELECT * FROM t WHERE 1 < a AND 2 = b", RuleType.Criteria));
		// A scalar-subquery equality becomes IN, MinimizeCriteria drops the repeated a = 1, and
		// CriteriaWithNot pushes NOT inward, turning AND into OR and negating each part.
		assertEquals("SELECT * FROM t WHERE a IN (SELECT b FROM u)", normalized("SELECT * FROM t WHERE a = (SELECT b FROM u)", RuleType.CriteriaWithSubQuery));
		assertEquals("SELECT * FROM t WHERE a = 1 AND b = 2", normalized("SELECT * FROM t WHERE a = 1 AND b = 2 AND a = 1", RuleType.MinimizeCriteria));
		assertEquals("SELECT * FROM t WHERE a != 1 OR b IS NOT NULL", normalized("SELECT * FROM t WHERE NOT (a = 1 AND b IS NULL)", RuleType.CriteriaWithNot));
		assertEquals("SELECT CONCAT(a, b, c) AS x FROM t", normalized("SELECT CONCAT(a, CONCAT(b, c)) AS x FROM t", RuleType.ConcatFlatten));
		assertEquals("SELECT LOCATE('a', b) AS p, CASE WHEN c IS NOT NULL THEN c ELSE d END FROM t",
				normalized("SELECT POSITION('a', b) AS p, COALESCE(c, d) FROM t", RuleType.FunctionSubstitute, RuleType.CoreFunctionSubstitute));
	}

	@Test
	public void distinctRules() {
		assertEquals("SELECT a, b FROM t GROUP BY a, b", normalized("SELECT DISTINCT a, b FROM t", RuleType.Distinct));
		// DISTINCT and the WHERE move into a derived table that takes the outer table's name t,
		// and the COUNT then counts its rows.
		assertEquals("SELECT COUNT(x) AS n FROM (SELECT DISTINCT x FROM t WHERE y = 1) AS t",
				normalized("SELECT COUNT(DISTINCT x) AS n FROM t WHERE y = 1", RuleType.Count_Distinct));
		// The constant 1 is dropped from GROUP BY while the column a is kept.
		assertEquals("SELECT a FROM t GROUP BY a", normalized("SELECT a FROM t GROUP BY 1, a", RuleType.EmptyGroupBy));
	}

	@Test
	public void subqueryRules() {
		// IN becomes an inner join to a DISTINCT subquery aliased sq1, so duplicate b values in u
		// cannot multiply rows of t. NOT IN becomes a LEFT JOIN that keeps only rows with no
		// match.
		assertEquals("SELECT * FROM t INNER JOIN (SELECT DISTINCT b FROM u) AS sq1 ON a = sq1.b WHERE c = 1",
				normalized("SELECT * FROM t WHERE a IN (SELECT b FROM u) AND c = 1", RuleType.SemiAntiJoinIN));
		assertEquals("SELECT * FROM t LEFT JOIN (SELECT DISTINCT b FROM u) AS sq1 ON a = sq1.b WHERE sq1.b IS NULL",
				normalized("SELECT * FROM t WHERE a NOT IN (SELECT b FROM u)", RuleType.SemiAntiJoinIN));
		assertEquals("SELECT t.a FROM t LEFT JOIN u ON u.b = t.a WHERE u.b IS NULL",
				normalized("SELECT t.a FROM t WHERE NOT EXISTS (SELECT * FROM u WHERE u.b = t.a)", RuleType.SemiAntiJoinEXISTS));
	}

	@Test
	public void rewrittenJoinsGiveTheRowsOfTheStatement() throws Exception {
		Connection c = sqlite();
		String chain = "SELECT t.a, u.x, s.k FROM t INNER JOIN u ON t.a = u.a INNER JOIN s ON s.a = t.a";
		// With no rules the chain prints back unchanged and still returns the same rows.
		assertEquals(chain, sameRows(c, chain, null));
		assertEquals(chain, sameRows(c, "SELECT t.a, u.x, s.k FROM t, u, s WHERE t.a = u.a AND s.a = t.a", null, RuleType.ImplicitInnerJoin));
		// The DISTINCT matters here. s has two a = 1 rows that both pass k > 'a', so a plain join
		// would return t's a = 1 row twice, while EXISTS returns it once. t's own two a = 2 rows
		// are kept in both forms.
		assertEquals("SELECT t.a, t.b FROM t INNER JOIN (SELECT DISTINCT s.a FROM s WHERE s.k > 'a') AS s ON s.a = t.a",
				sameRows(c, "SELECT t.a, t.b FROM t WHERE EXISTS (SELECT s.k FROM s WHERE s.a = t.a AND s.k > 'a')", null, RuleType.SemiAntiJoinEXISTS));
		// FULL JOIN is rebuilt as a LEFT JOIN plus the right-side rows that have no match. With
		// t.a in {1,2,2,3} and u.a in {1,2,4}, the second branch adds only u's a = 4 row.
		assertEquals("SELECT * FROM (SELECT t.a, u.x FROM t LEFT JOIN u ON t.a = u.a UNION ALL SELECT t.a, u.x FROM u LEFT JOIN t ON t.a = u.a WHERE t.a IS NULL) AS t",
				sameRows(c, "SELECT t.a, u.x FROM t FULL JOIN u ON t.a = u.a", null, RuleType.FullOuterJoin));
	}

	@Test
	public void aCorrelatedColumnKeepsTheOuterTable() throws Exception {
		Connection c = sqlite();
		VisitContext columns = new VisitContext(null) {
			@Override
			public AttributeMetadata getTableMetadata(String catalog, String schema, String table, boolean ignoreCase) {
				List<ColumnDef> found = new ArrayList<>();
				try (ResultSet rs = c.createStatement().executeQuery("SELECT name FROM pragma_table_info('" + table + "')")) {
					while (rs.next())
						found.add(new ColumnDef(rs.getString(1), java.sql.Types.VARCHAR, 0));
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
				return new AttributeMetadata(found.toArray(new ColumnDef[0]));
			}
		};
		// a and x are qualified with u, and b stays unqualified, so it still refers to the outer
		// table t.
		assertEquals("SELECT a FROM t WHERE a IN (SELECT u.a FROM u WHERE u.x > b)",
				sameRows(c, "SELECT a FROM t WHERE a IN (SELECT a FROM u WHERE x > b)", columns, RuleType.AppendNestedQueryTableName));
	}

	@Test
	public void derivedTablesAreInlined() {
		// A plain derived table merges into the outer query under the alias t, and an outer t.x
		// maps back to the inner expression l.Email, re-qualified with t.
		assertEquals("SELECT * FROM Leads AS t WHERE Id = 1", normalized("SELECT * FROM (SELECT Id FROM Leads WHERE Id = 1) t", RuleType.TableExprWithQuery));
		assertEquals("SELECT t.Email AS x FROM Leads AS t WHERE Id = 1",
				normalized("SELECT t.x FROM (SELECT l.Email AS x FROM Leads l WHERE Id = 1) t", RuleType.TableExprWithQuery));
		String distinct = "SELECT * FROM (SELECT DISTINCT Id FROM Leads WHERE Id = 1) t";
		List<Exception> errors = new ArrayList<>();
		new QueryNormalizer(new NormalizationMode(RuleType.TableExprWithQuery), null, errors).normalize(parse(distinct));
		// A DISTINCT derived table cannot be merged; exactly one error is listed, naming the
		// statement as it prints after parsing, with AS added.
		assertEquals("Normalization is not supported for the SQL statement 'SELECT * FROM (SELECT DISTINCT Id FROM Leads WHERE Id = 1) AS t'.", errors.get(0).getMessage());
		assertEquals(1, errors.size());
		// a column naming another column's alias stays in its query under a GROUP BY
		String aliased = "SELECT y FROM (SELECT LOWER(Email) AS x, x AS y FROM Leads) AS t GROUP BY y";
		// The statement prints back unchanged.
		QueryNode q = parse(aliased);
		new QueryNormalizer(new NormalizationMode(RuleType.TableExprWithQuery), null, errors).normalize(q);
		assertEquals(aliased, q.toSql());
	}

	@Test
	public void unnamedCallsAreNamed() throws Exception {
		// Unnamed calls are numbered c1, c2 in projection order, while the plain column Email gets
		// no alias.
		QueryNode q = parse("SELECT COUNT(*), Email, MAX(Id) FROM Leads");
		new AliasNamingVisitor(null, new ArrayList<>()).execute(q, null);
		assertEquals(Arrays.asList("c1", "Email", "c2"), names(q));
		assertEquals("SELECT COUNT(*) AS c1, Email, MAX(Id) AS c2 FROM Leads", q.toSql());
	}

	@Test
	public void tablesAreResolvedOnTheConnection() throws Exception {
		ConnectionContext c = connect("");
		QueryNode q = parse("SELECT * FROM Leads");
		// The bare table name is replaced by the fully qualified name found through the
		// connection.
		new TableResolvingVisitor(null, new ArrayList<>()).execute(q, new VisitContext(c));
		assertEquals("Marketo.rest.Leads", q.getTable().toSql());
		// Returning the same match twice makes the lookup ambiguous; the visitor throws instead of
		// adding to the list.
		VisitContext twice = new VisitContext(c) {
			@Override
			public TableMatch[] findTables(String catalog, String schema, String name) {
				TableMatch[] found = super.findTables(catalog, schema, name);
				return new TableMatch[] { found[0], found[0] };
			}
		};
		MarketoException e = assertThrows(MarketoException.class, () -> new TableResolvingVisitor(null, new ArrayList<>()).execute(parse("SELECT * FROM Leads"), twice));
		assertEquals("Table 'Leads' is ambiguous.", e.getMessage());
	}

	@Test
	public void anUnboundParameterIsListedAtEachUse() {
		List<Exception> errors = new ArrayList<>();
		// @id appears twice, so one error is listed for each use. After setParameter, the same
		// parsed statement normalizes with no errors.
		QueryHolder statement = QueryHolder.parse("SELECT MAX(@id) FROM Leads WHERE Id = @id");
		new QueryNormalizer(new NormalizationMode(RuleType.AnonymousAlias), new VisitContext(new ConnectionContext("")), errors).normalize((QueryNode) statement.getQuery());
		assertEquals(2, errors.size());
		assertEquals("No value was given for the parameter @id.", errors.get(0).getMessage());
		assertEquals("No value was given for the parameter @id.", errors.get(1).getMessage());
		errors.clear();
		statement.setParameter("id", "1");
		new QueryNormalizer(new NormalizationMode(RuleType.AnonymousAlias), new VisitContext(new ConnectionContext("")), errors).normalize((QueryNode) statement.getQuery());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void aChainedRuleRunsItsParentAfterANonFatalErrorOnly() {
		// Each child rule throws once. Only the non-fatal MarketoException lets the parent run
		// afterwards, and both exceptions end up in errors.
		List<String> ran = new ArrayList<>();
		List<Exception> errors = new ArrayList<>();
		ChainedRule parent = new ChainedRule(null, errors) {
			public void execute(SelectQuery q, VisitContext c) {
				ran.add("parent");
			}
		};
		for (RuntimeException thrown : Arrays.asList(new MarketoException("x", "not fatal"), new IllegalStateException("fatal"))) {
			new ChainedRule(parent, errors) {
				public void execute(SelectQuery q, VisitContext c) {
					throw thrown;
				}
			}.executeWithParent(parse("SELECT * FROM t"), null);
		}
		assertEquals(Arrays.asList("parent"), ran);
		assertEquals(2, errors.size());
	}

	@Test
	public void conditionsThatAlwaysHoldAreDropped() {
		// PredictTrue drops conjuncts that always hold and removes a WHERE left empty; an OR with
		// an always-true branch removes the whole condition.
		assertEquals("SELECT * FROM t WHERE a = 2", normalized("SELECT * FROM t WHERE 1 = 1 AND a = 2", RuleType.PredictTrue));
		assertEquals("SELECT * FROM t", normalized("SELECT * FROM t WHERE 1 = 1", RuleType.PredictTrue));
		assertEquals("SELECT * FROM t", normalized("SELECT * FROM t WHERE a = 2 OR 2 > 1", RuleType.PredictTrue));
	}

	@Test
	public void columnsAreQualifiedByTheirTables() {
		String sql = "SELECT Id FROM Leads l WHERE Id IN (SELECT Id FROM Leads)";
		// AnnotateTableName qualifies every column, using the alias where one exists;
		// AppendNestedQueryTableName qualifies only the columns inside the subquery.
		assertEquals("SELECT l.Id FROM Leads AS l WHERE l.Id IN (SELECT Leads.Id FROM Leads)", normalized(sql, RuleType.AnnotateTableName));
		assertEquals("SELECT Id FROM Leads AS l WHERE Id IN (SELECT Leads.Id FROM Leads)", normalized(sql, RuleType.AppendNestedQueryTableName));
	}

	@Test
	public void newFormsReadBack() {
		// Each statement must print back exactly as written, which checks that toSql keeps
		// DISTINCT, UNION ALL, HAVING, NATURAL JOIN, EXISTS and LIMIT with OFFSET.
		for (String sql : Arrays.asList("SELECT DISTINCT a FROM t UNION ALL SELECT COUNT(DISTINCT b) AS n FROM u GROUP BY c HAVING COUNT(*) > 1",
				"SELECT * FROM (SELECT a FROM t) AS d, u NATURAL JOIN v WHERE EXISTS (SELECT * FROM w) ORDER BY a DESC LIMIT 5 OFFSET 2",
				"SELECT 'x' AS c FROM t UNION SELECT b FROM u")) {
			assertEquals(sql, parse(sql).toSql());
		}
	}
}
