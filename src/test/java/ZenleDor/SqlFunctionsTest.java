/*
 * Calls single library pieces directly, without any connection, and checks their results and error
 * texts. The pieces are CAST and CASE, COUNT_BIG, relative date ranges, date parsing, parameter
 * resolution, hex and blob access, parameter lists, privileges, record callbacks, result sets,
 * duplicate rows and the metadata cache. The static options map is the state the tests share: ctx
 * and the other contexts read settings from it. Any test that puts a setting clears the map again,
 * so every other test sees the defaults.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * The SQL functions, parameter values, result sets and the metadata cache, each through its own
 * entry.
 */
public class SqlFunctionsTest {
	/**
	 * Settings that the functions read; the map is static, so a test that puts a key must clear it
	 * before another test runs.
	 */
	static final Map<String, String> options = new HashMap<String, String>();
	/**
	 * The context's single method returns options::get, so a function sees whatever the map holds
	 * at the moment of the call.
	 */
	static final EvalContext ctx = () -> options::get;

	/**
	 * The arguments are the value, the target type name, then an optional precision and scale.
	 */
	static Object cast(Object... args) throws Exception {
		return new SqlCastFunction().evaluate(ctx, args);
	}

	/**
	 * If CAST returns a value, fail throws an AssertionError, which is an Error and not an
	 * Exception, so it escapes the catch and the test fails showing that value.
	 */
	static String castError(Object... args) {
		try {
			fail("cast gave " + cast(args));
		} catch (Exception e) {
			return e.getMessage();
		}
		// Not reached, because the try either returns or throws.
		return null;
	}

	@Test
	public void cast() throws Exception {
		// Decimal(5,2) reduces 123.456 to scale 2, giving 123.46.
		assertEquals(new BigDecimal("123.46"), cast("123.456", "decimal", 5, 2));
		// Integer targets drop the fraction toward zero: 3.9 gives 3, and -3.7 gives the long -3.
		assertEquals(3, cast("3.9", "int"));
		assertEquals(-3L, cast("-3.7", "bigint"));
		// A 32-digit hex string becomes a UUID with dashes after the 8th, 12th, 16th and 20th
		// digits.
		assertEquals("01234567-89ab-cdef-0123-456789abcdef", cast("0123456789abcdef0123456789abcdef", "uuid"));
		// The third argument is the fractional scale, and the fraction is cut rather than rounded:
		// .1234 gives .12, and below .1234567 at scale 5 gives .12345.
		DateTimeValue dt = (DateTimeValue) cast("2024-05-06 07:08:09.1234", "datetime", 2);
		assertEquals("2024-05-06 07:08:09.12", dt.toString());
		assertEquals("binary is not supported as a target type for CAST.", castError("x", "binary"));
	}

	@Test
	public void castRules() throws Exception {
		// Precision 2 cannot hold the three integer digits of 123.4.
		assertEquals("The precision '2' specified in the CAST function is invalid.", castError("123.4", "decimal", 2, 1));
		assertEquals("The scale should be less than or equal to the precision.", castError("1.5", "decimal", 3, 5));
		// Precision 5 with scale 3 leaves two integer digits, too few for 123, so the error names
		// the scale.
		assertEquals("The scale '3' specified in the CAST function is invalid.", castError("123.4", "decimal", 5, 3));
		// Precision may equal scale when there are no integer digits: 0.5 fits as 0.50.
		assertEquals(new BigDecimal("0.50"), cast("0.5", "numeric", 2, 2));
		// With AppendZeroSuffixToDecimal off, the value keeps its own scale instead of being
		// padded to two places.
		options.put("AppendZeroSuffixToDecimal", "false");
		assertEquals(new BigDecimal("2"), cast("2", "decimal", 5, 2));
		options.clear();
		assertEquals("Unknown datatype: money.", castError("1", "money"));
		// 3000000000 is above Integer.MAX_VALUE, which is 2147483647.
		assertEquals("The value '3000000000' can't be cast to INTEGER.", castError("3000000000", "integer"));
		assertEquals("The value '1e30' can't be cast to LONG.", castError("1e30", "long"));
		// A null value or a missing type name gives null, not an error.
		assertNull(cast(null, "int"));
		assertNull(cast("1"));
		// smallint drops the fraction and returns a Short.
		assertEquals((short) 12, cast("12.7", "smallint"));
		assertEquals(Boolean.TRUE, cast("1", "bit"));
		assertEquals("2024-05-06", cast("2024-05-06 07:08:09", "date").toString());
		// A time without a date is given the date 1900-01-01.
		assertEquals("1900-01-01 07:08:09", cast("07:08:09", "timestamp").toString());
		assertEquals("2024-05-06 07:08:09.12345", cast("2024-05-06 07:08:09.1234567", "datetime", 5).toString());
		// TIME: the scale truncates the fraction; without UseRSBTime a date-time keeps its time as a DateTimeValue
		assertEquals("07:08:09.123", cast("07:08:09.1234567", "time", 3).toString());
		assertEquals("07:08:09.1234", cast("2024-05-06 07:08:09.1234", "time").toString());
		assertEquals("The scale value '-2' is invalid in CAST function.", castError("07:08:09", "time", -2));
		// The setting is cleared before the asserts, so a failing assert cannot leave it set for
		// later tests.
		options.put("UseRSBTime", "true");
		Object t = cast("2024-05-06 07:08:09.1234567", "time", 5);
		options.clear();
		assertTrue(t instanceof TimeValue);
		assertEquals("07:08:09.12345", t.toString());
	}

