/*
 * Query step whose select results are marked read-only; it adds no setup, uses the base default
 * element as its default query and passes contexts through unchanged.
 */
package ZenleDor;

class SelectQueryStep extends BaseQuery {
    @Override
    protected void initialize() throws Exception {
    }

    @Override
    protected QueryResult executeSelect(Pipeline elements, QueryContext context) throws Exception {
        // A null result from the base select is returned as is.
        QueryResult result = super.executeSelect(elements, context);
        if (result != null) {
            result.markReadOnly(true);
        }
        return result;
    }

    @Override
    protected ElementContext newDefaultQuery() throws Exception {
        return this.defaultElement();
    }

    @Override
    protected ElementContext identityTransform(ElementContext context) throws Exception {
        return context;
    }
}
