/*
 * Runs reads and writes on the activity tables and views, LeadChanges, static lists and their
 * members, program members, folder tokens and assets, using the helpers of StandInBase. The tests
 * assert ids, attribute values and exact refusal messages. Rows are compared in the order they are
 * returned, so the tests fix paging and ordering as well as content. Write tests add records to
 * the shared server and then remove them, or check reads that only their own records can affect.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Table jobs of activities, lead changes, static list members, program members, folder tokens,
 * assets and lists, run as MarketoConsole runs them against the stand-in.
 */
public class TableJobsBTest extends StandInBase {

	// ---- activities and lead changes

	@Test
	public void activitiesOfADateRangeStopAtTheUpperBound() {
		// The activities of the range come back in returned order, not sorted by id, and none lies
		// past the upper bound; the first one is of type 13.
		List<ResponseContext> rows = run("SELECT Id, LeadId, ActivityTypeId FROM Activities WHERE ActivityDate >= '2024-02-01' AND ActivityDate <= '2024-02-15'");
		assertEquals(Arrays.asList("6", "3", "7", "8", "4", "9"), column(rows, "Id"));
		assertEquals("13", rows.get(0).get("ActivityTypeId"));
	}

	@Test
	public void activitiesOfATypeAndOfAnActivityTableOrView() {
		// ActivityTypeId = 13 narrows the open-ended range to activities 6 and 10.
		assertEquals(Arrays.asList("6", "10"), column(run("SELECT Id FROM Activities WHERE ActivityTypeId = 13 AND ActivityDate >= '2024-01-01'"), "Id"));
		// Activities_NewLead keeps only its own activity type and exposes that type's attributes,
		// such as SourceType, as columns.
		List<ResponseContext> newLeads = run("SELECT LeadId, SourceType FROM Activities_NewLead WHERE ActivityDate >= '2024-01-01' AND ActivityDate < '2024-02-01'");
		assertEquals(Arrays.asList("1", "2"), column(newLeads, "LeadId"));
		assertEquals("New lead", newLeads.get(0).get("SourceType"));
		ResponseContext webinar = run("SELECT * FROM Activities_AttendWebinar WHERE ActivityDate >= '2024-03-01' AND ActivityDate < '2024-04-01'").get(0);
		assertEquals("Spring Webinar", webinar.get("WebinarNameValue"));
		// The webinar attributes are columns of their own, and the numeric Duration comes back as
		// the text 45.
		assertEquals("45", webinar.get("Duration"));
	}

	@Test
	public void leadChangesCarryTheChangedField() {
		List<ResponseContext> rows = run("SELECT LeadId, FieldName, NewValue, OldValue FROM LeadChanges WHERE ActivityDate >= '2024-01-01' AND ActivityTypeId = 13");
		assertEquals(Arrays.asList("1", "3"), column(rows, "LeadId"));
		// The second row is lead 3, whose leadScore went from 50 to 70; the field name and both
		// values are separate columns.
		assertEquals(Arrays.asList("leadScore", "70", "50"), Arrays.asList(rows.get(1).get("FieldName"), rows.get(1).get("NewValue"), rows.get(1).get("OldValue")));
	}

	@Test(timeout = 30000)
	public void anExternalActivityIsInsertedAndReadBack() {
		// An insert into an activity table adds an activity and returns status added; the one-day
		// read then finds it with every attribute as sent.
		ResponseContext result = run("INSERT INTO Activities_AttendWebinar (LeadId, ActivityDate, WebinarNameValue, Duration, Rating) VALUES (2, '2024-06-01T10:00:00Z', 'Summer Webinar', 30, 'Good')").get(0);
		assertEquals("added", result.get("status"));
		ResponseContext row = run("SELECT * FROM Activities_AttendWebinar WHERE ActivityDate >= '2024-06-01' AND ActivityDate < '2024-06-02'").get(0);
		assertEquals(Arrays.asList("2", "Summer Webinar", "30", "Good"), Arrays.asList(row.get("LeadId"), row.get("WebinarNameValue"), row.get("Duration"), row.get("Rating")));
	}

	@Test
	public void activitiesRefuseUpdateAndDelete() {
		// Both a plain activity table and an activity view refuse UPDATE and DELETE with a message
		// naming the table.
		assertEquals("The Activities table does not support the UPDATE operation.", error(connect(""), "UPDATE Activities SET CampaignId = 1 WHERE ActivityId = '6'"));
		assertEquals("The Activities_NewLead table does not support the DELETE operation.", error(connect(""), "DELETE FROM Activities_NewLead WHERE ActivityId = '1'"));
	}