	@Test
	public void caseAndCountBig() throws Exception {
		EvalContext ev = () -> options::get;
		CaseFunction f = new CaseFunction();
		// The first argument is the value tested, followed by match and result pairs and an
		// optional ELSE; here 2 matches the second pair.
		assertEquals("two", f.evaluate(ev, new Object[] { 2, 1, "one", 2, "two", "else" }));
		// A null first argument gives the searched form, where each match is read as a boolean and
		// the first true one wins.
		assertEquals("b", f.evaluate(ev, new Object[] { null, "false", "a", "true", "b" }));
		// no match: the ELSE value with an even count, null with an odd one; text that is no boolean is false
		assertEquals("else", f.evaluate(ev, new Object[] { 3, 1, "one", 2, "two", "else" }));
		assertNull(f.evaluate(ev, new Object[] { 3, 1, "one", 2, "two" }));
		assertNull(f.evaluate(ev, new Object[] { null, "yes", "a" }));
		// Text matches ignoring case.
		assertEquals("x", f.evaluate(ev, new Object[] { "ABC", "abc", "x" }));
		EvalContext ex = () -> options::get;
		assertEquals(1, new CountBigFunction(false).evaluate(ex, new Object[] { "*" }));
	}

	@Test
	public void dateRanges() {
		// The ranges are relative to today, so the expected values derive from the first of this
		// month; NEXT_MONTH runs from the first of next month to the first of the month after.
		LocalDate month = LocalDate.now().withDayOfMonth(1);
		NextMonthDateRange m = new NextMonthDateRange(new RangeContext() {});
		assertEquals("NEXT_MONTH", m.getName());
		assertEquals(month.plusMonths(1) + "T00:00:00", m.getStartValue().getText());
		assertEquals(month.plusMonths(2) + "T00:00:00", m.getEndValue().getText());
		NextYearDateRange y = new NextYearDateRange(new DateRangeContext() {});
		assertEquals("NEXT_YEAR", y.getName());
		// NEXT_YEAR starts on January 1 of next year, and yearAfterNextStart is one year later.
		assertEquals((month.getYear() + 1) + "-01-01T00:00:00", y.getStartValue().getText());
		assertEquals((month.getYear() + 2) + "-01-01T00:00:00", y.yearAfterNextStart().getText());
	}

	@Test
	public void datesAndTimesAlone() throws Exception {
		// A date alone parses to midnight, and a time alone gets the date 1900-01-01.
		assertEquals("2024-01-31T00:00", DateFormats.parse("2024-01-31", null, java.util.Locale.US).toString());
		assertEquals("1900-01-01T10:20:30", DateFormats.parse("10:20:30", null, java.util.Locale.US).toString());
	}

