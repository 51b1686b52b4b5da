package ZenleDor;

import java.util.Hashtable;

/**
 * Base of the operations that list or fetch rows: initialize keeps the request (under the names
 * the subclasses use), copies of its inputs, the connection's cache and the catalog and schema
 * names reported with each table.
 */
public abstract class BaseExtractor {
	/** The request being run; it also runs nested operations and takes the output rows. */
	protected RequestContext context;
	protected RequestContext engine;
	protected RequestContext provider;
	/** Copies of the request's inputs, to be changed and handed to a nested operation. */
	protected ResponseContext settings;
	protected ResponseContext parameters;
	/** The connection's cache, kept between statements. */
	protected Hashtable<String, String> cache;
	protected String catalog;
	protected String schema;
	protected String catalogName;
	protected String schemaName;

	public void initialize(AdoRequest request) {
		context = engine = provider = (RequestContext) request;
		cache = context.getConnectionContext().cache;
		catalog = catalogName = context.getConnectionContext().getCatalogName();
		schema = schemaName = StringUtils.defaultIfEmpty(context.getParameter("Schema"), "rest").toLowerCase();
		prepare();
	}

	/** Starts the settings and parameters over as copies of the request's inputs. */
	protected void prepare() {
		settings = context.newParams();
		settings.copyFrom(context.getInputs(), false);
		parameters = context.newParams();
		parameters.copyFrom(context.getInputs(), false);
	}

	/** Lists the tables whose schema ships with the driver (schema.json), one row each; the system tables are not listed. */
	protected void loadCoreTables() {
		for (ResponseContext table : ConnectionUtil.getStaticTables()) {
			if (!StringUtils.isEmpty(table.get("other:operation")))
				continue;
			StringUtils.copyRecord(table, context.getResponse(), false);
			context.setColumn("BaseCatalogName", catalog);
			context.setColumn("BaseSchemaName", schema);
			context.setColumn("TableType", "TABLE");
			context.commitRow();
		}
	}

	public void prepare(AdoRequest request) {
		initialize(request);
	}
}
