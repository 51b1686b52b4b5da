/*
 * Runs SQL statements against the tables of the SOAP schema through connections from the inherited
 * connect helper. It checks the rows each statement yields, the status rows that inserts and
 * updates return, and the error texts. Each test sets the connection properties it needs, such as
 * BatchSize, Schema, ResponseXML, UserID or EncryptionKey, so paging, schema lookup and canned
 * replies are driven only by the connection string. The inherited server field lets a test queue a
 * fault before a query runs. The tests assert on results and timing only, never on the requests
 * sent.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The SOAP jobs, run as MarketoConsole runs them: statements on the tables of the SOAP schema
 * (SOAP.table, or any table with Schema=SOAP) against the stand-in's SOAP endpoint.
 */
public class SoapJobsTest extends StandInBase {

	/**
	 * A SOAP 1.1 envelope with one %s slot in its Body; String.format puts a response body there,
	 * so that a whole reply can be passed in the ResponseXML property.
	 */
	static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:ns1=\"http://www.marketo.com/mktows/\"><SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	@Test
	public void leadsByIdAndByEmailArePaged() {
		// two leads a page, so three leads take two calls, the second resumed from the first's stream position
		ConnectionContext c = connect("BatchSize=2");
		// Three keys with BatchSize=2 need two pages, and the Ids 1, 3 and 5 arrive in the order
		// of the IN list, so the second page is appended after the first.
		ArrayList<ResponseContext> rows = c.query("SELECT Id, Email, FirstName FROM SOAP.Leads WHERE Email IN ('ada@example.test', 'grace@example.test', 'edsger@example.test')", null);
		assertEquals(Arrays.asList("1", "3", "5"), column(rows, "Id"));
		assertEquals(Arrays.asList("Ada", "Grace", "Edsger"), column(rows, "FirstName"));
		// An OR of three Id equalities returns the three leads in the order written, which again
		// spans two pages of two.
		rows = c.query("SELECT Id, LastName FROM SOAP.Leads WHERE Id = 2 OR Id = 4 OR Id = 5", null);
		assertEquals(Arrays.asList("Turing", "Johnson", "Dijkstra"), column(rows, "LastName"));
	}

	@Test
	public void leadIsInsertedThenUpdatedByItsKeyOrItsEmail() {
		ConnectionContext c = connect("");
		// The insert yields one status row rather than the lead itself, and its LeadId is the key
		// that the later statements filter on.
		ResponseContext created = c.query("INSERT INTO SOAP.Leads (Email, FirstName, LastName) VALUES ('barbara@example.test', 'Barbara', 'Liskov')", null).get(0);
		assertEquals("CREATED", created.get("Status"));
		String id = created.get("LeadId");
		// An update by Id reports the same LeadId back with status UPDATED, not CREATED.
		ResponseContext updated = c.query("UPDATE SOAP.Leads SET City = 'Cambridge' WHERE Id = " + id, null).get(0);
		assertEquals(Arrays.asList(id, "UPDATED"), Arrays.asList(updated.get("LeadId"), updated.get("Status")));
		// Reading by email must find exactly one row, so the insert made no duplicate and the
		// update changed the stored lead.
		ArrayList<ResponseContext> rows = c.query("SELECT Id, LastName, City FROM SOAP.Leads WHERE Email = 'barbara@example.test'", null);
		assertEquals(1, rows.size());
		assertEquals(Arrays.asList(id, "Liskov", "Cambridge"), Arrays.asList(rows.get(0).get("Id"), rows.get(0).get("LastName"), rows.get(0).get("City")));
		// An update keyed by Email instead of Id resolves to the same lead, as the LeadId returned
		// shows.
		updated = c.query("UPDATE SOAP.Leads SET City = 'Oxford' WHERE Email = 'barbara@example.test'", null).get(0);
		assertEquals(Arrays.asList(id, "UPDATED"), Arrays.asList(updated.get("LeadId"), updated.get("Status")));
		assertEquals("Oxford", c.query("SELECT City FROM SOAP.Leads WHERE Id = " + id, null).get(0).get("City"));
	}

