/*
 * Covers three areas: the SQL text the dialects generate, the CACHE statement copying rows into
 * the connection's cache database, and PagedResultCursor fetching pages on worker threads. The
 * dialect tests compare strings, except the Postgres test, which runs the generated SQL against a
 * server. The cursor tests use the nested Engine, a QueryEngine whose extractor serves three fixed
 * pages chained by rows@next tokens. Engine can be set to block, fail or report a missing page for
 * one token. It records the close request routed to it, so the tests can check which page and
 * iterator were closed.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class DialectsCacheCursorTest extends StandInBase {
	/**
	 * The dialect methods take the parsed tree wrapped in an SqlQuery.
	 */
	static SqlQuery query(String sql) {
		return new SqlQuery(QueryParser.parse(sql));
	}

	@Test
	public void oraclePagesWithRownumAndMerges() throws Exception {
		OracleDialect oracle = new OracleDialect();
		// Oracle paging numbers the inner query's rows with ROWNUM and filters on that number;
		// LIMIT 10 OFFSET 20 becomes > 20 and <= 30, the offset plus the limit.
		String wrap = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM (SELECT a FROM t WHERE a = 1) \"SQL\" ) WHERE \"ROW_NUMBER\" ";
		assertEquals(wrap + "> 20 and \"ROW_NUMBER\" <= 30", oracle.getPagedQuery(query("SELECT a FROM t WHERE a = 1 LIMIT 10 OFFSET 20")));
		// Key index 0 makes a the ON column; the other column b is updated when matched, and all
		// columns are inserted when not.
		assertEquals("MERGE INTO T A USING S B ON (A.\"a\"=B.\"a\") WHEN MATCHED THEN UPDATE SET A.\"b\"=B.\"b\" WHEN NOT MATCHED THEN INSERT (\"a\",\"b\") VALUES (B.\"a\",B.\"b\")",
				oracle.getMergeStatement("T", "S", Arrays.asList("a", "b"), new int[] { 0 }));
	}

	@Test
	public void oracleOffsetOrLimitAloneAndNoMatchedUpdateOnKeysOnly() throws Exception {
		OracleDialect oracle = new OracleDialect();
		String wrap = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM (SELECT a FROM t) \"SQL\" ) WHERE \"ROW_NUMBER\" ";
		// OFFSET alone gives only the lower bound and LIMIT alone only the upper; with neither the
		// query is unchanged.
		assertEquals(wrap + "> 5", oracle.getPagedQuery(query("SELECT a FROM t OFFSET 5")));
		assertEquals(wrap + "<= 3", oracle.getPagedQuery(query("SELECT a FROM t LIMIT 3")));
		assertEquals("SELECT a FROM t", oracle.getPagedQuery(query("SELECT a FROM t")));
		// With the key as the only column there is nothing to update, so the WHEN MATCHED clause
		// is left out.
		assertEquals("MERGE INTO T A USING S B ON (A.\"a\"=B.\"a\") WHEN NOT MATCHED THEN INSERT (\"a\") VALUES (B.\"a\")",
				oracle.getMergeStatement("T", "S", Arrays.asList("a"), new int[] { 0 }));
		// Oracle turns TRUE into 1 and doubles a single quote inside a literal.
		assertEquals(1, oracle.convertValue(Boolean.TRUE, Types.BOOLEAN));
		assertEquals("'it''s'", oracle.quoteLiteral("it's"));
	}

	static String script(String... command) throws Exception {
		// Error output goes to the test's own stream; standard output is read to the end before
		// waitFor, so a full pipe cannot stall the child. A nonzero exit code fails the test.
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (InputStream out = p.getInputStream()) {
			String text = new String(out.readAllBytes(), StandardCharsets.UTF_8).trim();
			assertEquals(0, p.waitFor());
			return text;
		}
	}

	/** On the server .ci/run started (PGPORT), else on one of its own. */
	@Test
	public void postgresUpsertsPagesAndStoresBooleansOnAServer() throws Exception {
		// Without PGPORT a server is started under target/pgtest, and its port is read from the
		// script's output; the finally block stops only a server started here.
		String port = System.getenv("PGPORT");
		boolean own = (port == null);
		if (own)
			port = script(".ci/postgres", "start", "target/pgtest");
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/postgres", "postgres", "");
				Statement s = db.createStatement()) {
			PostgresDialect pg = new PostgresDialect();
			// TEMP tables vanish with the connection, and the column name "b c" with a space
			// checks identifier quoting.
			s.execute("CREATE TEMP TABLE t (a int PRIMARY KEY, \"b c\" text)");
			s.execute("CREATE TEMP TABLE s (a int, \"b c\" text)");
			s.execute("INSERT INTO t VALUES (1, 'old'), (2, 'two')");
			s.execute("INSERT INTO s VALUES (1, 'new'), (3, 'three')");
			// Row 1 from s overwrites 'old', row 3 is inserted and row 2 is left alone.
			s.execute(pg.buildUpsertSql("t", "s", Arrays.asList("a", "b c"), new int[] { 0 }));
			ResultSet rs = s.executeQuery("SELECT a, \"b c\" FROM t ORDER BY a");
			List<String> rows = new ArrayList<>();
			while (rs.next())
				rows.add(rs.getInt(1) + "=" + rs.getString(2));
			assertEquals(Arrays.asList("1=new", "2=two", "3=three"), rows);

			// The bracketed [b c] is printed with double quotes, and LIMIT/OFFSET stay, selecting
			// the second row only.
			String sql = pg.buildQuery(query("SELECT a, [b c] FROM t ORDER BY a LIMIT 1 OFFSET 1"));
			assertEquals("SELECT a, \"b c\" FROM t ORDER BY a LIMIT 1 OFFSET 1", sql);
			rs = s.executeQuery(sql);
			assertTrue(rs.next());
			assertEquals("2=two", rs.getInt(1) + "=" + rs.getString(2));
			assertFalse(rs.next());

			s.execute("CREATE TEMP TABLE f (x boolean, y boolean)");
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO f VALUES (?, ?)")) {
				// TRUE and the integer 0 are converted into values the boolean columns store as
				// true and false.
				insert.setObject(1, pg.convertValue(Boolean.TRUE, Types.BOOLEAN));
				insert.setObject(2, pg.convertValue(0, Types.BOOLEAN));
				insert.execute();
			}
			rs = s.executeQuery("SELECT x, y FROM f");
			assertTrue(rs.next());
			assertTrue(rs.getBoolean(1));
			assertFalse(rs.getBoolean(2));
		} finally {
			if (own)
				script(".ci/postgres", "stop", "target/pgtest");
		}
	}

	@Test
	public void odbcBracketsNamesDropsPagingAndRejectsEarlyTimestamps() throws Exception {
		OdbcDialect odbc = new OdbcDialect();
		// ODBC keeps bracketed names, leaves brackets inside a literal alone and drops the LIMIT.
		assertEquals("SELECT [a b], c FROM t WHERE [a b] = 'x [y]'", odbc.renderSql(QueryParser.parse("SELECT [a b], c FROM t WHERE [a b] = 'x [y]' LIMIT 5")));
		try {
			// A timestamp on the last day of 1752 is rejected; one on the first day of 1753 is
			// returned as the same object.
			odbc.convertParameter(Timestamp.valueOf("1752-12-31 12:00:00"), Types.TIMESTAMP);
			fail("no error for 1752");
		} catch (DriverSqlException e) {
			assertEquals("Value [1752-12-31 12:00:00.0] does not fall within the expected range,", e.getMessage());
		}
		Timestamp ok = Timestamp.valueOf("1753-01-01 12:00:00");
		assertSame(ok, odbc.convertParameter(ok, Types.TIMESTAMP));
	}

	@Test
	public void driverSpecsNameTheirClassAndCopy() {
		Db2Driver db2 = new Db2Driver();
		assertTrue(db2.getDriverClass().endsWith(".db2.DB2Driver"));
		RedshiftDriver redshift = new RedshiftDriver();
		assertTrue(redshift.getName().endsWith(".redshift.RedshiftDriver"));
		MariaDbDriverSpec maria = new MariaDbDriverSpec();
		assertTrue(maria.getDriverClass().endsWith(".mariadb.MariaDBDriver"));
		MySqlDriverFactory mysql = new MySqlDriverFactory();
		assertTrue(mysql.getDriverClass().endsWith(".mysql.MySQLDriver"));
		// copy must give a distinct object of the same class that names the same driver class.
		for (SqlDialect spec : new SqlDialect[] { db2, redshift, maria, mysql }) {
			SqlDialect copy = spec.copy();
			assertNotSame(spec, copy);
			assertSame(spec.getClass(), copy.getClass());
			assertEquals(spec.getDriverClass(), copy.getDriverClass());
		}
	}

	/**
	 * Reads every row as VARCHAR values joined by "|" until next returns false.
	 */
	static List<String> rows(ElementContext result) throws Exception {
		List<String> rows = new ArrayList<>();
		while (result.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < result.getColumns().length; i++)
				row.append(i > 0 ? "|" : "").append(result.getValue(i, Types.VARCHAR));
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void cacheCopiesRowsIntoTheCacheDatabase() throws Exception {
		ConnectionContext c = connect("");
		// The CACHE prefix makes createStatement return a CacheStatement whose execute both
		// returns the rows and writes them to the cache database, where Id is stored with integer
		// type.
		StatementBase cache = new StatementCreator().createStatement(c, 1, "CACHE SELECT Id, Email FROM Leads WHERE Id IN (1, 2)");
		assertTrue(cache instanceof CacheStatement);
		assertEquals(Arrays.asList("1|ada@example.test", "2|alan@example.test"), rows(cache.execute(null)));
		ResultSet rs = c.getCacheDatabase().createStatement().executeQuery("SELECT Id, typeof(Id), Email FROM Leads ORDER BY Id");
		assertTrue(rs.next());
		assertEquals("1 integer ada@example.test", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));

		c = connect("");
		// Naming the cache table copies the whole Leads schema into it (as many columns as
		// ConnectionUtil reports, over ten), even though only Id was selected, so Email stays
		// null.
		cache = new StatementCreator().createStatement(c, 1, "CACHE Leads SELECT Id FROM Leads WHERE Id = 3");
		assertEquals(Collections.singletonList("3"), rows(cache.execute(null)));
		rs = c.getCacheDatabase().getMetaData().getColumns(null, null, "Leads", null);
		int n = 0;
		while (rs.next())
			n++;
		assertEquals(ConnectionUtil.getColumns(c, null, null, "Leads").length, n);
		assertTrue(n > 10);
		rs = c.getCacheDatabase().createStatement().executeQuery("SELECT Id, Email FROM Leads");
		assertTrue(rs.next());
		assertEquals("3", rs.getString(1));
		assertNull(rs.getString(2));
	}

	@Test
	public void cacheStatementsReadBackAndFail() throws Exception {
		ConnectionContext c = connect("");
		// getText upper-cases the keywords and keeps the bracketed table name.
		assertEquals("CACHE SCHEMA ONLY [my t] SELECT Id FROM Leads", QueryParser.parse("cache schema only [my t] select Id from Leads").getText());
		try {
			// A CACHE followed by anything but a SELECT is refused when the statement is created.
			new StatementCreator().createStatement(c, 1, "CACHE Leads UPDATE Leads SET Email = 'x'");
			fail("no error for CACHE UPDATE");
		} catch (MarketoException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("SELECT expected."));
		}
		new StatementCreator().createStatement(c, 1, "CACHE SELECT Id FROM Leads WHERE Id = 1").execute(null);
		// Id 1 is already cached, yet the statement returns just the rows it cached itself.
		List<String> again = rows(new StatementCreator().createStatement(c, 1, "CACHE SELECT Id FROM Leads WHERE Id IN (1, 2)").execute(null));
		assertEquals("only the rows cached now are read back", Arrays.asList("1", "2"), again);
		assertEquals(Arrays.asList("3|grace@example.test"), rows(new StatementCreator().createStatement(c, 1, "CACHE SELECT Id, Email FROM Leads WHERE Id = 3").execute(null)));
		ResultSet all = c.getCacheDatabase().createStatement().executeQuery("SELECT group_concat(Id || ':' || ifnull(Email, '-')) FROM Leads");
		assertTrue(all.next());
		// Id 1 appears twice because two CACHE runs each stored it; only the last CACHE selected
		// Email, so earlier rows show "-" for null.
		assertEquals("a later CACHE adds its columns", "1:-,1:-,2:-,3:grace@example.test", all.getString(1));
		try {
			new StatementCreator().createStatement(c, 1, "CACHE SELECT Id FROM Nope").execute(null);
			fail("no error for Nope");
		} catch (MarketoException e) {
			assertEquals("Nope is not a supported table to retrieve a dynamic schema.", e.getMessage());
		}
		// A plain SELECT still works on the connection after the failed CACHE.
		assertEquals(Arrays.asList("2|alan@example.test"), rows(new StatementCreator().createStatement(c, 1, "SELECT Id, Email FROM Leads WHERE Id = 2").execute(null)));
	}

	/** Pages of rows@next tokens: "" gives 1,2 and t1; t1 gives 3,4 and t2 (as a TokenList); t2 gives 5. */
	static class Engine extends QueryEngine {
		/**
		 * Routes the close request the cursor sends to the handler below.
		 */
		final OperationRouter router = new OperationRouter();
		/**
		 * An extractor for the blocking token waits on this latch until cancel releases it.
		 */
		final CountDownLatch cancelled = new CountDownLatch(1);
		/**
		 * Holds the pagetoken and iteratorid of the last close request.
		 */
		final Hashtable<String, Object> closed = new Hashtable<>();
		/**
		 * Tokens that make the extractor block, fail in createExtractor, or throw
		 * KeyNotFoundException.
		 */
		String blocks, fails, missing;
		/**
		 * Set by cursor() before any fetch; the iterator ids are registered against it.
		 */
		DriverConnection connection;

		Engine() {
			router.register("sys_resultset_close.rsd", new OperationHandler() {
				public void executeQuery(RequestContext request) {
					// String.valueOf stores a missing parameter as "null", since Hashtable refuses
					// null values.
					closed.put("pagetoken", String.valueOf(request.getParameter("pagetoken")));
					closed.put("iteratorid", String.valueOf(request.getParameter("iteratorid")));
				}
			});
		}

		public Extractor createExtractor(AdoRequest request, Object context, ConnectionSession session, Hashtable parameters, ResponseCallback callback) throws Exception {
			// With no rows@next parameter the request is for the first page, token "".
			String token = (String) parameters.getOrDefault("rows@next", "");
			if (token.equals(fails))
				throw new IllegalStateException("no extractor for " + token);
			return new Extractor() {
				List<RequestParams> records = new ArrayList<>();

				public void sendBulkRequest() throws Exception {
					if (token.equals(missing))
						throw new KeyNotFoundException("gone: " + token);
					// The iterator id is registered before any blocking, so a cancelled page still
					// has an id for the close request to carry.
					IteratorRegistry.register(connection, session.getId(), "it-" + token);
					if (token.equals(blocks))
						cancelled.await();
					ResponseData data = new ResponseData();
					for (String id : token.isEmpty() ? new String[] { "1", "2" } : token.equals("t1") ? new String[] { "3", "4" } : new String[] { "5" }) {
						RequestParams row = new RequestParams();
						row.put("Id", id);
						records.add(row);
					}
					// The first page hands on its next token in the response data; page t1 instead
					// puts a TokenList of "t2" into the request's state store.
					if (token.isEmpty())
						data.put("rows@next", "t1");
					if (token.equals("t1"))
						((StateStore) request.getAttribute("statestore")).put("tokenlist", new TokenList("t2"));
					// The callback gets the response data and then status 3.
					callback.onResponse(null, data);
					((StatusListener) callback).onStatus(3);
				}

				public List<RequestParams> getRecords() {
					return records;
				}

				public void cancel() {
					cancelled.countDown();
				}
			};
		}

		public OperationRouter getOperationRouter() {
			return router;
		}
	}

	/**
	 * Each cursor gets a new connection built from the properties, and a request carrying a fresh
	 * StateStore under the name the t1 extractor writes to.
	 */
	static PagedResultCursor cursor(Engine engine, String properties) throws Exception {
		ConnectionContext c = new ConnectionContext(properties);
		engine.connection = c;
		RequestContext request = new RequestContext();
		request.setAttribute("statestore", new StateStore());
		return new PagedResultCursor(engine, c, request, new Hashtable(), new TableSchema(), new QueryDefinition(QueryParser.parse("SELECT Id FROM Leads").getQuery()), null, 0);
	}

	static List<String> ids(List<RequestParams> page) {
		List<String> ids = new ArrayList<>();
		for (RequestParams row : page)
			ids.add(row.get("Id"));
		return ids;
	}

	@Test(timeout = 20000)
	public void pagedCursorReadsEveryPageOnceInOrder() throws Exception {
		// The first page is fetched before next is ever called, then one page after each next;
		// every id must come once and in order.
		PagedResultCursor cursor = cursor(new Engine(), "MaxThreads=2");
		List<String> all = new ArrayList<>(ids(cursor.fetchRows()));
		while (cursor.next())
			all.addAll(ids(cursor.fetchRows()));
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), all);
		cursor.close();
	}

	@Test(timeout = 20000)
	public void pagedCursorClosesLoadingPagesAndStopsOnFailures() throws Exception {
		Engine engine = new Engine();
		// Page t1 blocks, so close must cancel its extractor (latch at 0) and send a close request
		// with token t1 and an it- iterator id.
		engine.blocks = "t1";
		PagedResultCursor cursor = cursor(engine, "MaxThreads=2");
		assertEquals(Arrays.asList("1", "2"), ids(cursor.fetchRows()));
		assertTrue(cursor.next());
		cursor.close();
		assertEquals(0, engine.cancelled.getCount());
		assertEquals("t1", engine.closed.get("pagetoken"));
		assertTrue(engine.closed.get("iteratorid").toString().startsWith("it-"));

		engine = new Engine();
		// By default a missing page reads as empty and ends the cursor; with
		// ThrowsKeyNotFound=true the fetch fails with the page's own message.
		engine.missing = "t1";
		cursor = cursor(engine, "");
		assertEquals(Arrays.asList("1", "2"), ids(cursor.fetchRows()));
		assertTrue(cursor.next());
		assertEquals("a missing page is empty", Collections.emptyList(), cursor.fetchRows());
		assertFalse(cursor.next());
		cursor = cursor(engine, "ThrowsKeyNotFound=true");
		cursor.fetchRows();
		assertTrue(cursor.next());
		try {
			cursor.fetchRows();
			fail("no error for a missing page");
		} catch (MarketoException e) {
			assertEquals("gone: t1", e.getMessage());
		}

		engine = new Engine();
		// Creating the extractor for t1 throws, and next then returns false instead of waiting.
		engine.fails = "t1";
		cursor = cursor(engine, "MaxThreads=3");
		cursor.fetchRows();
		assertFalse("the fetch thread died", cursor.next());
	}
}
