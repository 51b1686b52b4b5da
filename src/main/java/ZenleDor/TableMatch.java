package ZenleDor;

/**
 * A table as sys_tables lists it: tablename, other:entity, other:resource, other:parentobject ...
 */
public class TableMatch extends ResponseContext {
	public TableMatch(RequestParams row) {
		copyFrom(row, false);
	}

	public String getCatalog() {
		return get("BaseCatalogName");
	}

	public String getSchema() {
		return get("BaseSchemaName");
	}

}