	@Test
	public void leadActivityHistoryIsPagedAndFiltered() {
		ConnectionContext c = connect("BatchSize=2");
		// LeadId = 1 yields four activities, so two pages at BatchSize=2; ActivityAttributes
		// flattens each attribute pair to name=value joined by commas, as the fourth row shows.
		ArrayList<ResponseContext> rows = c.query("SELECT Id, ActivityType, LeadId, ActivityAttributes FROM SOAP.LeadChanges WHERE LeadId = 1", null);
		assertEquals(Arrays.asList("1", "6", "7", "11"), column(rows, "Id"));
		assertEquals(Arrays.asList("1", "1", "1", "1"), column(rows, "LeadId"));
		assertEquals("Duration=45,Rating=Excellent", rows.get(3).get("ActivityAttributes"));
		// ActivityNameFilter is not among the selected columns, yet it narrows the same four
		// activities to the single page visit.
		rows = c.query("SELECT Id, ActivityType FROM SOAP.LeadChanges WHERE LeadId = 1 AND ActivityNameFilter = 'Visit Webpage'", null);
		assertEquals(Arrays.asList("Visit Webpage"), column(rows, "ActivityType"));
	}

	@Test
	public void programsAndOpportunitiesAreReadAndSynced() {
		ConnectionContext c = connect("");
		String program = "SELECT Name, TagType, TagValue, CostAmount FROM SOAP.Programs WHERE Id = 1001";
		ResponseContext before = c.query(program, null).get(0);
		assertEquals(Arrays.asList("Spring Webinar", "Region", "EMEA", "1500"),
				Arrays.asList(before.get("Name"), before.get("TagType"), before.get("TagValue"), before.get("CostAmount")));
		// Updating a tag adds to the program's tags instead of replacing them, so TagType and
		// TagValue read back as comma-joined lists with the old value first.
		c.query("UPDATE SOAP.Programs SET TagType = 'Product', TagValue = 'Analytics' WHERE Id = 1001", null);
		ResponseContext after = c.query(program, null).get(0);
		assertEquals(Arrays.asList("Region,Product", "EMEA,Analytics"), Arrays.asList(after.get("TagType"), after.get("TagValue")));
		// a cost with no note, then one with a note: one note entry per cost
		String costs = "SELECT CostId, CostNote FROM SOAP.Programs WHERE Id = 1002";
		// A cost with no note still takes a note entry, which reads back as empty text with CostId
		// 1.
		c.query("UPDATE SOAP.Programs SET CostMonth = '2024-05', CostAmount = 10 WHERE Id = 1002", null);
		assertEquals(Arrays.asList("1", ""), Arrays.asList(c.query(costs, null).get(0).get("CostId"), c.query(costs, null).get(0).get("CostNote")));
		// The second cost adds a second note entry, so the empty note of the first cost produces
		// the leading comma in ',Print'.
		c.query("UPDATE SOAP.Programs SET CostMonth = '2024-06', CostAmount = 20, CostNote = 'Print' WHERE Id = 1002", null);
		assertEquals(",Print", c.query(costs, null).get(0).get("CostNote"));

		// For opportunities the status row carries Id rather than LeadId, and the new one gets Id
		// 3.
		ResponseContext created = c.query("INSERT INTO SOAP.Opportunities (Name, Stage, Amount) VALUES ('Initech Pilot', 'Qualification', 7500)", null).get(0);
		assertEquals(Arrays.asList("3", "CREATED"), Arrays.asList(created.get("Id"), created.get("Status")));
		ResponseContext updated = c.query("UPDATE SOAP.Opportunities SET Stage = 'Closed Won' WHERE Id = 1", null).get(0);
		assertEquals(Arrays.asList("1", "UPDATED"), Arrays.asList(updated.get("Id"), updated.get("Status")));
		// The rows come back in Id order with the new one last, and Id 1 shows the updated stage.
		ArrayList<ResponseContext> rows = c.query("SELECT Name, Stage FROM SOAP.Opportunities", null);
		assertEquals(Arrays.asList("Acme Renewal", "Globex New Business", "Initech Pilot"), column(rows, "Name"));
		assertEquals(Arrays.asList("Closed Won", "Prospecting", "Qualification"), column(rows, "Stage"));
		assertEquals(Arrays.asList("Globex New Business"), column(c.query("SELECT Name FROM SOAP.Opportunities WHERE Stage = 'Prospecting'", null), "Name"));
	}

