/*
 * Parses SQL text with QueryParser or QueryHolder and checks both the SQL written back and the
 * parts each statement exposes: tables, columns, filters, values, parameters and sources.
 * roundTrip parses the written SQL again and requires the same text, so every test proves that the
 * written form is stable. The tests then check the normalised form, with keywords upper-cased, AS
 * added to aliases, BETWEEN expanded and <> written as !=. The last test checks that a syntax
 * error carries its position and the text near it.
 */
package ZenleDor;

import static org.junit.Assert.*;

import org.junit.Test;

public class SqlParserTest {
	/** Parses sql, checks that its SQL text reads back to a statement with the same text, and returns it. */
	private static QueryHolder roundTrip(String sql) {
		QueryHolder statement = QueryParser.parse(sql);
		String text = statement.toSql();
		// The written text is compared with its own reparse, not with the input, so the input may
		// differ from the normalised form.
		assertEquals(text, QueryParser.parse(text).toSql());
		return statement;
	}

	@Test
	public void selectWithColumnsFunctionsJoinWhereOrderGroupLimit() {
		// The quoted name "Lead s" is written back in brackets, and both table aliases gain AS.
		QueryHolder s = roundTrip("select l.Id, Email AS e, COUNT(*), MIN_REPLICATION_DATE(UpdatedAt) from [My Cat].dbo.\"Lead s\" l"
				+ " left outer join Activities a on l.Id = a.LeadId"
				+ " where (Id in (1, 2, -3.5) or Email like '%@x.com') and not City is null and Score between 1 and @max"
				+ " and UpdatedAt >= TIMESTAMP '2024-01-02T03:04:05Z' and Name <> 'O''Hara' and Active = true"
				+ " group by City order by Email desc, Id limit 10 offset 20");
		// BETWEEN becomes two comparisons in parentheses, and LEFT OUTER JOIN becomes LEFT JOIN.
		assertEquals("SELECT l.Id, Email AS e, COUNT(*), MIN_REPLICATION_DATE(UpdatedAt) FROM [My Cat].dbo.[Lead s] AS l"
				+ " LEFT JOIN Activities AS a ON l.Id = a.LeadId"
				+ " WHERE (Id IN (1, 2, -3.5) OR Email LIKE '%@x.com') AND NOT City IS NULL AND (Score >= 1 AND Score <= @max)"
				+ " AND UpdatedAt >= TIMESTAMP '2024-01-02T03:04:05Z' AND Name != 'O''Hara' AND Active = TRUE"
				+ " GROUP BY City ORDER BY Email DESC, Id LIMIT 10 OFFSET 20", s.toSql());
		assertEquals(ActionType.SELECT, s.getAction());
		SelectQuery q = s.getSelect();
		assertTrue(q instanceof ExtendedSelectQuery);
		assertEquals("Lead s", q.getTableName());
		assertEquals("My Cat", q.getTableSource().getCatalog());
		assertEquals("dbo", q.getTable().getSchema());
		assertTrue(q.hasJoins());
		// getRowCount gives the LIMIT, not the OFFSET.
		assertEquals(10, q.getRowCount());
		assertEquals("Email", ((InputField) q.getColumns().get(1)).getName());
		assertEquals("MIN_REPLICATION_DATE", ((FunctionCall) q.getItems().get(3)).getFunctionName());
		LogicalExpression where = (LogicalExpression) q.getWhere();
		assertEquals(LogicalOperator.And, where.getLogicalOperator());
		// The right operand of the top AND is the last condition, Active = true.
		ComparisonExpression last = (ComparisonExpression) where.getRight();
		assertEquals("Active", last.getLeftColumnName());
		assertEquals(ValueType.BOOLEAN, last.getRightOperand().evaluate().getType());
	}

	@Test
	public void selectStarAndParameters() {
		QueryHolder s = roundTrip("SELECT * FROM Leads WHERE Id = @id AND Email NOT IN (SELECT Email FROM Blocked)");
		// SELECT * leaves the column list null and the field list empty.
		assertNull(s.getSelect().getColumns());
		assertTrue(s.getFields().getItems().isEmpty());
		ComparisonExpression id = (ComparisonExpression) ((LogicalExpression) s.getQuery().getWhere()).getLeft();
		assertEquals("=", id.getComparisonOperator());
		assertEquals("@id", id.getRightOperand().evaluate("x"));
		// Parameter names match ignoring case; setting one changes what the operand evaluates to,
		// while the written SQL keeps @id.
		s.setParameter("ID", "42");
		assertEquals("42", id.getRightOperand().evaluate("x"));
		s.setParameter("id", null);
		// A null parameter value evaluates as a NULL value.
		assertEquals(ValueType.NULL, id.getRightOperand().evaluate().getType());
		assertEquals("SELECT * FROM Leads WHERE Id = @id AND Email NOT IN (SELECT Email FROM Blocked)", s.toSql());
		assertEquals("Leads", new StatementCreator().createStatement(null, 1, s.toSql()).query.getFrom().getName());
	}

