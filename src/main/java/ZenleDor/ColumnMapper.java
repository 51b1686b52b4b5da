package ZenleDor;

/**
 * The columns of a write from a source query, named as the write names them (see ColumnMapping):
 * the source's columns take these names, so each is read under the column it goes to.
 */
public class ColumnMapper {
	/** The columns of the write, in the source's order. */
	String[] columns;

	public ColumnMapper(ColumnSource source, QueryHolder statement, RequestContext context) {
		ColumnMapping mapping = new ColumnMapping(source, statement, context);
		columns = new String[mapping.columns.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = mapping.columns[i].getName();
			source.rename(i, columns[i]);
		}
	}
}
