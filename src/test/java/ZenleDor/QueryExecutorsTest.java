/*
 * Runs query executors against a connection from the inherited connect helper and checks the rows
 * they return. It covers forwarded select rows, affected-row counts of updates, a count row
 * written ahead of the data rows, bound parameters, an unknown table and a repeated column. Every
 * test goes through execute, which packs the connection, the parsed statement and the parameters
 * into one RequestContext.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class QueryExecutorsTest extends StandInBase {
	/** The rows of an executor run on a connection with the statement and the inputs bound to it. */
	static ArrayList<ResponseContext> execute(AdoStatement executor, String sql, RequestContext parameters) {
		// Connection, parsed statement and parameters travel as named properties of one new
		// request, so each call starts with nothing left from an earlier one.
		RequestContext request = new RequestContext();
		request.setProperty("connection", connect(""));
		request.setProperty("query", QueryHolder.parse(sql));
		request.setProperty("parameters", parameters);
		return request.execute(executor, null);
	}

	@Test
	public void rowForwardingWritesTheRowsOfASelect() {
		ArrayList<ResponseContext> rows = execute(new RowForwardingHandler(), "SELECT Id, Email FROM Leads WHERE Id IN (1, 2)", null);
		// Column names come back lower-cased, though the statement spells them Id and Email.
		assertEquals("[id, email]", rows.get(0).getNames().toString());
		assertEquals(Arrays.asList("1", "2"), column(rows, "id"));
		assertEquals(Arrays.asList("ada@example.test", "alan@example.test"), column(rows, "email"));
	}

	@Test
	public void affectedRowsOfAnUpdate() {
		ArrayList<ResponseContext> rows = execute(new AffectedRowsHandler(), "UPDATE Leads SET FirstName = 'Grace' WHERE Id = 1", null);
		assertEquals(1, rows.size());
		assertEquals("1", rows.get(0).get("@affectedrows"));
		assertEquals("Grace", run("SELECT FirstName FROM Leads WHERE Id = 1").get(0).get("FirstName"));
		// The second update sets the name back to Ada through UpdateCountHandler, which must
		// report the same single affected row.
		rows = execute(new UpdateCountHandler(), "UPDATE Leads SET FirstName = 'Ada' WHERE Id = 1", null);
		assertEquals("1", rows.get(0).get("@affectedrows"));
		assertEquals("Ada", run("SELECT FirstName FROM Leads WHERE Id = 1").get(0).get("FirstName"));
	}

	@Test
	public void recordsAffectedWriterCountsTheRowsOfItsQueryThenWritesThem() {
		ArrayList<ResponseContext> rows = execute(new RecordsAffectedWriter(new RowForwardingHandler()), "SELECT Id FROM Leads WHERE Id IN (1, 2)", null);
		// The count row comes first and carries only @affectedrows, 2 for the two selected leads.
		// The data rows after it lack that column, so column gives null there.
		assertEquals(Arrays.asList("2", null, null), column(rows, "@affectedrows"));
		assertEquals(Arrays.asList(null, "1", "2"), column(rows, "id"));
	}

	@Test
	public void boundParametersUnknownTablesAndAColumnNamedTwice() {
		RequestContext parameters = new RequestContext();
		parameters.setParam("id", "2");
		assertEquals(Arrays.asList("2"), column(execute(new RowForwardingHandler(), "SELECT Id FROM Leads WHERE Id = @id", parameters), "id"));
		try {
			execute(new RowForwardingHandler(), "SELECT Id FROM Nope", null);
			fail("no error for Nope");
		} catch (MarketoException e) {
			assertEquals("Nope is not a supported table to retrieve a dynamic schema.", e.getMessage());
		}
		// Id named twice still yields one row holding both the id and the email value.
		ResponseContext row = execute(new RowForwardingHandler(), "SELECT Id, Email, Id FROM Leads WHERE Id = 1", null).get(0);
		assertEquals("1", row.get("id"));
		assertEquals("ada@example.test", row.get("email"));
	}
}
