/*
 * Runs complete statements against the MarketoServer that StandInBase starts once for the class,
 * either through a ConnectionContext or through MarketoConsole.main. The tests cover the console's
 * output format, EXEC GETACCESSTOKEN, refused credentials and endpoints, and the sys_tables,
 * sys_views and sys_tablecolumns catalogs. They also cover the messages for unknown names and bad
 * syntax, token renewal after expiry, and one-off failures armed with server.failNext. The last
 * group checks WHERE, ORDER BY, LIMIT and OFFSET on lead rows. Every test shares the one server,
 * so expired tokens and armed failures are server state and not connection state.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/**
 * Statements run as MarketoConsole runs them, against the stand-in.
 */
public class StartTest extends StandInBase {

	@Test
	public void consolePrintsColumnsThenTabSeparatedRows() throws Exception {
		// The original stream is kept so the finally block can restore it; without that, every
		// later test in the JVM would print into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			// The console takes the connection string as its first argument and the SQL as its
			// second; only REST settings are passed, no SOAP ones.
			MarketoConsole.main(new String[] { "RESTEndpoint=" + endpoint + "/rest;ClientId=id;ClientSecret=secret", "SELECT TableName, TableType FROM sys_tables WHERE TableName = 'Leads'" });
		} finally {
			System.setOut(out);
		}
		// The output is a header line of column names, then one line per row, with cells joined by
		// tabs; carriage returns are removed so the check also passes where lines end in CRLF.
		assertEquals("TableName\tTableType\nLeads\tTABLE\n", buffer.toString("UTF-8").replace("\r", ""));
	}

	@Test
	public void getAccessTokenReturnsTokenAndLifetime() {
		// The procedure yields one row; ExpiresIn must parse as an integer, so a missing or
		// non-numeric value ends the test with an exception rather than a failed assertion.
		ResponseContext row = run("EXEC GETACCESSTOKEN").get(0);
		assertFalse(StringUtils.isEmpty(row.get("OAuthAccessToken")));
		assertTrue(Integer.parseInt(row.get("ExpiresIn")) > 3);
	}

	@Test
	public void wrongSecretAndBadEndpointAreRefused() {
		// The connection is built by hand rather than through connect, so the wrong secret is the
		// only credential and no SOAP settings are added after it.
		ConnectionContext bad = new ConnectionContext("RESTEndpoint=" + endpoint + "/rest;ClientId=id;ClientSecret=wrong");
		bad.setPipeline(MarketoConnectorSetup.buildPipeline(bad, PipelineType.FULL));
		assertTrue(error(bad, "EXEC GETACCESSTOKEN").startsWith("Authorization failed: "));
		// The credentials are right but the path ends in /api instead of /rest; only the start of
		// the message is fixed.
		ConnectionContext url = new ConnectionContext("RESTEndpoint=" + endpoint + "/api;ClientId=id;ClientSecret=secret");
		url.setPipeline(MarketoConnectorSetup.buildPipeline(url, PipelineType.FULL));
		assertTrue(error(url, "SELECT * FROM Leads").startsWith("Invalid URL specified."));
	}

	@Test
	public void sysTablesListsFixedCrmCustomObjectAndActivityTables() {
		ArrayList<String> names = new ArrayList<>();
		// [other:entity] is requested but not checked; the brackets let a column whose name holds
		// a colon be selected.
		for (ResponseContext row : run("SELECT TableName, [other:entity] FROM sys_tables"))
			names.add(row.get("TableName"));
		for (String t : new String[] { "Leads", "NamedAccounts", "ProgramMembers", "Companies", "SalesPersons", "CustomObject_Car", "Activities_AttendWebinar" })
			assertTrue(t, names.contains(t));
		// Activities_NewLead is missing here because it is listed in sys_views, as the next test
		// shows.
		assertFalse(names.contains("Activities_NewLead"));
	}

	@Test
	public void viewsAreTheBuiltInActivityTypes() {
		// The TableName filter leaves exactly one view, and its activity type id comes back as the
		// string 12.
		ArrayList<ResponseContext> rows = run("SELECT TableName, TableType, [other:activitytypeid] FROM sys_views WHERE TableName = 'Activities_NewLead'");
		assertEquals(1, rows.size());
		assertEquals("VIEW", rows.get(0).get("TableType"));
		assertEquals("12", rows.get(0).get("other:activitytypeid"));
	}

	@Test
	public void sysTableColumnsOfLeadsHasDescribedFilterAndMembershipColumns() {
		ArrayList<ResponseContext> rows = run("SELECT ColumnName, DataTypeName, IsKey, [other:filteronly] FROM sys_tablecolumns WHERE TableName = 'Leads'");
		// The first row must be the key column Id, so the order of the catalog rows is part of
		// what is checked.
		ResponseContext id = rows.get(0);
		assertEquals("Id", id.get("ColumnName"));
		assertEquals("true", id.get("IsKey"));
		ArrayList<String> names = new ArrayList<>();
		for (ResponseContext row : rows)
			names.add(row.get("ColumnName"));
		assertTrue(names.contains("Email"));
		assertTrue(names.contains("ListId"));
		assertTrue(names.contains("MembershipProgressionStatus"));
	}

	@Test
	public void sysTableColumnsOfTablesInTheSchemaFile() {
		assertEquals("Id", run("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Programs'").get(0).get("ColumnName"));
		assertTrue(column(run("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Activities'"), "ColumnName").containsAll(Arrays.asList("ActivityDate", "LeadId")));
		// With Schema = 'SOAP', Leads has this short fixed column list in exactly this order,
		// unlike the REST column set checked above.
		assertEquals(Arrays.asList("Id", "Email", "FirstName", "LastName", "City"),
				column(run("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Leads' AND Schema = 'SOAP'"), "ColumnName"));
	}

	@Test
	public void unknownTableOrColumnAndUnreadableStatementFail() {
		// The messages come back as MarketoException text from the helper; for the syntax error
		// only the prefix with position 1 is fixed.
		assertEquals("The table Nope does not exist.", error(connect(""), "SELECT * FROM Nope"));
		assertEquals("The column Foo does not exist.", error(connect(""), "SELECT Id FROM Leads WHERE Foo = 1"));
		assertTrue(error(connect(""), "SELEC * FROM Leads").startsWith("Syntax error at position 1"));
	}

	@Test
	public void anExpiredTokenIsRenewedOnce() {
		ConnectionContext c = connect("");
		c.query("EXEC GETACCESSTOKEN", null);
		// The first query holds a token; once the server expires it, the next query must still
		// return rows, so the connection gets a new token instead of failing.
		server.expireTokens();
		assertFalse(c.query("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Companies'", null).isEmpty());
	}

	@Test
	public void systemTablesAreReadOncePerEndpoint() {
		run("SELECT TableName FROM sys_tables");
		// The catalog was read just before; a failure is then armed for customobjects.json.
		server.failNext("customobjects.json", "610", 1);
		// The unfiltered query on a new connection to the same endpoint still lists tables without
		// meeting the armed failure.
		assertFalse(run("SELECT TableName FROM sys_tables").isEmpty());
		// The TableType-filtered query on a third connection does reach customobjects.json and
		// reports the armed 610.
		assertTrue(error(connect(""), "SELECT TableName FROM sys_tables WHERE TableType = 'TABLE'").contains("610"));
	}

	@Test
	public void whereOrderByAndLimitApplyToTheRows() {
		// Of ids 1, 2 and 3, LIKE 'A%' keeps two; FirstName DESC puts lead 2 first, and only the
		// selected Id column is in each row.
		ArrayList<ResponseContext> rows = run("SELECT Id FROM Leads WHERE Id IN (1, 2, 3) AND FirstName LIKE 'A%' ORDER BY FirstName DESC");
		assertEquals(2, rows.size());
		assertEquals("2", rows.get(0).get("Id"));
		assertEquals("1", rows.get(1).get("Id"));
		assertEquals(1, rows.get(0).getNames().size());
		// ORDER BY Id DESC gives 3, 2, 1; OFFSET 1 skips 3, and LIMIT 1 keeps 2.
		rows = run("SELECT Id FROM Leads WHERE Id IN (1, 2, 3) ORDER BY Id DESC LIMIT 1 OFFSET 1");
		assertEquals(1, rows.size());
		assertEquals("2", rows.get(0).get("Id"));
	}

	@Test
	public void rateLimitIsRetriedAndARevokedTokenRenewed() {
		// One armed 606 and then one armed 602 on leads.json; each query still returns its single
		// row, so the connector recovers from one failure of either code.
		server.failNext("leads.json", "606", 1);
		assertEquals(1, run("SELECT Id FROM Leads WHERE Id = 2").size());
		server.failNext("leads.json", "602", 1);
		assertEquals(1, run("SELECT Id FROM Leads WHERE Id = 3").size());
	}

	@Test
	public void crmTablesAreLeftOutWhenSalesPersonsIsNotEnabled() {
		// An armed 1018 on the SalesPersons describe call leaves that table out of sys_tables
		// entirely instead of failing the catalog query.
		server.failNext("salespersons/describe.json", "1018", 1);
		assertTrue(run("SELECT TableName FROM sys_tables WHERE TableName = 'SalesPersons'").isEmpty());
	}
}