	@Test
	public void insertValuesAndInsertSelect() {
		// Email#2 is kept as a column name, # included.
		QueryHolder s = roundTrip("INSERT INTO Leads (Email, Score, Email#2) VALUES ('a@b.c', 5, NULL)");
		assertEquals("INSERT INTO Leads (Email, Score, Email#2) VALUES ('a@b.c', 5, NULL)", s.toSql());
		assertNull(s.getInsert().getSourceQuery());
		InputField score = (InputField) s.getInsert().getArguments().get(1);
		assertEquals("5", score.getValue().asString(null));
		assertEquals(ValueType.NULL, ((InputField) s.getInsert().getValues().get(2)).getValue().getType());

		// The bracketed [Leads#TEMP] is written without brackets, and the source's name is the
		// whole SELECT text.
		s = roundTrip("insert into Leads (Email) select Email from [Leads#TEMP] where Score > 3");
		assertEquals(s.getInsert().getSourceQuery().toSql(), s.getInsert().getSource().getName());
		assertEquals("SELECT Email FROM Leads#TEMP WHERE Score > 3", s.getInsert().getSourceQuery().toSql());
		// getEntityName gives the target table, not the source table.
		assertEquals("Leads", s.getQuery().getEntityName());
	}

	@Test
	public void upsertInBothForms() {
		QueryHolder s = roundTrip("UPSERT INTO Leads (Email, FirstName) VALUES (@email, 'Ann')");
		assertEquals(ActionType.UPSERT, s.getActionType());
		// An upsert has no insert part, and its values come from getAlternateSource.
		assertNull(s.getInsert());
		assertEquals("Ann", ((InputField) s.getAlternateSource().getValues().get(1)).getExpression().evaluate((String) null));
		s = roundTrip("UPSERT INTO Leads SELECT * FROM Staging");
		assertEquals("UPSERT INTO Leads SELECT * FROM Staging", s.toSql());
		// In the SELECT form the subquery is the source.
		assertEquals("Staging", s.getUpsert().getSubQuery().getTableName());
	}

	@Test
	public void updateWithSetAndWhere() {
		QueryHolder s = roundTrip("UPDATE Leads SET FirstName = 'Bo', Score = 7 WHERE Id = 1 OR Id = 2");
		assertEquals("UPDATE Leads SET FirstName = 'Bo', Score = 7 WHERE Id = 1 OR Id = 2", s.toSql());
		assertEquals(ActionType.UPDATE, s.getType());
		assertEquals(LogicalOperator.Or, ((LogicalExpression) s.getUpdate().getWhere()).getLogicalOperator());
		// For an update, getQuery is not of the extended select kind.
		assertFalse(s.getQuery() instanceof ExtendedSelectQuery);
		assertEquals("Leads", s.getTable().getName());
	}

	@Test
	public void deleteWithWhere() {
		QueryHolder s = roundTrip("delete from Leads where Id in (3, 4) and not (Email = 'x' or Email = 'y')");
		// The parentheses around the OR are kept after NOT.
		assertEquals("DELETE FROM Leads WHERE Id IN (3, 4) AND NOT (Email = 'x' OR Email = 'y')", s.toSql());
		ValueList ids = (ValueList) ((ComparisonExpression) ((LogicalExpression) s.getDelete().getWhere()).getLeft()).getRightOperand();
		assertEquals(2, ids.getValues().length);
		assertSame(s.getDelete(), s.getDeleteStatement());
	}

	@Test
	public void execWithInputs() {
		QueryHolder s = roundTrip("EXECUTE RequestCampaign LeadIds = '1,2', @CampaignId = 9");
		// EXECUTE is written as EXEC and the @ of an input name is dropped; the inputs become a
		// WHERE of equalities with the last one on the right.
		assertEquals("EXEC RequestCampaign LeadIds = '1,2', CampaignId = 9", s.toSql());
		assertEquals(ActionType.EXEC, s.getAction());
		assertEquals("RequestCampaign", s.getExecQuery().getTableName());
		LogicalExpression where = (LogicalExpression) s.getExecQuery().getWhere();
		assertEquals("CampaignId", ((ComparisonExpression) where.getRight()).getLeftColumnName());
		// A trailing semicolon is dropped.
		assertEquals("EXEC GetToken", roundTrip("exec GetToken;").toSql());
	}

	@Test
	public void unreadableTextNamesThePosition() {
		try {
			QueryParser.parse("SELECT Id, FROM Leads");
			fail();
		} catch (MarketoException e) {
			// Positions are 1-based: after 'SELECT Id, ' the F of FROM is character 12.
			assertEquals("Syntax error at position 12 near 'FROM Leads': value, column or function expected.", e.getMessage());
		}
		try {
			QueryHolder.parse("SELECT Id FROM Leads WHERE Name = 'open");
			fail();
		} catch (MarketoException e) {
			// Position 35 is the opening quote of the unterminated string.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Syntax error at position 35"));
		}
	}
}
