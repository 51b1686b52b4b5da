/*
 * Runs table reads and writes end to end through the run and error helpers of StandInBase,
 * checking the returned rows one column at a time. The tests cover Leads filters and paging,
 * literal and SELECT-sourced writes, bulk import and bulk extract jobs, MIN_REPLICATION_DATE, the
 * CRM tables and custom objects, and then the refusal messages. The bulk tests raise the server's
 * status poll count to 2 and set it back to 1 in a finally block, so a failed assertion cannot
 * leave later tests polling longer. The seeded records are shared by every test: writes touch only
 * records the test creates, and the date-range reads depend on that.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Table jobs run as MarketoConsole runs them, against the stand-in: Leads reads and writes, bulk
 * lead import, bulk extract, MIN_REPLICATION_DATE, the CRM tables and custom object writes. Each
 * test changes only records it makes, so the seeded leads keep their dates.
 */
public class TableJobsATest extends StandInBase {
	/**
	 * Connection properties for the bulk tests, with the bulk API switched on and a polling
	 * interval of 1; tests add further properties after a semicolon.
	 */
	static final String BULK = "UseBulkAPI=true;JobPollingInterval=1";

	/**
	 * Sorts in place in String order and returns the same list, for results whose row order is not
	 * asserted; because ids compare as text, 10 would come before 2.
	 */
	static List<String> sorted(List<String> values) {
		values.sort(null);
		return values;
	}

	// ---- the jobs

	@Test
	public void leadsSelectByIdEmailListProgramAndUpdatedAtRange() {
		assertEquals(Arrays.asList("1", "2"), column(run("SELECT Id, Email FROM Leads WHERE Id IN (1, 2)"), "Id"));
		assertEquals(Arrays.asList("3"), column(run("SELECT Id FROM Leads WHERE Email = 'grace@example.test'"), "Id"));
		// List 101 holds leads 1 to 3 and program 1001 holds leads 1, 2 and 4; later tests rely on
		// these same memberships.
		assertEquals(Arrays.asList("1", "2", "3"), column(run("SELECT Id FROM Leads WHERE ListId = 101"), "Id"));
		assertEquals(Arrays.asList("1", "2", "4"), column(run("SELECT Id FROM Leads WHERE ProgramId = 1001"), "Id"));
		// the ids come from the lead changes since the lower bound
		List<ResponseContext> rows = run("SELECT Id, UpdatedAt FROM Leads WHERE UpdatedAt >= '2024-02-01' AND UpdatedAt <= '2024-02-28'");
		// The ids are sorted because their order, as gathered from the changes, is not part of the
		// check.
		assertEquals(Arrays.asList("1", "3", "4"), sorted(column(rows, "Id")));
	}