	@Test
	public void tagsOfAType() {
		// The values of one tag type come back one row each, in the order served rather than
		// sorted.
		ArrayList<ResponseContext> rows = run("SELECT Type, Value FROM SOAP.Tags WHERE Type = 'Region'");
		assertEquals(Arrays.asList("EMEA", "Americas", "APAC"), column(rows, "Value"));
	}

	@Test
	public void channelStatuses() {
		// TagValue picks the channel, and each progression status becomes a row with its step and
		// success flag; only the third row's flag is checked.
		ArrayList<ResponseContext> rows = run("SELECT Value, Name, Step, Success FROM SOAP.Channels WHERE TagValue = 'Webinar'");
		assertEquals(Arrays.asList("Invited", "Registered", "Attended", "No Show"), column(rows, "Name"));
		assertEquals(Arrays.asList("10", "20", "30", "40"), column(rows, "Step"));
		assertEquals("true", rows.get(2).get("Success"));
	}

	@Test
	public void campaignsOfBothSourcesAndACampaignRequestedForTwoLeads() {
		// the first page is the MKTOWS source; its rows name SALES as the next page
		ArrayList<ResponseContext> rows = run("SELECT Id, Name, Source FROM SOAP.Campaigns");
		assertEquals(Arrays.asList("3001", "3003"), column(rows, "Id"));
		assertEquals(Arrays.asList("MKTOWS", "SALES"), column(rows, "Source"));
		// Id carries two lead keys separated by '|', and the request yields a single row with one
		// Success flag for both keys.
		rows = run("EXEC SOAP.RequestCampaign CampaignId = 3001, Id = '1|2'");
		assertEquals(Arrays.asList("true"), column(rows, "Success"));
	}

	@Test
	public void responseXmlIsReadInsteadOfCallingTheEndpoint() {
		// the endpoint is unreachable: the rows can only come from ResponseXML
		String activities = "<ns1:successGetLeadChanges><result><returnCount>1</returnCount><remainingCount>0</remainingCount><leadChangeRecordList><leadChangeRecord>"
				+ "<id>7</id><activityType>Visit Webpage</activityType><activityAttributes><attribute><attrName>Webpage URL</attrName><attrValue>/pricing</attrValue>"
				+ "</attribute></activityAttributes><mktPersonId>1</mktPersonId></leadChangeRecord></leadChangeRecordList></result></ns1:successGetLeadChanges>";
		String programs = "<ns1:successGetMObjects><result><returnCount>1</returnCount><hasMore>false</hasMore><mObjectList><mObject><type>Program</type><id>1001</id>"
				+ "<attribList><attrib><name>Name</name><value>Spring Webinar</value></attrib></attribList></mObject></mObjectList></result></ns1:successGetMObjects>";
		String tags = "<ns1:successGetTags><result><returnCount>1</returnCount><tagList><tag><type>Region</type><values><stringItem>EMEA</stringItem>"
				+ "<stringItem>APAC</stringItem></values></tag></tagList></result></ns1:successGetTags>";
		String channels = "<ns1:successGetChannels><result><returnCount>1</returnCount><tags><tagStatus><type>Channel</type><value>Webinar</value><statusList>"
				+ "<progressionStatusItem><progressionStatus><attrib><name>Name</name><value>Invited</value></attrib></progressionStatus></progressionStatusItem>"
				+ "</statusList></tagStatus></tags></result></ns1:successGetChannels>";
		// Each case holds the statement, the response body, the column to check and its expected
		// value; LeadId is read from mktPersonId, and the one attribute flattens to name=value.
		String[][] cases = { { "SELECT Id, ActivityAttributes FROM SOAP.LeadChanges", activities, "ActivityAttributes", "Webpage URL=/pricing" },
				{ "SELECT Id, LeadId FROM SOAP.LeadChanges", activities, "LeadId", "1" },
				{ "SELECT Id, Name FROM SOAP.Programs", programs, "Name", "Spring Webinar" }, { "SELECT Value FROM SOAP.Tags", tags, "Value", "EMEA" },
				{ "SELECT Value, Name FROM SOAP.Channels", channels, "Name", "Invited" } };
		for (String[] job : cases) {
			// ResponseXML is a connection property, so each case opens its own connection around
			// its own body, with the endpoint pointed at port 1 on loopback.
			ConnectionContext c = connect("SOAPEndpoint=http://127.0.0.1:1/soap;ResponseXML=" + String.format(ENVELOPE, job[1]));
			ResponseContext row = c.query(job[0], null).get(0);
			// The statement is passed as the assertion message, so a failure names its case.
			assertEquals(job[0], job[3], row.get(job[2]));
		}
	}

