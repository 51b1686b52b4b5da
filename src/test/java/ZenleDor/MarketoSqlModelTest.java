/*
 * Tests turn parsed select-list items into expressions through the function resolver and check how
 * a named column takes its name from a visited key. Reading the connector setup's settings field
 * runs its setup, and JSON_COUNT is registered before the query is parsed so the resolver can find
 * it.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.sql.Types;
import java.util.List;
import org.junit.Test;

/**
 * The Marketo pieces of the SQL model: the function resolver and the column whose name a visited
 * key overrides.
 */
public class MarketoSqlModelTest {
	static List<InputField> items(String sql) {
		// Returns the parsed select-list columns in query order.
		return QueryParser.parse(sql).getSelect().columns;
	}

	@Test
	public void functionCallsResolve() throws Exception {
		assertNotNull(MarketoConnectorSetup.settings);	// registers MIN_REPLICATION_DATE
		FunctionRegistry.register(new TypedParameter("JSON_COUNT", Types.INTEGER, 1, 1, true));
		List<InputField> items = items("SELECT min_replication_date(UpdatedAt), UPPER(Email), json_count(Email) FROM Leads");
		MarketoFunctionResolver resolver = new MarketoFunctionResolver();
		// A registered function becomes a FunctionExpression with an upper-case name; UPPER comes
		// back as UnknownFunction and evaluates to null, while json_count becomes an
		// AggregateExpression that keeps the name as written.
		Expression min = resolver.translateArgument(items.get(0));
		assertEquals(FunctionExpression.class, min.getClass());
		assertEquals("MIN_REPLICATION_DATE", ((FunctionExpression) min).getName());
		assertFalse(min.evaluate(null).isNull());
		Expression upper = resolver.translateArgument(items.get(1));
		assertTrue(upper instanceof MarketoFunctionResolver.UnknownFunction);
		assertTrue(upper.evaluate(null).isNull());
		Expression count = resolver.translateArgument(items.get(2));
		assertEquals("json_count", ((AggregateExpression) count).getName());
		assertFalse(count.evaluate(null).isNull());
	}

	@Test
	public void unregisteredJsonNameIsUnknown() throws Exception {
		// json_sum was never registered, so the json prefix alone does not make it known.
		Expression sum = new MarketoFunctionResolver().translateArgument(items("SELECT json_sum(Id) FROM Leads").get(0));
		assertTrue(sum instanceof MarketoFunctionResolver.UnknownFunction);
	}

	@Test
	public void visitedKeyNamesTheColumn() throws Exception {
		NamedColumn column = new NamedColumn(new FieldValue(ValueType.STRING, ""), null, "Id");
		// The name falls back to Id until a key is visited; after that the key's name is used, and
		// a copy keeps it.
		assertEquals("Id", column.resolveName());
		column.visit(new ColumnKey("Email"));
		assertEquals("Email", column.resolveName());
		assertEquals("Email", ((NamedColumn) column.copy()).resolveName());
	}
}