	@Test
	public void parameterValues() throws Exception {
		// Parameters are numbered from 1, so @p2 is qs[1], '2.5'; @p3 is the quoted '5' and @p4
		// the empty text.
		String[] qs = { "x", "2.5", "'5'", "" };
		// With type 8 numeric text becomes a Double, while quoted, non-numeric or empty text stays
		// a string, and quotes are stripped; with type 12 the text is kept as it is.
		assertEquals(2.5, new ParamDoubleValue(1, "@p2", 8).resolve(qs));
		assertEquals("5", new ParamDoubleValue(1, "@p3", 8).resolve(qs));
		assertEquals("x", new ParamDoubleValue(1, "@p1", 8).resolve(qs));
		assertEquals("", new ParamDoubleValue(1, "@p4", 8).resolve(qs));
		assertEquals("2.5", new ParamDoubleValue(1, "@p2", 12).resolve(qs));
		// A literal that names no parameter is parsed as a double.
		assertEquals(7.0, new ParamDoubleValue(1, "7", 8).resolve(qs));
		// @p9 is past the end of qs, so with type 12 the name itself comes back.
		assertEquals("@p9", new ParamDoubleValue(1, "@p9", 12).resolve(qs));
		try {
			// @p0 matches no position, and with type 8 the name cannot be read as a double, so it
			// throws.
			new ParamDoubleValue(1, "@p0", 8).resolve(qs);
			fail();
		} catch (ParamException e) {
			assertEquals("Unable to convert the value [@p0] to a double.", e.getMessage());
		}
		ConstantValue c = new ConstantValue(3, "abc", 3);
		// ConstantValue returns its own text whatever qs holds, and getPosition gives its first
		// constructor argument.
		assertEquals("abc", c.evaluate(qs));
		assertEquals(3, c.getPosition());
	}

	@Test
	public void hexAndBlob() throws Exception {
		// Each byte becomes two uppercase hex digits after 0x, so 10 and -1 give 0A and FF.
		assertEquals("0x0AFF", new ByteArrayToHexCaster().cast(new byte[] { 10, -1 }, null));
		try {
			new ByteArrayToHexCaster().cast("x", null);
			fail();
		} catch (OperationException e) {
			assertEquals("Could not cast the value to string with \"java.lang.String\".", e.getMessage());
		}
		ByteArrayBlob b = new ByteArrayBlob(new byte[] { 1, 2, 3, 4, 5 });
		// Positions are 1-based: three bytes from position 2 are 2, 3 and 4.
		assertArrayEquals(new byte[] { 2, 3, 4 }, b.getBytes(2, 3));
		// The stream from position 4 starts with byte 4.
		assertEquals(4, b.getBinaryStream(4, 2).read());
		try {
			b.getBytes(0, 1);
			fail();
		} catch (SQLException e) {
			assertEquals("Index out of range: The 'pos' must be between 1 and 5.", e.getMessage());
		}
		try {
			// Three bytes from position 4 would run past the fifth byte.
			b.getBytes(4, 3);
			fail();
		} catch (SQLException e) {
			assertEquals("Length out of range: The 'length' must be less than 5.", e.getMessage());
		}
	}

	@Test
	public void parametersPrivilegesRecords() {
		// Lookups also match the second constructor argument, ignoring case and surrounding
		// blanks, so ' iD' finds the item named LeadId, and names read back lower-cased.
		ParameterList list = new ParameterList().add(new Parameter("LeadId", "Id")).add(new Parameter("Name", null));
		assertEquals("leadid", list.findItem(" iD").getName());
		assertTrue(list.hasItem("NAME"));
		assertNull(list.findItem("email"));
		// An allow-all policy grants even the drop privilege.
		assertEquals(YesNo.YES, new AllowAllPolicy("all").getPrivilege(PrivilegeType.Drop_priv));
		List<String> got = new ArrayList<String>();
		// The callback receives only name, success, size, message and detail; the first record is
		// a success and the second is not, and detail arrives empty although 'd' and 'e' are
		// passed.
		ResultRecordListener l = new ResultRecordListener((name, ok, size, msg, detail) -> got.add(name + " " + ok + " " + size + " " + msg + " [" + detail + "]"));
		l.onRecord("g", "a.csv", "/in", 1, "done", 42, 0, "d", "e", true);
		l.onRecord("g", "b.csv", "/in", 2, "failed", 0, 1, "d", "e", true);
		assertEquals("[a.csv true 42 done [], b.csv false 0 failed []]", got.toString());
	}

	/**
	 * Builds a two-column set of ID and NAME from alternating arguments, one row per pair, so the
	 * argument count must be even.
	 */
	static ListResultSet rows(String... idName) {
		ArrayList<ResponseContext> rows = new ArrayList<ResponseContext>();
		for (int i = 0; i < idName.length; i += 2) {
			ResponseContext r = ResponseContextFactory.create();
			r.put("ID", idName[i]);
			r.put("NAME", idName[i + 1]);
			rows.add(r);
		}
		return new ListResultSet(new Column[] { new Column(0, "ID", 4), new Column(1, "NAME", 12) }, rows, false);
	}