	@Test
	public void aFaultWith20023IsRetriedOnce() {
		// The next GetTags call fails once with fault 20023, and the call after it is served
		// normally.
		server.failNext("GetTags", "20023", 1);
		long start = System.currentTimeMillis();
		ArrayList<ResponseContext> rows = run("SELECT Value FROM SOAP.Tags WHERE Type = 'Product'");
		// An elapsed time of at least 1000 ms shows that the retry waits before calling again, and
		// the returned values show that the second call succeeded.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(Arrays.asList("Core", "Analytics"), column(rows, "Value"));
	}

	@Test
	public void aBadSignatureFailsAtOnce() {
		long start = System.currentTimeMillis();
		// A wrong EncryptionKey gives fault 20014, and a time under one second shows that this
		// fault is not retried.
		assertEquals("20014:Authentication failed", error(connect("EncryptionKey=wrongkey"), "SELECT * FROM SOAP.Channels"));
		assertTrue(System.currentTimeMillis() - start < 1000);
		// An empty UserID gives a plain message with no fault code.
		assertEquals("UserID must be set.", error(connect("UserID="), "SELECT * FROM SOAP.Tags"));
	}

	@Test
	public void withoutSOAPOperationTheRequestIsSentAndItsFaultReported() {
		ResponseContext in = new ResponseContext();
		// Only the connection properties are copied in, with ObjectType=Program and no SOAP
		// operation set.
		in.copyFrom(connect("ObjectType=Program").getProperties(), true);
		// Five statement classes run directly through a RequestContext without SQL; four report
		// the endpoint's fault 20017 for an empty operation name, and the campaign operation
		// reports its own message.
		for (AdoStatement op : new AdoStatement[] { new MarketoOpsChannelsQuery(), new MarketoTagsReader(), new MarketoActivitiesOp(), new MarketoMObjectsReader(), new MarketoCampaignOperation() })
			try {
				new RequestContext().execute(op, in);
				fail(op.getClass().getName());
			} catch (MarketoException e) {
				assertEquals(op instanceof MarketoCampaignOperation ? "Invalid SoapOperation." : "20017:Unknown operation ''", e.getMessage());
			}
	}

	@Test
	public void schemaPropertyReachesTheSoapTablesWhichSysTablesDoesNotList() {
		ConnectionContext soap = connect("Schema=SOAP");
		// With Schema=SOAP the bare name Tags resolves to the SOAP table.
		assertEquals(Arrays.asList("Region", "Region", "Region"), column(soap.query("SELECT Type FROM Tags WHERE Value IN ('EMEA', 'APAC', 'Americas')", null), "Type"));
		// sys_tables must list no table whose lower-cased name starts with soap., even though
		// those tables can be queried by name.
		for (ResponseContext table : run("SELECT TableName FROM sys_tables"))
			assertFalse(table.get("TableName"), table.get("TableName").toLowerCase().startsWith("soap."));
	}

	@Test
	public void filtersTheOperationRefuses() {
		ConnectionContext c = connect("");
		// Id on leads accepts only '=', so a range cannot be sent as a key.
		assertEquals("Invalid operator. Id must be specified using the '=' operator.", error(c, "SELECT Id FROM SOAP.Leads WHERE Id > 2"));
		// LIKE is refused for opportunities, with a message that names the object type.
		assertEquals("The LIKE operator is not supported when filtering a(n) Opportunity.", error(c, "SELECT Id FROM SOAP.Opportunities WHERE Name LIKE 'Acme%'"));
		// Besides CampaignId, RequestCampaign needs Id or Email.
		assertEquals("Id or Email must be specified when performing a RequestCampaign operation.", error(c, "EXEC SOAP.RequestCampaign CampaignId = 3001"));
		// both lead keys are sent: the second is unknown
		assertEquals("20103:Lead not found: IDNUM 99", error(c, "EXEC SOAP.RequestCampaign CampaignId = 3001, Id = '1|99'"));
	}
}