	@Test
	public void activitiesOfAListTakeOneListId() {
		// Five activities of leads 2 and 4, the members of list 102, fall in the range; giving two
		// ListId values is refused.
		assertEquals(Arrays.asList("2", "2", "2", "4", "4"), column(run("SELECT LeadId FROM Activities WHERE ListId = 102 AND ActivityDate >= '2024-01-01' AND ActivityDate < '2024-03-01'"), "LeadId"));
		assertEquals("Only one ListId value can be specified as a filter.", error(connect(""), "SELECT * FROM Activities WHERE ListId IN (101, 102) AND ActivityDate >= '2024-01-01'"));
	}

	@Test
	public void activityPagesFollowTheirTokensWithoutRepeatingTheLast() {
		// PageSize=3 over nine activities gives three pages, and each page starts after the last
		// row of the one before, so no id appears twice.
		List<ResponseContext> rows = connect("PageSize=3").query("SELECT Id FROM Activities WHERE ActivityDate >= '2024-02-01' AND ActivityDate < '2024-04-01'", null);
		assertEquals(Arrays.asList("6", "3", "7", "8", "4", "9", "10", "5", "11"), column(rows, "Id"));
	}

	// ---- static list members and lists

	@Test(timeout = 30000)
	public void listMembersAreReadAddedAndRemoved() {
		// Reads one membership, adds lead 5 and then removes it, and checks that the list is back
		// to leads 2 and 4.
		assertEquals(Arrays.asList("4"), column(run("SELECT Id FROM ListMembers WHERE ListId = 102 AND Id = 4"), "Id"));
		ResponseContext added = run("INSERT INTO ListMembers (ListId, Id) VALUES (102, 5)").get(0);
		assertEquals("added", added.get("status"));
		assertEquals(Arrays.asList("2", "4", "5"), column(run("SELECT Id FROM ListMembers WHERE ListId = 102"), "Id"));
		assertEquals("removed", run("DELETE FROM ListMembers WHERE ListId = 102 AND Id = 5").get(0).get("status"));
		List<ResponseContext> rows = run("SELECT * FROM ListMembers WHERE ListId = 102");
		assertEquals(Arrays.asList("2", "4"), column(rows, "Id"));
		// The ListId column carries the list being read.
		assertEquals("102", rows.get(0).get("ListId"));
		// An insert without ListId is refused with a message that names both required columns.
		assertEquals("The ListId and Id must be specified.", error(connect(""), "INSERT INTO ListMembers (Id) VALUES (5)"));
	}

	@Test
	public void listsAreReadByIdOverPages() {
		// With PageSize=1 each list is its own page, and the names come back in id order.
		List<ResponseContext> rows = connect("PageSize=1").query("SELECT Id, Name FROM Lists WHERE Id IN (101, 102)", null);
		assertEquals(Arrays.asList("Newsletter Subscribers", "Webinar Invitees"), column(rows, "Name"));
	}

	// ---- program members

	@Test
	public void programMembersOfAProgram() {
		// Program 1001's members are leads 1, 2 and 4, and member fields such as WebinarUrl are
		// columns; adding StatusName narrows the result to one lead.
		List<ResponseContext> rows = run("SELECT * FROM ProgramMembers WHERE ProgramId = 1001");
		assertEquals(Arrays.asList("1", "2", "4"), column(rows, "LeadId"));
		assertEquals("https://webinar.example.test/spring?u=1", rows.get(0).get("WebinarUrl"));
		assertEquals(Arrays.asList("2"), column(run("SELECT LeadId FROM ProgramMembers WHERE ProgramId = 1001 AND StatusName = 'Attended'"), "LeadId"));
	}

	@Test(timeout = 30000)
	public void programMembersAreInsertedUpdatedAndDeleted() {
		// Lead 5 joins program 1002, is updated, read and deleted; afterwards the program has only
		// its seeded members 1 and 3.
		assertEquals("created", run("INSERT INTO ProgramMembers (ProgramId, LeadId, StatusName) VALUES (1002, 5, 'Member')").get(0).get("status"));
		assertEquals("updated", run("UPDATE ProgramMembers SET WebinarUrl = 'https://x.test/5' WHERE ProgramId = 1002 AND LeadId = 5").get(0).get("status"));
		ResponseContext row = run("SELECT StatusName, WebinarUrl FROM ProgramMembers WHERE ProgramId = 1002 AND LeadId = 5").get(0);
		assertEquals(Arrays.asList("Member", "https://x.test/5"), Arrays.asList(row.get("StatusName"), row.get("WebinarUrl")));
		assertEquals("deleted", run("DELETE FROM ProgramMembers WHERE ProgramId = 1002 AND LeadId = 5").get(0).get("status"));
		assertEquals(Arrays.asList("1", "3"), column(run("SELECT LeadId FROM ProgramMembers WHERE ProgramId = 1002"), "LeadId"));
	}