	@Test
	public void resultSets() throws Exception {
		// CountingResultSet adds a column named RowNo that numbers the rows from 1.
		CountingResultSet c = new CountingResultSet(rows("7", "a", "8", "b", "9", "c"), "RowNo");
		ColumnMetadata[] cols = c.getColumns();
		assertEquals(3, cols.length);
		// The added column follows the two given ones, at index 2, with type 4 like ID.
		assertEquals("RowNo", cols[2].getName());
		assertEquals(2, cols[2].getIndex());
		assertEquals(4, cols[2].getDataType());
		StringBuilder sb = new StringBuilder();
		// Each pass appends the id, the name and the row number, so the first row gives 7a1.
		while (c.next())
			sb.append(c.getObject(0)).append(c.getValue(1, 12)).append(c.getObject(2)).append(' ');
		assertEquals("7a1 8b2 9c3 ", sb.toString());

		Column[] cc = new Column[6];
		String[] names = { "COLLATION_NAME", "CHARACTER_SET_NAME", "ID", "IS_DEFAULT", "IS_COMPILED", "SORTLEN" };
		for (int i = 0; i < 6; i++)
			cc[i] = new Column(i, names[i], 12);
		ElementContext co = new CollationsResultSetProvider(cc).createResultSet();
		// The provider yields one row per Collation.ALL entry.
		assertEquals(Collation.ALL.length, co.getRowCount());
		List<String> seen = new ArrayList<String>();
		while (co.next())
			seen.add(co.getObject(0) + " " + co.getObject(1) + " " + co.getObject(2) + " " + co.getObject(3) + " " + co.getObject(4) + " " + co.getObject(5));
		assertTrue(seen.contains("utf8mb4_general_ci utf8mb4 45 YES YES 1"));
		assertTrue(seen.contains("utf8mb4_bin utf8mb4 46 NO YES 1"));

		ResultRowSet set = new ResultRowSet(new QueryContext(options::get));
		ListResultSet rs = rows("1", "a", "1", "b", "1", "a", "2", "a");
		List<String> kept = new ArrayList<String>();
		while (rs.next()) {
			// Of the rows (1,a), (1,b), (1,a) and (2,a), only the first row with each id is kept
			// and the others give null; each kept row holds two values, with the id first.
			Row r = set.createRowWithOptions(rs, new int[] { 1, 0 });
			kept.add(r == null ? "dup" : r.size() + ":" + ((TypedValue) r.iterator().next()).getValue());
		}
		assertEquals("[2:1, dup, dup, 2:2]", kept.toString());
		ListResultSet one = rows("1", "z");
		one.next();
		// addRowSet reports whether the row was new, so the same row added twice is refused the
		// second time.
		assertTrue(set.addRowSet(set.createRow(one)));
		assertFalse(set.addRowSet(set.createRow(one)));
	}

	@Test
	public void metadataCache() throws Exception {
		List<String> calls = new ArrayList<String>();
		// A dynamic proxy records each provider call as its method name and table argument, taking
		// the third argument when there are more than two and otherwise the first, and returns one
		// empty table or column.
		MetadataProvider p = (MetadataProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MetadataProvider.class }, (proxy, m, args) -> {
			calls.add(m.getName() + " " + args[args.length > 2 ? 2 : 0]);
			if (m.getName().equals("getTables"))
				return new TableInfo[] { new TableInfo(new ResponseContext()) };
			return m.getName().equals("getColumns") ? new ColumnInfo[] { new ColumnInfo(new ResponseContext()) } : null;
		});
		MetadataCache cache = new MetadataCache(p, new ProviderSettings());
		cache.open();
		// Table lookups are cached by name ignoring case, so LEADS returns the same array without
		// a call, while a different types filter calls the provider again.
		TableInfo[] t = cache.getTables(null, null, "Leads", null);
		assertSame(t, cache.getTables(null, null, "LEADS", null));
		cache.getTables(null, null, "Leads", new String[] { "VIEW" });
		ColumnInfo[] c = cache.getColumns(null, null, "Leads");
		assertSame(c, cache.getColumns(null, null, "leads"));
		cache.getColumns(null, null, "Activities");
		// Four calls in all, because the LEADS and leads lookups were answered from the cache.
		assertEquals("[getTables Leads, getTables Leads, getColumns Leads, getColumns Activities]", calls.toString());
		// refresh empties the cache, so the next two lookups call the provider again, making six
		// calls in all.
		cache.refresh();
		cache.getTables(null, null, "Leads", null);
		cache.getColumns(null, null, "Leads");
		assertEquals(6, calls.size());
		assertNull(cache.getObject(null, null, "Leads", "x"));
		assertNull(cache.getExtendedObject(null, null, "Leads", "x"));
		assertEquals(0, cache.getLastModified());
	}

}
