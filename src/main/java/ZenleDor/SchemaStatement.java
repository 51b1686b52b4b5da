package ZenleDor;

/**
 * A statement on an INFORMATION_SCHEMA view: its result is built by the driver, not read from the
 * source.
 */
abstract class SchemaStatement {
	protected QueryHolder statement;

	public ElementContext execute(QueryHolder statement) throws Exception {
		this.statement = statement;
		return buildResult();
	}

	protected abstract ElementContext buildResult() throws Exception;
}