	@Test
	public void programMemberWritesNeedOneProgramId() {
		// A program member write needs a ProgramId, and a read accepts only one value of it.
		assertEquals("The ProgramID must be specified.", error(connect(""), "INSERT INTO ProgramMembers (LeadId, StatusName) VALUES (5, 'Member')"));
		assertEquals("The ProgramID must be specified.", error(connect(""), "DELETE FROM ProgramMembers WHERE LeadId = 5"));
		assertEquals("Only one ProgramId value can be specified as a filter.", error(connect(""), "SELECT * FROM ProgramMembers WHERE ProgramId IN (1001, 1002)"));
	}

	// ---- folder tokens

	@Test
	public void tokensOfAFolder() {
		// Tokens are read by folder Id together with FolderType; program 1001 has exactly one
		// token.
		List<ResponseContext> rows = run("SELECT Name, Type, Value FROM Tokens WHERE Id = 1001 AND FolderType = 'Program'");
		assertEquals(Arrays.asList("my.WebinarUrl"), column(rows, "Name"));
		assertEquals("https://webinar.example.test/spring", rows.get(0).get("Value"));
	}

	@Test(timeout = 30000)
	public void aTokenIsInsertedAndDeleted() {
		ResponseContext result = run("INSERT INTO Tokens (Id, FolderType, Name, Type, Value) VALUES (14, 'Folder', 'my.Venue', 'text', 'Hall A')").get(0);
		// A token insert reports RequestSuccess in lowercase, unlike the Success True rows of
		// other writes.
		assertEquals("true", result.get("RequestSuccess"));
		assertEquals(Arrays.asList("Hall A"), column(run("SELECT Value FROM Tokens WHERE Id = 14 AND Name = 'my.Venue'"), "Value"));
		// The delete needs both Name and Type; afterwards folder 14 has no tokens, so the test
		// leaves it as it found it.
		run("DELETE FROM Tokens WHERE Id = 14 AND Name = 'my.Venue' AND Type = 'text'");
		assertTrue(run("SELECT Name FROM Tokens WHERE Id = 14").isEmpty());
	}

	@Test
	public void tokenStatementsNeedTheFolderAndTheTokenNames() {
		// The read needs the folder id, the insert needs Name, Type and Value, and the delete
		// needs Name and Type.
		assertEquals("ParentResourceId must be specified.", error(connect(""), "SELECT * FROM Tokens"));
		assertEquals("Name, Type and Value must be specified.", error(connect(""), "INSERT INTO Tokens (Id, Name, Type) VALUES (11, 'my.X', 'text')"));
		assertEquals("Name and Type must be specified.", error(connect(""), "DELETE FROM Tokens WHERE Id = 11 AND Name = 'my.X'"));
	}

	// ---- assets

	@Test
	public void assetsAreReadOverOffsetPages() {
		// PageSize=2 over five folders takes three offset pages of 2, 2 and 1; the fourth folder's
		// parent is 12.
		List<ResponseContext> rows = connect("PageSize=2").query("SELECT Id, Name, ParentId FROM Folders", null);
		assertEquals(Arrays.asList("10", "11", "12", "13", "14"), column(rows, "Id"));
		assertEquals("12", rows.get(3).get("ParentId"));
	}

