package ZenleDor;

import java.util.ArrayList;

/**
 * Base of the filter builder (MarketoFilterBuilder), with the names its callers use for its build
 * methods. Filters are "column[operator]value" strings. A caller's second argument is not needed:
 * the builder reads what it needs through the request it was made for.
 */
public abstract class QueryBuilderBase {
	/** The request the builder was made for. */
	protected RequestContext request;

	public void setRequest(RequestContext request) {
		this.request = request;
	}

	public abstract String[] buildFilterParams(SelectQuery selectQuery, RequestContext requestContext, AttributeMetadata metadata);

	public abstract String[] buildFilterParams(SelectQuery selectQuery, RequestContext requestContext, AttributeMetadata metadata, boolean encodeValues);

	public abstract String buildFieldList(SelectQuery selectQuery, AttributeMetadata metadata);

	public abstract String buildFieldList(SelectQuery selectQuery, AttributeMetadata metadata, boolean sortFields);

	public abstract String buildFilterString(SelectQuery selectQuery, RequestContext requestContext, AttributeMetadata metadata);

	public abstract String buildFieldSelection(SelectQuery selectQuery, AttributeMetadata metadata);

	public abstract boolean isSupported();

	public abstract ArrayList<String> getMultiValueFilters();

	@SuppressWarnings("rawtypes")
	public abstract ArrayList getAttributeNames();

	public String[] getFilters(SelectQuery q, Object context, AttributeMetadata metadata) { return buildFilterParams(q, request, metadata); }
	public String[] expandColumns(SelectQuery q, Object context, AttributeMetadata metadata) { return buildFilterParams(q, request, metadata); }
	public String[] build(SelectQuery q, Object context, AttributeMetadata metadata) { return buildFilterParams(q, request, metadata); }
	public String[] parse(SelectQuery q, Object context, AttributeMetadata metadata) { return buildFilterParams(q, request, metadata); }
	public String[] buildFilters(SelectQuery q, Object context, AttributeMetadata metadata) { return buildFilterParams(q, request, metadata); }
	public String[] getSelectFilters(SelectQuery q, Object context, AttributeMetadata metadata, boolean encodeValues) { return buildFilterParams(q, request, metadata, encodeValues); }
	public String getSelectFields(SelectQuery q, AttributeMetadata metadata) { return buildFieldList(q, metadata); }
	public String getSelectFields(SelectQuery q, AttributeMetadata metadata, boolean sortFields) { return buildFieldList(q, metadata, sortFields); }
	public String getFieldNames(SelectQuery q, AttributeMetadata metadata, boolean sortFields) { return buildFieldList(q, metadata, sortFields); }
	public String buildIncludeList(SelectQuery q, AttributeMetadata metadata, boolean sortFields) { return buildFieldList(q, metadata, sortFields); }
	public String buildWhere(SelectQuery q, Object context, AttributeMetadata metadata) { return buildFilterString(q, request, metadata); }
	public String buildColumnList(SelectQuery q, AttributeMetadata metadata) { return buildFieldSelection(q, metadata); }
	public ArrayList<String> getFilterList() { return getMultiValueFilters(); }
	@SuppressWarnings("rawtypes")
	public ArrayList getColumns() { return getAttributeNames(); }

	/** True when the whole WHERE clause went into the filters, so a LIMIT holds for the API's rows. */
	public boolean hasRowLimit() { return isSupported(); }
	public boolean supportsLimit() { return isSupported(); }
}
