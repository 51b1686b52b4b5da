package ZenleDor;

/**
 * The source columns of a write, see ColumnMapping.
 */
public class ColumnMapper {
	/** The source columns. */
	String[] columns;

	public ColumnMapper(ColumnSource source, QueryHolder statement, RequestContext context) {
		columns = new ColumnMapping(source, statement, context).names;
	}
}