	@Test
	public void assetFiltersChooseTheirResource() {
		// Each filter picks its own lookup: Name, a TagType with TagValue, SegmentationId, and
		// SmartCampaignId or SmartListId for rule filters.
		assertEquals(Arrays.asList("1002"), column(run("SELECT Id FROM Programs WHERE Name = 'Newsletter Q1'"), "Id"));
		assertEquals(Arrays.asList("1001"), column(run("SELECT Id FROM Programs WHERE TagType = 'Region' AND TagValue = 'EMEA'"), "Id"));
		assertEquals(Arrays.asList("EMEA", "Americas"), column(run("SELECT Name FROM Segments WHERE SegmentationId = 3201"), "Name"));
		assertEquals(Arrays.asList("Lead Score"), column(run("SELECT Name FROM SmartListRuleFilters WHERE SmartCampaignId = 3003"), "Name"));
		ResponseContext rule = run("SELECT Id, Name FROM SmartListRuleFilters WHERE SmartListId = 3101").get(0);
		assertEquals(Arrays.asList("3111", "Lead Score"), Arrays.asList(rule.get("Id"), rule.get("Name")));
		// Only one Name value is allowed, and Segments cannot be read without SegmentationId.
		assertEquals("Only one Name value can be specified as a filter.", error(connect(""), "SELECT Id FROM Programs WHERE Name IN ('a', 'b')"));
		assertEquals("SegmentationId is required for Segments table", error(connect(""), "SELECT * FROM Segments"));
	}

	@Test(timeout = 30000)
	public void anAssetIsInsertedUpdatedByIdAndDeletedByName() {
		// The new program's id comes back under a lowercase id column.
		String id = run("INSERT INTO Programs (Name, Type, Channel, FolderId, FolderType) VALUES ('Autumn Event', 'event', 'Webinar', 11, 'Folder')").get(0).get("id");
		run("UPDATE Programs SET Description = 'Bigger' WHERE Id = " + id);
		ResponseContext row = run("SELECT Name, Description, FolderId FROM Programs WHERE Id = " + id).get(0);
		assertEquals(Arrays.asList("Autumn Event", "Bigger", "11"), Arrays.asList(row.get("Name"), row.get("Description"), row.get("FolderId")));
		// The delete is by Name; afterwards only the seeded programs 1001 and 1002 remain.
		run("DELETE FROM Programs WHERE Name = 'Autumn Event'");
		assertEquals(Arrays.asList("1001", "1002"), column(run("SELECT Id FROM Programs"), "Id"));
	}

	@Test(timeout = 30000)
	public void anAssetIsInsertedFromASelect() {
		// A form's Name and folder fields are copied into a new snippet, and the result row
		// carries Success True and the new Id.
		ResponseContext result = run("INSERT INTO Snippets (Name, FolderId, FolderType) SELECT Name, FolderId, FolderType FROM Forms WHERE Id = 2402").get(0);
		assertEquals("True", result.get("Success"));
		ResponseContext row = run("SELECT Id, FolderId FROM Snippets WHERE Name = 'Contact Us'").get(0);
		assertEquals(result.get("Id"), row.get("Id"));
		// The snippet read by name has the Id the insert reported and the form's folder 14.
		assertEquals("14", row.get("FolderId"));
	}

	@Test(timeout = 30000)
	public void assetWritesAreCheckedAsTheApiChecksThem() {
		// A campaign inserted into folder 1001 can be read back with that FolderId.
		run("INSERT INTO SmartCampaigns (Name, FolderId, FolderType, Description) VALUES ('SC4', 1001, 'Program', 'x')");
		assertEquals("1001", run("SELECT FolderId FROM SmartCampaigns WHERE Name = 'SC4'").get(0).get("FolderId"));
		// the new campaign is not requestable
		assertEquals(Arrays.asList("3001", "3003"), column(run("SELECT Id FROM SOAP.Campaigns"), "Id"));
		// Leaving out the folder makes the API refuse the write with code 701.
		assertTrue(error("", "INSERT INTO SmartCampaigns (Name) VALUES ('SC5')").endsWith("701: folder cannot be blank"));
		// channels, lists and segmentations are read-only
		for (String table : new String[] { "Channels", "Lists", "Segmentations" })
			assertTrue(table, error("", "INSERT INTO " + table + " (Name) VALUES ('X')").endsWith("610: Requested resource not found"));
	}

	@Test
	public void aLiteralAssetUpdateOrDeleteTheApiRefusesFailsTheStatement() {
		// A literal update or delete of a missing asset fails with the API's not-found text as the
		// whole message.
		assertEquals("The resource you tried was not found", error("", "UPDATE Programs SET Description = 'x' WHERE Id = 999999"));
		assertEquals("The resource you tried was not found", error("", "DELETE FROM Snippets WHERE Id = 999998"));
	}

	@Test
	public void aFailedAssetCallIsReported() {
		// A failure armed on segments.json surfaces with its 610 code in the error of a Segments
		// read.
		server.failNext("segments.json", "610", 1);
		assertTrue(error(connect(""), "SELECT Name FROM Segments WHERE SegmentationId = 3201").contains("610"));
	}
}
