/*
 * These tests run each stored procedure end to end through a ConnectionContext wired to a local
 * MarketoServer. The server is started once for the class with fixed client credentials. run()
 * turns an operation into the EXEC statement it is registered under and binds every value as a
 * parameter; it falls back to direct() for operations with no registered name. direct() executes
 * the operation through a RequestContext with the connection's properties and token. Inputs are
 * written as files in one temporary directory, and results are checked by reading server resources
 * back through read(). The server, connection and directory are static and shared by all tests.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.MarketoServer;

/**
 * The stored procedures, each run as MarketoConsole runs EXEC NAME name = value, ..., against the
 * stand-in.
 */
public class ProceduresTest {
	/**
	 * Started in start() and stopped in stop(); every test talks to this one instance.
	 */
	static MarketoServer server;
	static ConnectionContext cc;
	static Path dir;

	@BeforeClass
	public static void start() throws Exception {
		// The port the server actually listens on is read back with getPort for the connection
		// string.
		server = MarketoServer.start(0, "id", "secret");
		// Points the REST endpoint at the server's /rest path, with the same credentials the
		// server was started with.
		cc = new ConnectionContext("RESTEndpoint=http://127.0.0.1:" + server.getPort() + "/rest;ClientId=id;ClientSecret=secret");
		// The full pipeline has to be set on the context before any query runs through it.
		cc.setPipeline(MarketoConnectorSetup.buildPipeline(cc, PipelineType.FULL));
		// Fetches an access token once, so direct() can pass cc.token to operations that take no
		// EXEC route.
		cc.query("EXEC GETACCESSTOKEN", null);
		// Holds every input file the tests write; file() resolves names against it.
		dir = Files.createTempDirectory("procedures");
	}

	@AfterClass
	public static void stop() {
		// Only the server is stopped; the temporary directory and its files are left in place.
		server.stop();
	}

	/** Runs the procedure op is registered as, EXEC NAME name = value, ..., and returns its rows. */
	static ArrayList<ResponseContext> run(AdoStatement op, String... nameValues) {
		String name = null;
		// Every entry is scanned without breaking, so if several entries map to this class the
		// last one wins. The name is the text after the last '.', or the whole key when it has no
		// dot.
		for (Map.Entry<String, Class> e : MarketoConnectorSetup.sysTables.entrySet())
			if (e.getValue() == op.getClass())
				name = e.getKey().substring(e.getKey().lastIndexOf('.') + 1);
		// Operations not registered as procedures take the direct route with the same name/value
		// pairs.
		if (name == null)
			return direct(op, nameValues);
		StringBuilder sql = new StringBuilder("EXEC " + name);
		Map<String, String> values = new HashMap<>();
		// Even indices hold names and odd ones hold values. "Action", "ADD", "ListId", "102"
		// becomes "EXEC NAME Action = @p0, ListId = @p2", with p0 = ADD and p2 = 102. An odd count
		// of arguments makes the lookup of the missing value throw.
		for (int i = 0; i < nameValues.length; i += 2) {
			sql.append(i == 0 ? " " : ", ").append(nameValues[i]).append(" = @p").append(i);
			values.put("p" + i, nameValues[i + 1]);
		}
		// The values travel as parameters, not as SQL text, so quotes or commas in them need no
		// escaping.
		return cc.query(sql.toString(), values);
	}

