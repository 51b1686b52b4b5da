package ZenleDor;

/**
 * The INSERT or UPSERT part of a statement as the token operations read it: the source query and
 * the VALUES as "name[=]value" filter strings.
 */
public class InsertStatement {
	private final ActionQuery insert;

	InsertStatement(ActionQuery insert) {
		this.insert = insert;
	}

	public QueryNode getSourceQuery() {
		return insert.getSourceQuery();
	}

	/** One "name[=]value" string per column; NULL gives an empty value. */
	public String[] getValues() {
		SqlList<InputField> columns = insert.columns;
		String[] values = new String[columns.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = columns.get(i).getName() + "[=]" + columns.get(i).getValue().asString("");
		return values;
	}
}