	@Test
	public void leadsAreReadOverSeveralPages() {
		// With PageSize=2 the three list members arrive over two pages, in the same order as a
		// single-page read.
		assertEquals(Arrays.asList("1", "2", "3"), column(run("PageSize=2", "SELECT Id FROM Leads WHERE ListId = 101"), "Id"));
		// ids collected from the new-lead activities go out no more than a page at a time
		List<ResponseContext> rows = run("PageSize=2", "SELECT Id FROM Leads WHERE CreatedAt >= '2024-01-01' AND CreatedAt <= '2024-03-15'");
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), sorted(column(rows, "Id")));
	}

	@Test
	public void leadsInsertUpsertUpdateAndDeleteWithLiteralValues() {
		// Each write returns a status row, and the created Id is carried into every later
		// statement of this test.
		ResponseContext created = run("INSERT INTO Leads (Email, FirstName) VALUES ('lit@example.test', 'Lia')").get(0);
		assertEquals("created", created.get("status"));
		String id = created.get("Id");
		// An UPSERT keyed on the same Email must match the lead just created, so it returns that
		// Id and not a new one.
		assertEquals(id, run("UPSERT INTO Leads (Email, LastName) VALUES ('lit@example.test', 'Literal')").get(0).get("Id"));
		assertEquals("updated", run("UPDATE Leads SET Title = 'Tester' WHERE Id = " + id).get(0).get("status"));
		ResponseContext lead = run("SELECT FirstName, LastName, Title FROM Leads WHERE Id = " + id).get(0);
		// FirstName comes from the INSERT, LastName from the UPSERT and Title from the UPDATE, so
		// none of these writes blanked a field it did not name.
		assertEquals("Lia Literal Tester", lead.get("FirstName") + " " + lead.get("LastName") + " " + lead.get("Title"));
		assertEquals("deleted", run("DELETE FROM Leads WHERE Id = " + id).get(0).get("status"));
		// After the DELETE, a read by that Id returns no rows rather than an error.
		assertTrue(run("SELECT Id FROM Leads WHERE Id = " + id).isEmpty());
	}

	@Test
	public void leadsWrittenFromASourceSelectInBatchesGiveOneResultRowEach() {
		// BatchSize=2 splits the three source leads into two write calls, yet the result still has
		// one row per source lead, in source order.
		List<ResponseContext> rows = run("BatchSize=2", "UPSERT INTO Leads (Email, City) SELECT Email, City FROM Leads WHERE ListId = 101");
		assertEquals(Arrays.asList("1", "2", "3"), column(rows, "Id"));
		assertEquals(Arrays.asList("True", "True", "True"), column(rows, "Success"));
		// a lead the API skips is a failed row, and the statement goes on
		rows = run("INSERT INTO Leads (Email, FirstName) SELECT Email, FirstName FROM Leads WHERE ListId = 102");
		// List 102 holds leads 2 and 4; writing their existing emails fails for lead 2, which
		// still gets a result row, and the statement goes on to lead 4.
		assertEquals(Arrays.asList("2", "4"), column(rows, "Id"));
		assertEquals("False", rows.get(0).get("Success"));
		assertEquals("skipped: Lead already exists", rows.get(0).get("ErrorMessage"));
		assertEquals("1005", rows.get(0).get("ErrorStatusCode"));
	}

	@Test
	public void bulkImportSendsTheSourceAsCsvAndPollsTheBatch() {
		// A SalesPersons record serves as the source; its Title holds a comma and double quotes so
		// that CSV quoting in the import file is exercised.
		run("INSERT INTO SalesPersons (ExternalSalesPersonId, Email, FirstName, Title) VALUES ('SP-BULK', 'bulk@example.test', 'Bea', 'VP, \"Sales\"')");
		// The server makes the job need two status polls; the finally block puts it back to 1.
		server.setStatusPolls(2);
		List<ResponseContext> rows;
		try {
			rows = run(BULK, "INSERT INTO Leads (Email, FirstName, Title) SELECT Email, FirstName, Title FROM SalesPersons WHERE ExternalSalesPersonId = 'SP-BULK'");
		} finally {
			server.setStatusPolls(1);
		}
		assertEquals(1, rows.size());
		assertEquals("True", rows.get(0).get("Success"));
		// A bulk import returns one row for the whole batch, and its Id is the BatchId rather than
		// a lead id.
		assertEquals(rows.get(0).get("BatchId"), rows.get(0).get("Id"));
		// a cell with a comma and quotes stays one value
		assertEquals("VP, \"Sales\"", run("SELECT Title FROM Leads WHERE Email = 'bulk@example.test'").get(0).get("Title"));
	}

	@Test
	public void bulkExtractCutsTheRangeIntoWindowsAndReadsEveryJobFile() {
		String list = "EXEC BULKEXPORTS Action = 'List', Type = 'Leads'";
		// Jobs are counted before the run so that only the jobs this test starts are examined
		// afterwards.
		int jobs = run(list).size();
		server.setStatusPolls(2);
		List<ResponseContext> rows;
		try {
			rows = run(BULK + ";PageSize=2", "SELECT Id, Email FROM Leads WHERE CreatedAt >= '2024-01-01' AND CreatedAt <= '2024-03-15'");
		} finally {
			server.setStatusPolls(1);
		}
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), sorted(column(rows, "Id")));
		// Only the extracted id list was sorted; the rows themselves stay in file order, with the
		// earliest lead first.
		assertEquals("ada@example.test", rows.get(0).get("Email"));
		// 74 days: windows of 31, 31 and 12 days, one job each
		List<ResponseContext> all = run(list);
		// The three new jobs follow the earlier ones in the list, and each is Completed.
		assertEquals(jobs + 3, all.size());
		assertEquals(Arrays.asList("Completed", "Completed", "Completed"), column(all.subList(jobs, all.size()), "JobStatus"));
	}

	@Test
	public void bulkExtractOfAnUpdatedRangeKeepsAWindowWhoseFirstLeadChangedLater() {
		// lead 1 changed in the range too, but its last update is after it
		List<ResponseContext> rows = run(BULK, "SELECT Id, UpdatedAt FROM Leads WHERE UpdatedAt >= '2024-01-01' AND UpdatedAt <= '2024-01-25'");
		// Lead 2 is returned with its UpdatedAt as a UTC instant; lead 1 is left out because its
		// last update falls after the range.
		assertEquals(Arrays.asList("2"), column(rows, "Id"));
		assertEquals("2024-01-10T12:30:00Z", rows.get(0).get("UpdatedAt"));
	}

	@Test
	public void bulkExtractOfActivitiesFillsTheAttributeColumns() {
		// SELECT * on an activity view through bulk extract fills the SourceType and LeadSource
		// attribute columns for both new-lead activities of the month.
		List<ResponseContext> rows = run(BULK, "SELECT * FROM Activities_NewLead WHERE ActivityDate >= '2024-01-01' AND ActivityDate < '2024-02-01'");
		assertEquals(Arrays.asList("New lead", "New lead"), column(rows, "SourceType"));
		assertEquals(Arrays.asList("Website", "Website"), column(rows, "LeadSource"));
	}

	@Test
	public void bulkExtractWithoutPollingReturnsTheJobThenItsFileByJobId() {
		// With a polling interval of 0 the statement returns the job's status row instead of
		// waiting; here that is one Queued job for a range short enough to need only one window.
		List<ResponseContext> status = run("UseBulkAPI=true;JobPollingInterval=0", "SELECT Id, Email, JobId, JobStatus FROM Leads WHERE CreatedAt >= '2024-02-01' AND CreatedAt <= '2024-02-20'");
		assertEquals(1, status.size());
		assertEquals("Queued", status.get(0).get("JobStatus"));
		String job = status.get(0).get("JobId");
		// A later read filtered by JobId fetches that job's file, and each row repeats the JobId.
		List<ResponseContext> rows = run(BULK, "SELECT Id, Email, JobId FROM Leads WHERE JobId = '" + job + "'");
		assertEquals(Arrays.asList("3", "4"), column(rows, "Id"));
		assertEquals(job, rows.get(1).get("JobId"));
	}

	@Test
	public void minReplicationDateIsTheFirstNewLeadLessTenDays() {
		// The query template and the per-table time-check column come from the connector settings;
		// the entries have the form Table=Column, and the one for Leads is taken.
		String query = MarketoConnectorSetup.settings.getString(ConnectorOption.ReplicationMinDateQuery);
		String column = null;
		for (String entry : MarketoConnectorSetup.settings.getList(ConnectorOption.ReplicationTimeCheckColumns))
			if (entry.startsWith("Leads="))
				column = entry.substring("Leads=".length());
		// Both placeholders are filled in here by hand before the statement is run.
		List<ResponseContext> rows = run(query.replace("${TIME_CHECK_COLUMN}", column).replace("${TABLE}", "Leads"));
		assertEquals(1, rows.size());
		// lead 1 came first, on 2024-01-02T09:00:00Z
		assertEquals("2023-12-23T09:00:00+00:00", rows.get(0).get("MIN"));
	}

	@Test
	public void crmTablesAreReadByAFilter() {
		// Each CRM table is read through a filter on one of its fields; the opportunity names come
		// back in the order of the ids given.
		assertEquals(Arrays.asList("Acme Corp"), column(run("SELECT Company FROM Companies WHERE Company = 'Acme Corp'"), "Company"));
		assertEquals(Arrays.asList("Acme Renewal", "Globex New Business"),
				column(run("SELECT Name FROM Opportunities WHERE ExternalOpportunityId IN ('OPP-1', 'OPP-2')"), "Name"));
		assertEquals(Arrays.asList("1", "2"), column(run("SELECT LeadId FROM OpportunityRoles WHERE ExternalOpportunityId = 'OPP-1'"), "LeadId"));
		assertEquals(Arrays.asList("2"), column(run("SELECT Id FROM SalesPersons WHERE Email = 'bob@example.test'"), "Id"));
		assertEquals(Arrays.asList("Cypress Creek"), column(run("SELECT City FROM NamedAccounts WHERE Name = 'Globex'"), "City"));
	}

	@Test
	public void crmTableInsertUpdateAndDelete() {
		// Companies are keyed by ExternalCompanyId; the update and the delete find the record
		// through that field.
		ResponseContext created = run("INSERT INTO Companies (ExternalCompanyId, Company, Industry) VALUES ('INITECH', 'Initech', 'Software')").get(0);
		assertEquals("created", created.get("status"));
		assertEquals("updated", run("UPDATE Companies SET Industry = 'Consulting' WHERE ExternalCompanyId = 'INITECH'").get(0).get("status"));
		ResponseContext company = run("SELECT Id, Industry FROM Companies WHERE ExternalCompanyId = 'INITECH'").get(0);
		// The Id read back must equal the one the insert returned, and Industry must hold the
		// updated value.
		assertEquals(created.get("Id") + " Consulting", company.get("Id") + " " + company.get("Industry"));
		assertEquals("deleted", run("DELETE FROM Companies WHERE ExternalCompanyId = 'INITECH'").get(0).get("status"));
		assertTrue(run("SELECT Id FROM Companies WHERE ExternalCompanyId = 'INITECH'").isEmpty());
	}

	@Test
	public void customObjectInsertUpdateAndDelete() {
		// The insert returns the MarketoGUID; the update matches the record by Vin and must keep
		// the same GUID.
		String guid = run("INSERT INTO CustomObject_Car (Vin, Make, Model) VALUES ('VINTEST', 'Ford', 'T')").get(0).get("MarketoGUID");
		run("UPDATE CustomObject_Car SET Model = 'A' WHERE Vin = 'VINTEST'");
		ResponseContext car = run("SELECT MarketoGUID, Model FROM CustomObject_Car WHERE Vin = 'VINTEST'").get(0);
		assertEquals(guid + " A", car.get("MarketoGUID") + " " + car.get("Model"));
		assertEquals("deleted", run("DELETE FROM CustomObject_Car WHERE Vin = 'VINTEST'").get(0).get("status"));
		assertTrue(run("SELECT Vin FROM CustomObject_Car WHERE Vin = 'VINTEST'").isEmpty());
	}

	// ---- rules and error paths

	@Test
	public void crmAndCustomObjectTablesNeedAFilter() {
		// Reading a CRM or custom object table with no filter is refused; the custom object
		// message starts by listing the accepted filter fields.
		assertEquals("The Companies table requires that a filter be specified.", error("", "SELECT * FROM Companies"));
		assertTrue(error("", "SELECT Vin FROM CustomObject_Car").startsWith("At least the filters [vin] or [marketoGUID] or [emailAddress]"));
	}

	@Test
	public void crmDeletePostsToTheDeleteResource() {
		// The failure is armed only on namedaccounts/delete.json, so getting it back shows the
		// delete goes to that resource; the message is built from the returned code and text.
		server.failNext("namedaccounts/delete.json", "1003", "Refused here", 1);
		assertEquals("Marketo Request Failed - 1003: Refused here", error("", "DELETE FROM NamedAccounts WHERE Name = 'Nobody'"));
	}

	@Test
	public void leadsFilterRules() {
		// Leads takes one filter at a time with one ListId value, and an UPDATE with no key column
		// in WHERE is refused.
		assertEquals("Only one ListId value can be specified as a filter.", error("", "SELECT Id FROM Leads WHERE ListId IN (101, 102)"));
		assertEquals("Only one filter can be used at a time for the Leads table.", error("", "SELECT Id FROM Leads WHERE ListId = 101 AND Email = 'ada@example.test'"));
		assertEquals("A valid filter column must be specified when performing an UPDATE, such as Id, Email, etc.", error("", "UPDATE Leads SET Title = 'X'"));
	}

	@Test
	public void aLiteralWriteTheApiRefusesFailsTheStatement() {
		// A literal write the API refuses fails the whole statement with the code and reason,
		// unlike a write from a SELECT, which reports a failed row.
		assertEquals("Marketo Request Failed - 1005: Lead already exists", error("", "INSERT INTO Leads (Email) VALUES ('ada@example.test')"));
		assertEquals("Marketo Request Failed - 1004: Lead not found", error("", "UPDATE Leads SET Title = 'X' WHERE Id = 999"));
	}

	@Test
	public void bulkImportReportsFailedLeadsAndTakesColumnsByPosition() {
		// the source's Title goes to LeadScore, which takes no text
		List<ResponseContext> rows = run(BULK, "INSERT INTO Leads (Email, LeadScore) SELECT Email, Title FROM SalesPersons WHERE Id IN (1, 2)");
		// Both leads fail, and the first row's message ends with the batch's failure count of 2;
		// the message also serves as the assertion text.
		assertEquals(Arrays.asList("False", "False"), column(rows, "Success"));
		assertTrue(rows.get(0).get("ErrorMessage"), rows.get(0).get("ErrorMessage").endsWith("2 failed"));
	}

	@Test(timeout = 30000)
	public void aFailedImportBatchFailsTheStatement() {
		// With no Email column the import batch itself fails, and the statement raises the batch
		// failure text instead of returning per-lead rows.
		assertEquals("Import batch failed: Lookup field 'email' not found in the file",
				error(BULK, "INSERT INTO Leads (FirstName) SELECT FirstName FROM SalesPersons WHERE Id = 1"));
	}

	@Test
	public void bulkImportOfASourceThatNamesCsvFilesSendsEachFile() throws Exception {
		// A temporary CSV with a header and one lead; its path is stored in a SalesPersons Title
		// so that a SELECT can supply it.
		java.io.File csv = java.io.File.createTempFile("leads", ".csv");
		csv.deleteOnExit();
		java.nio.file.Files.writeString(csv.toPath(), "Email,FirstName\nfile@example.test,Fay\n");
		run("INSERT INTO SalesPersons (ExternalSalesPersonId, Email, Title) VALUES ('SP-FILE', 'f@example.test', '" + csv + "')");
		// A source column sent to CSVFile names a file, and the import sends that file's content.
		run(BULK, "INSERT INTO Leads (CSVFile) SELECT Title FROM SalesPersons WHERE ExternalSalesPersonId = 'SP-FILE'");
		assertEquals("Fay", run("SELECT FirstName FROM Leads WHERE Email = 'file@example.test'").get(0).get("FirstName"));
	}

	@Test
	public void minReplicationDateOfAnActivityTypeWithNoActivitiesIsAnError() {
		// Activities_SendEmail has no activities, so there is no earliest date to take the result
		// from.
		assertEquals("No activities were found to take the start date from.",
				error("", "SELECT MIN_REPLICATION_DATE(ActivityDate) AS [MIN] FROM Activities_SendEmail"));
	}

	@Test
	public void bulkExtractWithoutPollingTakesOneWindowOnly() {
		// The range needs more than one 31-day window, which is refused when the job is not
		// polled.
		assertTrue(error("UseBulkAPI=true;JobPollingInterval=0", "SELECT Id FROM Leads WHERE CreatedAt >= '2024-01-01' AND CreatedAt <= '2024-03-15'")
				.startsWith("Date ranges must be 31 days or less when JobPollingInterval is set to 0."));
	}
}