	static ResponseContext one(AdoStatement op, String... nameValues) {
		ArrayList<ResponseContext> rows = run(op, nameValues);
		// Fails the test unless exactly one row came back.
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	/**
	 * Returns the message of a MarketoException. Any other exception propagates, and a call that
	 * throws nothing fails the test.
	 */
	static String error(AdoStatement op, String... nameValues) {
		try {
			run(op, nameValues);
		} catch (MarketoException e) {
			return e.getMessage();
		}
		fail("no error");
		// Never reached, because fail throws; it is there only so the method compiles.
		return null;
	}

	/** Runs an operation no procedure names (to prepare or read back data) through the runner. */
	static ArrayList<ResponseContext> direct(AdoStatement op, String... nameValues) {
		RequestContext root = new RequestContext();
		// Gives the operation the shared connection through the root context.
		root.setProperty("connection", cc);
		ResponseContext in = root.getInputs();
		// Starts the inputs from the connection's properties, adds the token, and only then puts
		// the given pairs.
		in.copyFrom(cc.getProperties(), true);
		in.put("token", cc.token);
		for (int i = 0; i < nameValues.length; i += 2)
			in.put(nameValues[i], nameValues[i + 1]);
		return root.execute(op, in);
	}

	/** Reads a resource of the stand-in (a GET through the read operation). */
	static ArrayList<ResponseContext> read(String parentObject, String resource) {
		// A GET of Resource under ParentObject, such as ("asset", "email/2001.json"), which
		// returns the resource's rows.
		return direct(new StatusRequest(), "ParentObject", parentObject, "Resource", resource);
	}

	static String file(String name, String text) throws Exception {
		// Written as UTF-8. Files.writeString replaces a file of the same name, and the path it
		// returns is passed as the File input.
		return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toString();
	}

	// ---- the jobs

	@Test
	public void importLeadsThenStatusFailuresAndWarnings() throws Exception {
		// The second data row has no email. GetStatus below counts it as failed and the first row
		// as processed: 1 and 1.
		String csv = file("leads.csv", "email,firstName,shoeSize\nnora@example.test,Nora,42\n,Nobody,\n");
		// The batchId from the Import row keys every later call on this batch.
		String batch = one(new ImportLeadsHandler(), "Action", "Import", "File", csv, "Format", "csv").get("batchId");
		ResponseContext status = one(new ImportLeadsHandler(), "Action", "GetStatus", "BatchId", batch);
		assertEquals("Complete", status.get("status"));
		assertEquals("1", status.get("numofleadsprocessed"));
		assertEquals("1", status.get("numofrowsfailed"));
		// The failed row is echoed with its empty email and then its reason, which starts with
		// 1003.
		assertTrue(one(new ImportLeadsHandler(), "Action", "GetFailuresFile", "BatchId", batch).get("FileData").contains(",Nobody,,1003 "));
		assertTrue(one(new ImportLeadsHandler(), "Action", "GetWarningsFile", "BatchId", batch).get("FileData").contains("nora@example.test,Nora,42,"));
	}

	@Test
	public void importCustomObjectsKeepsEachActionsColumns() throws Exception {
		// As with leads, the second row lacks the dedupe field vin and is the one that fails.
		String csv = file("cars.csv", "vin,make,model\nVIN0001,Ford,Model T\n,Fiat,Panda\n");
		ResponseContext started = one(new ImportCustomObjectsCommand(), "Action", "Import", "TableName", "CustomObject_Car", "File", csv);
		assertEquals(Arrays.asList("batchId", "operation", "status"), started.getNames());
		// The row lists "batchId", yet get("batchid") finds it, so lookup by column name here
		// ignores case.
		String batch = started.get("batchid");
		ResponseContext status = one(new ImportCustomObjectsCommand(), "Action", "GetStatus", "TableName", "CustomObject_Car", "BatchId", batch);
		// Each action returns its own column set: Import three columns, GetStatus eight, and the
		// file actions only FileData.
		assertEquals(Arrays.asList("batchid", "operation", "status", "objectapiname", "numofobjectsprocessed", "numofrowsfailed",
				"numofrowswithwarning", "message"), status.getNames());
		// The table CustomObject_Car resolves to the API name car_c.
		assertEquals("car_c", status.get("objectapiname"));
		assertEquals("1", status.get("numofrowsfailed"));
		ResponseContext failures = one(new ImportCustomObjectsCommand(), "Action", "GetFailuresFile", "TableName", "CustomObject_Car", "BatchId", batch);
		assertEquals(Arrays.asList("FileData"), failures.getNames());
		assertTrue(failures.get("FileData").contains(",Fiat,Panda,1003 Value for dedupe field 'vin' not specified"));
		assertTrue(one(new ImportCustomObjectsCommand(), "Action", "GetWarningsFile", "TableName", "CustomObject_Car", "BatchId", batch)
				.get("FileData").startsWith("vin,make,model,Import Warning Reason"));
	}

	@Test
	public void importProgramMembersThenStatusFailuresAndWarnings() throws Exception {
		// The upper-case .CSV extension is accepted; compare importFileMustBeDelimitedText, where
		// .txt is refused.
		String csv = file("members.CSV", "email,firstName\nolga@example.test,Olga\npaul@example.test,Paul\n");
		String batch = one(new ProgramMemberImportCommand(), "Action", "Import", "ProgramId", "1001", "File", csv, "ProgramMemberStatus", "Registered")
				.get("batchId");
		ResponseContext status = one(new ProgramMemberImportCommand(), "Action", "GetStatus", "BatchId", batch);
		assertEquals("Complete", status.get("status"));
		assertEquals("2", status.get("numofleadsprocessed"));
		// With no failed row, the file holds only the header plus the added reason column.
		assertEquals("email,firstName,Import Failure Reason\n", one(new ProgramMemberImportCommand(), "Action", "GetFailuresFile", "BatchId", batch).get("FileData"));
		assertEquals("email,firstName,Import Warning Reason\n", one(new ProgramMemberImportCommand(), "Action", "GetWarningsFile", "BatchId", batch).get("FileData"));
	}

	@Test
	public void listMembershipAddQueryAndRemove() {
		assertEquals("added", one(new ListMembershipOperation(), "Action", "ADD", "ListId", "102", "LeadId", "1").get("status"));
		// The comma-separated LeadId yields one row per id in the given order. Id 99 comes back as
		// a row with a ReasonCode instead of a status.
		ArrayList<ResponseContext> query = run(new ListMembershipOperation(), "Action", "QUERY", "ListId", "102", "LeadId", "1,2,99");
		assertEquals("1", query.get(0).get("leadid"));
		assertEquals("memberof", query.get(0).get("status"));
		assertEquals("memberof", query.get(1).get("status"));
		assertEquals("1004", query.get(2).get("ReasonCode"));
		assertEquals("removed", one(new ListMembershipOperation(), "Action", "REMOVE", "ListId", "102", "LeadId", "1").get("status"));
		assertEquals("notmemberof", one(new ListMembershipOperation(), "Action", "QUERY", "ListId", "102", "LeadId", "1").get("status"));
	}

	@Test
	public void updateEmailHeader() {
		// Only subject and fromName are passed; the assert on fromEmail shows that field keeps its
		// earlier value.
		assertEquals("2001", one(new EmailUpdateOperation(), "emailid", "2001", "subject", "Spring news", "fromName", "Spring Team").get("id"));
		ResponseContext email = read("asset", "email/2001.json").get(0);
		assertEquals("Spring news", email.get("subject_value"));
		assertEquals("Spring Team", email.get("fromName_value"));
		assertEquals("team@example.test", email.get("fromEmail_value"));
	}

	@Test
	public void landingPageContentAddUpdateAndDelete() {
		// ADD returns the affected-row count, and the height given here is read back from the page
		// content.
		assertEquals("1", one(new LandingPageContentHandler(), "Action", "ADD", "LandingPageId", "2202", "contentId", "intro", "type", "RichText",
				"value", "<p>Thanks</p>", "height", "120").get("@affectedrows"));
		assertEquals("120", read("asset", "landingPage/2202/content.json").get(0).get("height"));
		one(new LandingPageContentHandler(), "Action", "UPDATE", "LandingPageId", "2202", "ContentId", "intro", "type", "RichText", "value", "<p>Bye</p>");
		assertEquals("<p>Bye</p>", read("asset", "landingPage/2202/content.json").get(0).get("content"));
		one(new LandingPageContentHandler(), "Action", "DELETE", "LandingPageId", "2202", "ContentId", "intro");
		// After DELETE the content resource has no rows left.
		assertEquals(0, read("asset", "landingPage/2202/content.json").size());
	}

	@Test
	public void createFile() throws Exception {
		ResponseContext created = one(new MarketoFileInsert(), "File", file("agenda.txt", "09:00 welcome"), "Name", "agenda.txt", "FolderId", "12",
				"Description", "Day plan");
		assertEquals("agenda.txt", created.get("name"));
		// "09:00 welcome" is 5 + 1 + 7 = 13 bytes, which is the size reported.
		assertEquals("13", created.get("size"));
		assertEquals("12", created.get("folder_id"));
		assertFalse(StringUtils.isEmpty(created.get("Id")));
	}

	@Test
	public void bulkExportIsCreatedEnqueuedAndCancelled() {
		// A create, enqueue and cancel sequence on one job. Each step reports the job's new
		// status, and JobId from the create row keys the later steps.
		ResponseContext job = one(new MarketoBulkExport(), "Action", "Create", "Type", "Leads", "Fields", "id,email", "CreatedAtStartAt", "2024-01-01",
				"CreatedAtEndAt", "2024-01-20");
		assertEquals("Created", job.get("JobStatus"));
		String id = job.get("JobId");
		assertEquals("Queued", one(new MarketoBulkExport(), "Action", "Enqueue", "Type", "Leads", "JobId", id).get("JobStatus"));
		assertEquals("Cancelled", one(new MarketoBulkExport(), "Action", "Cancel", "Type", "Leads", "JobId", id).get("JobStatus"));
	}

	@Test
	public void testConnection() {
		assertEquals("true", one(new TestConnectionProcedure()).get("Success"));
	}

	@Test
	public void getDeletedLeadsPageByPage() {
		// Only deletions from the last five seconds are asked for, which takes in the two made
		// just below.
		String since = java.time.Instant.now().minusSeconds(5).toString();
		for (String id : new String[] { "4", "5" })
			run(new ImportRequest(), "Operation", "DELETE", "Resource", "leads.json", "JSONRequestPath", "/json/input[0]/id", "JSONRequestValue", id);
		// With BatchSize 1, each page holds one lead, yet both rows come back in one list, in
		// deletion order.
		ArrayList<ResponseContext> rows = run(new DeletedLeadsSource(), "SinceDateTime", since, "BatchSize", "1");
		assertEquals(2, rows.size());
		assertEquals("4", rows.get(0).get("leadid"));
		assertEquals("37", rows.get(0).get("activitytypeid"));
		assertEquals("5", rows.get(1).get("leadid"));
	}

	@Test
	public void associateLeadWithCookie() {
		assertEquals("true", one(new AssociateLeadProcedure(), "LeadId", "1", "Cookie", "id:561-HYG-937&token:_mch-example-1").get("Success"));
		// The cookie string is stored and read back unchanged through the fields=cookies query.
		assertEquals("id:561-HYG-937&token:_mch-example-1", read("", "leads/1.json?fields=cookies").get(0).get("cookies"));
	}

	@Test
	public void mergeLeads() {
		assertEquals("true", one(new MergeLeadProcedure(), "WinningLeadId", "2", "LosingLeadIds", "3").get("Success"));
		// The losing lead no longer exists, so reading it gives no rows.
		assertEquals(0, read("", "leads/3.json").size());
	}

	@Test
	public void scheduleCampaignWithTokens() {
		// Names and values are split on commas and paired by position: Speaker with Ada, Room with
		// Hall B.
		assertEquals("3002", one(new ScheduleCampaignProcedure(), "CampaignId", "3002", "RunAt", "2030-01-01T10:00:00Z", "TokenName", "{{my.Speaker}},{{my.Room}}",
				"TokenValue", "Ada,Hall B").get("id"));
	}

	@Test
	public void updateLeadProgramStatus() {
		// The space after the comma in "1, 99" still gives two ids and two rows, one per id.
		ArrayList<ResponseContext> rows = run(new UpdateLeadProgramStatusProcedure(), "ProgramId", "1001", "Status", "Attended", "LeadIds", "1, 99");
		assertEquals("updated", rows.get(0).get("status"));
		assertEquals("1004", rows.get(1).get("ReasonCode"));
	}

	@Test
	public void updateFile() throws Exception {
		// "%PDF-1.7 v2" is 8 + 1 + 2 = 11 bytes, the size returned.
		assertEquals("11", one(new UpdateFileProcedure(), "FileId", "2502", "File", file("brochure.pdf", "%PDF-1.7 v2")).get("size"));
	}

	@Test
	public void updateEmailFullContentFromText() {
		// Content given as text is stored as the email's full content.
		assertEquals("2002", one(new UpdateEmailFullContentProcedure(), "EmailId", "2002", "Content", "<html>Starts at 10</html>").get("id"));
		assertEquals("<html>Starts at 10</html>", read("asset", "email/2002/fullContent.json").get(0).get("content"));
	}

	@Test
	public void updateEmailTemplateContentFromFile() throws Exception {
		// Here the content comes from a file instead of text.
		one(new UpdateEmailTemplateContentProcedure(), "EmailTemplateId", "2101", "File", file("basic.html", "<html>basic v2</html>"));
		assertEquals("<html>basic v2</html>", read("asset", "emailTemplate/2101/content.json").get(0).get("content"));
	}

	@Test
	public void updateLandingPageTemplateContent() {
		one(new UpdateLandingPageTemplateContentProcedure(), "LandingPageTemplateId", "2302", "Content", "<html>blank v2</html>");
		assertEquals("<html>blank v2</html>", read("asset", "landingPageTemplate/2302/content.json").get(0).get("content"));
	}

	@Test
	public void createEmailTemplate() {
		ResponseContext created = one(new CreateEmailTemplateProcedure(), "Name", "Spring Template", "FolderId", "13", "Content", "<html>spring</html>");
		assertEquals("Spring Template", created.get("name"));
		// The folder id given as input comes back as folder_value, and the new id is used to read
		// back the stored content.
		assertEquals("13", created.get("folder_value"));
		assertEquals("<html>spring</html>", read("asset", "emailTemplate/" + created.get("id") + "/content.json").get(0).get("content"));
	}

	@Test
	public void requiredInputLeftEmpty() {
		// An empty Cookie counts as missing, just like an absent one.
		assertEquals("LeadId and Cookie are required to perform this operation.", error(new AssociateLeadProcedure(), "LeadId", "1", "Cookie", ""));
	}

	// ---- rules and error paths

	@Test
	public void unknownActionIsRefused() {
		// Import, GetStatus, GetFailuresFile and GetWarningsFile are the actions exercised; Export
		// is refused.
		assertEquals("Invalid action value specified.", error(new ImportLeadsHandler(), "Action", "Export"));
	}

	@Test
	public void importFileMustBeDelimitedText() throws Exception {
		String txt = file("members.txt", "email\n");
		// Only the message tail is checked, since its start carries the file's own path.
		assertTrue(error(new ProgramMemberImportCommand(), "Action", "Import", "ProgramId", "1001", "File", txt, "ProgramMemberStatus", "Registered")
				.endsWith("is not supported. You should specify a CSV, TSV or SSV delimited text file."));
	}

	@Test
	public void customObjectTableWithoutApiNameIsRefused() {
		// Leads is not a custom object table, so no API name is found for it.
		assertEquals("Could not find the API name for the Leads table!", error(new ImportCustomObjectsCommand(), "Action", "GetStatus", "TableName", "Leads", "BatchId", "1"));
	}

	@Test
	public void apiErrorOfAnImportCallComesBack() {
		// The server's code and message for the unknown batch are wrapped after the "Marketo
		// Request Failed - " prefix.
		assertEquals("Marketo Request Failed - 1003: Batch 999 not found", error(new ImportLeadsHandler(), "Action", "GetStatus", "BatchId", "999"));
	}

	@Test
	public void failuresFileWithFilePathIsSavedThere() throws Exception {
		// A header followed by one empty line.
		String csv = file("more.csv", "email\n\n");
		String batch = one(new ImportLeadsHandler(), "Action", "Import", "File", csv, "Format", "csv").get("batchId");
		one(new ImportLeadsHandler(), "Action", "GetStatus", "BatchId", batch);
		Path saved = dir.resolve("failures.csv");
		// With FilePath given, the failures file is written to that path, and the test reads it
		// there.
		run(new ImportLeadsHandler(), "Action", "GetFailuresFile", "BatchId", batch, "FilePath", saved.toString());
		assertEquals("email,Import Failure Reason\n", Files.readString(saved));
	}

	@Test
	public void landingPageActionOtherThanAddUpdateDeleteSendsNoOperation() {
		// An action other than ADD, UPDATE or DELETE leaves the request without an operation,
		// which is refused.
		assertEquals("Operation parameter is required to perform this operation.",
				error(new LandingPageContentHandler(), "Action", "MOVE", "LandingPageId", "2202", "ContentId", "intro"));
	}

	@Test
	public void insertOnlyFileRefusesAnExistingName() throws Exception {
		// The server already holds a file named logo.png.
		String png = file("logo.png", "PNG2");
		// With insertOnly true, the name clash is an error.
		assertEquals("Marketo Request Failed - 709: File name 'logo.png' is already in use",
				error(new MarketoFileInsert(), "File", png, "Name", "logo.png", "insertOnly", "true"));
		// Without insertOnly, the same call succeeds and returns id 2501.
		assertEquals("2501", one(new MarketoFileInsert(), "File", png, "Name", "logo.png").get("id"));
	}

	@Test
	public void contentNeedsFileOrText() {
		// Neither File nor Content is given.
		assertEquals("File or Content is required to perform this operation.", error(new UpdateEmailTemplateContentProcedure(), "EmailTemplateId", "2101"));
	}

	@Test
	public void scheduleTokenNamesAndValuesMustPair() {
		// Two token names with one value do not pair, so the call is refused.
		assertEquals("You must specify a TokenValue for each TokenName, and vice versa.",
				error(new ScheduleCampaignProcedure(), "CampaignId", "3002", "TokenName", "{{my.A}},{{my.B}}", "TokenValue", "x"));
	}

	@Test
	public void testConnectionReportsAFailureInItsRow() {
		// The next token request, and only that one, is answered with a 401.
		server.failNext("/identity/oauth/token", "401", 1);
		ResponseContext row = one(new TestConnectionProcedure());
		// The failure comes back in the result row as Success false with a Message; the procedure
		// does not throw.
		assertEquals("false", row.get("Success"));
		assertTrue(row.get("Message").startsWith("Authorization failed: "));
	}
}
