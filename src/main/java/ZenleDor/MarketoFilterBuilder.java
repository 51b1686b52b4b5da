/*
 * Turns a parsed SELECT query into request parts for the Marketo REST API: a column list, and
 * filters taken from the WHERE tree. buildFilterParams walks the tree through addFilterCondition
 * into a Hashtable of "name[op]" keys, which BulkExtractor.toPairStrings turns into pairs.
 * buildFilterString walks it through addFilterStringCondition into "name<OP>" keys joined with
 * ';'. The supportEnhancedSql and useBulkApi settings are read during each walk, so they must be
 * set before building. Each filter build resets supported to true, and while supportEnhancedSql is
 * true it clears the flag instead of throwing for conditions the filters cannot express, so
 * callers read isSupported afterwards.
 */
package ZenleDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class MarketoFilterBuilder extends QueryBuilderBase
{
    /**
     * When true, conditions the API cannot filter on clear supported, often skipping that
     * condition, instead of throwing a MarketoException.
     */
    private boolean supportEnhancedSql = true;
    /**
     * Changes which operators are accepted: activityDate and leads createdAt/updatedAt allow more
     * operators, and ProgramMembers.ProgramId is limited to = and IN.
     */
    private boolean useBulkApi = false;
    /**
     * Reset to true at the start of buildFilterParams and buildFilterString, and set false by the
     * tree walk when a condition can't be expressed as an API filter.
     */
    private boolean supported = true;
    /**
     * Keys, such as "email[=]", whose value list had more than three entries; nothing here clears
     * it, so entries, including duplicates, pile up across builds on one instance.
     */
    private ArrayList<String> multiValueFilters = new ArrayList<String>();

    /**
     * Display name recorded each time addFilterCondition stores a new key; also never cleared
     * here.
     */
    private ArrayList attributeNames = new ArrayList();

    /**
     * Only meaningful after a buildFilterParams or buildFilterString call, since both reset and
     * then update the flag.
     */
    public boolean isSupported()
    {
        return supported;
    }

    public void setSupportEnhancedSql(boolean supportEnhancedSql)
    {
        this.supportEnhancedSql = supportEnhancedSql;
    }

    public void setUseBulkApi(boolean useBulkApi)
    {
        this.useBulkApi = useBulkApi;
    }

    /**
     * Returns the live list, so changes by the caller are seen by later builds.
     */
    public ArrayList<String> getMultiValueFilters()
    {
        return multiValueFilters;
    }

    /**
     * Values are encoded, and the Filterable check is applied, only when the query is an
     * ExtendedSelectQuery.
     */
    public String[] buildFilterParams(SelectQuery selectQuery, RequestContext requestContext, AttributeMetadata metadata) throws MarketoException
    {
        return buildFilterParams(selectQuery, requestContext, metadata, (selectQuery instanceof ExtendedSelectQuery));
    }

    public String[] buildFilterParams(SelectQuery selectQuery, RequestContext requestContext, AttributeMetadata metadata, boolean encodeValues) throws MarketoException
    {
        // Reset first, because an earlier build on this instance may have left the flag false.
        supported = true;
        Hashtable filterHashtable = new Hashtable();
        // Before walking the tree, four tables (previewemail, segments, snippetcontent,
        // landingpagecontentsection, matched by table 0 case-insensitively) must have a value for
        // a specific column in the WHERE clause, or a MarketoException is thrown.
        if (StringUtils.equalsIgnoreCase(metadata.getTableName(0), "previewemail") &&
                StringUtils.isNullOrEmpty(ConnectionUtil.getCriteriaValue(selectQuery.getWhere(), "Id"))) {
            throw new MarketoException("MarketoAttributeBuilder", "At least ID must be specified to preview email content");
        }
        if (StringUtils.equalsIgnoreCase(metadata.getTableName(0), "segments") &&
                StringUtils.isNullOrEmpty(ConnectionUtil.getCriteriaValue(selectQuery.getWhere(), "segmentationId")))
        {
            throw new MarketoException("500", "SegmentationId is required for Segments table");
        }
        if (StringUtils.equalsIgnoreCase(metadata.getTableName(0), "snippetcontent") &&
                StringUtils.isNullOrEmpty(ConnectionUtil.getCriteriaValue(selectQuery.getWhere(), "snippetId")))
        {
            throw new MarketoException("500", "SnippetId is required for SnippetContent table");
        }
        if (StringUtils.equalsIgnoreCase(metadata.getTableName(0), "landingpagecontentsection") &&
                StringUtils.isNullOrEmpty(ConnectionUtil.getCriteriaValue(selectQuery.getWhere(), "landingpageid")))
        {
            throw new MarketoException("500", "LandingPageId is required for LandingPageContentSection table");
        }
        // The walk fills filterHashtable in place; Hashtable enumeration order is not insertion
        // order, so the returned pairs need not follow the query's order.
        addFilterCondition(selectQuery.getWhere(), filterHashtable, requestContext, metadata, encodeValues);

        return BulkExtractor.toPairStrings(filterHashtable);
    }

    public String buildFieldList(SelectQuery selectQuery, AttributeMetadata metadata) throws MarketoException
    {
        return buildFieldList(selectQuery, metadata, false);
    }

    /**
     * Keeps a selected column only if the metadata has it, its "other:selectable" property is true
     * (default true) and "other:filteronly" is not true (default false). A null column list yields
     * "", and a list where nothing survives yields "*". For example, columns Id, Email and Foo,
     * with Foo unknown, give "Id,Email".
     */
    public String buildFieldList(SelectQuery selectQuery, AttributeMetadata metadata, boolean sortFields) throws MarketoException
    {
        String fieldList = "";

        if (selectQuery.getColumns() != null) {
            StringBuilder sb = new StringBuilder();
            ArgumentList argList = selectQuery.getColumns();
            StringBuilder sbSorted = new StringBuilder();
            for (int i = 0; i < argList.size(); i++) {
                if ((metadata.hasColumn(((InputField)argList.get(i)).getName())) &&
                        (StringUtils.toBoolean(metadata.getColumnProperty(((InputField)argList.get(i)).getName(), "other:selectable"), true)) && (!StringUtils.toBoolean(metadata.getColumnProperty(((InputField)argList.get(i)).getName(), "other:filteronly"), false)))
                {
                    if (sortFields) {
                        // In sorted mode each name gets a trailing comma, and the whole
                        // comma-separated string is handed to MarketoRestClient.joinSorted.
                        sbSorted.append(((InputField)argList.get(i)).getName()).append(",");
                    }
                    else {
                        if (sb.length() > 0)
                            sb.append(",");
                        sb.append(((InputField)argList.get(i)).getName());
                    }
                }
            }
            if (sortFields) {
                sb.setLength(0);
                sb.append(MarketoRestClient.joinSorted(sbSorted.toString(), ","));
            }

            // An empty result falls back to "*" so the request never carries an empty field list.
            if (sb.length() == 0) {
                sb.append("*");
            }

            fieldList = sb.toString();
        }
        return fieldList;
    }

    public String buildFilterString(SelectQuery selectQuery, RequestContext requestContext, AttributeMetadata metadata)
            throws MarketoException
    {
        supported = true;
        Hashtable filterHashtable = new Hashtable();
        addFilterStringCondition(selectQuery.getWhere(), filterHashtable, requestContext, metadata);
        StringBuilder filterString = new StringBuilder();
        Enumeration keys = filterHashtable.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (filterString.length() > 0)
                filterString.append(";");
            filterString.append(key).append(filterHashtable.get(key));
        }

        return filterString.toString();
    }

    /**
     * Unlike buildFieldList, every selected column name is kept without any metadata check, and
     * names are joined with ';'.
     */
    public String buildFieldSelection(SelectQuery selectQuery, AttributeMetadata metadata) throws MarketoException
    {
        String selection = "";
        if (selectQuery.getColumns() != null) {
            StringBuilder filterString = new StringBuilder();
            ArgumentList argList = selectQuery.getColumns();
            for (int i = 0; i < argList.size(); i++) {
                if (i > 0)
                    filterString.append(";");
                filterString.append(((InputField)argList.get(i)).getName());
            }

            selection = filterString.toString();
        }
        return selection;
    }

    /**
     * Recursive walk of the WHERE tree. A logical node is first checked for operator rules, then
     * both children are walked; a comparison node becomes one entry keyed "displayName[op]". A
     * null node adds nothing.
     */
    private void addFilterCondition(ArgumentNode node, Hashtable<String, String> filterHashtable, RequestContext requestContext, AttributeMetadata attributeMetadata, boolean encodeValues)
            throws MarketoException
    {
        if (node == null)
        {
        }
        else if ((node instanceof LogicalExpression))
        {
            LogicalExpression logicalExpression = (LogicalExpression)node;

            // The two comparisons that sit next to the operator are compared: the rightmost leaf
            // of the left subtree and the leftmost leaf of the right subtree. For "(a=1 AND b=2)
            // OR c=3" that is b and c.
            ArgumentNode left = logicalExpression.getLeft();
            while ((left instanceof LogicalExpression)) {
                left = ((LogicalExpression)left).getRight();
            }
            String leftColumn = "";
            // A leaf whose operands are both non-columns leaves its name as "", which then only
            // matches another "".
            if ((((ComparisonExpression)left).getLeftOperand() instanceof InputField))
                leftColumn = ((ComparisonExpression)left).getLeftColumnName();
            else if ((((ComparisonExpression)left).getRightOperand() instanceof InputField)) {
                leftColumn = ((ComparisonExpression)left).getRightColumnName();
            }

            ArgumentNode right = logicalExpression.getRight();
            while ((right instanceof LogicalExpression)) {
                right = ((LogicalExpression)right).getLeft();
            }
            String rightColumn = "";
            if ((((ComparisonExpression)right).getLeftOperand() instanceof InputField))
                rightColumn = ((ComparisonExpression)right).getLeftColumnName();
            else if ((((ComparisonExpression)right).getRightOperand() instanceof InputField))
            {
                rightColumn = ((ComparisonExpression)right).getRightColumnName();
            }
            // AND always passes. An OR on the same column, ignoring case, passes, and its values
            // later merge under one key.
            switch (logicalExpression.getLogicalOperator()) {
                case And:
                    break;
                case Or:
                    if (!leftColumn.toLowerCase().equals(rightColumn.toLowerCase())) {
                        // OR across columns with enhanced SQL: a plain comparison on the right
                        // marks the query unsupported. If both adjacent columns are
                        // createdAt/updatedAt, the node returns without adding either side.
                        // Otherwise both sides are added as separate filters.
                        if (this.supportEnhancedSql) {
                            if ((logicalExpression.getRight() instanceof ComparisonExpression))
                            {
                                supported = false;
                                return;
                            }
                            if ((leftColumn.toLowerCase().equals("createdat")) || (leftColumn.toLowerCase().equals("updatedat")))
                            {
                                if ((rightColumn.toLowerCase().equals("createdat")) || (rightColumn.toLowerCase().equals("updatedat")))
                                {
                                    // Returning here adds neither side's filters and leaves
                                    // supported unchanged.
                                    return;
                                }
                            }
                        } else {
                            throw new MarketoException("MarketoAttributeBuilder", "Invalid use of OR operator.  An OR cannot be performed on different columns: " + leftColumn + " OR " + rightColumn);
                        }
                    }
                    break;
                default:
                    // Any operator other than AND or OR is rejected without enhanced SQL; with it,
                    // a plain comparison on the right marks the query unsupported, and a nested
                    // right side is still walked.
                    if (!this.supportEnhancedSql) {
                        throw new MarketoException("MarketoAttributeBuilder", "Invalid logical operator.  Only the AND and OR operators are supported.");
                    }
                    if ((logicalExpression.getRight() instanceof ComparisonExpression))
                    {
                        supported = false;
                        return;
                    }
                    break;
            }

            // Left is walked before right, which matters for the leads date-filter rule below,
            // since it looks at what is already stored.
            addFilterCondition(logicalExpression.getLeft(), filterHashtable, requestContext, attributeMetadata, encodeValues);
            addFilterCondition(logicalExpression.getRight(), filterHashtable, requestContext, attributeMetadata, encodeValues);
        }
        else if ((node instanceof ComparisonExpression)) {
            // SubSelectExpression is a kind of ComparisonExpression here, so with enhanced SQL it
            // is processed like any other comparison.
            if (((node instanceof SubSelectExpression)) && (!this.supportEnhancedSql))
            {
                throw new MarketoException("MarketoAttributeBuilder", "SubSelects are only supported when SupportEnhancedSQL='True'.");
            }
            ComparisonExpression comparisonExpression = (ComparisonExpression)node;

            ArgumentNode rightOperand = null;
            InputField column = null;

            // The column may be on either side, as in "5 < Id"; a comparison with no column
            // operand adds nothing.
            if ((comparisonExpression.getLeftOperand() instanceof InputField)) {
                column = (InputField)comparisonExpression.getLeftOperand();
                rightOperand = comparisonExpression.getRightOperand();
            }
            else if ((comparisonExpression.getRightOperand() instanceof InputField)) {
                column = (InputField)comparisonExpression.getRightOperand();
                rightOperand = comparisonExpression.getLeftOperand();
            }else
                return;

            // A FunctionCall is an InputField, so a function applied to a column is caught here
            // before its name is used.
            if ((column instanceof FunctionCall))
            {
                if (supportEnhancedSql) {
                    supported = false;
                    return;
                }
                throw new MarketoException("MarketoAttributeBuilder", "The Marketo API does not support functions.");
            }

            //Process the input field
            String filterColumn = column.getName();
            String filterValue = "";
            boolean isMultiANY = false;
            int columnType = Types.VARCHAR;
            String fieldDisplayName;
            // An unknown column always throws, even with enhanced SQL, unlike
            // addFilterStringCondition, which keeps the query name.
            int columnIndex = attributeMetadata.getColumnIndex(filterColumn);
            if (columnIndex < 0)
                throw new MarketoException("MarketoAttributeBuilder", "The column " + filterColumn + " does not exist.");
            String filterName = attributeMetadata.getColumnName(columnIndex);

            // The "other:Filterable" check only runs when encodeValues is true, which the
            // 3-argument overload sets for ExtendedSelectQuery.
            if ((!StringUtils.toBoolean(attributeMetadata.getColumnAttribute(columnIndex, "other:Filterable"), false)) && (encodeValues))
            {
                if (supportEnhancedSql) {
                    supported = false;
                    return;
                }
                throw new MarketoException("MarketoAttributeBuilder", "The Marketo API does not support filtering results on " + filterColumn + ".");
            }
            String xPath = StringUtils.ifNull(attributeMetadata.getColumnAttribute(columnIndex, "other:xPath"), "");
            // Takes the segment after the last '/' when a '/' occurs after position 0: "a/b/c"
            // gives "c", while "/c" keeps "/c" and "c" stays "c".
            String xs = xPath.substring(xPath.indexOf('/') > 0 ? xPath.lastIndexOf('/') + 1 : 0);

            // Display name precedence: the "other:filtername" attribute, then the xPath tail, then
            // the metadata column name; it is also the base of the key.
            String filterByAttribute = StringUtils.ifNull(attributeMetadata.getColumnAttribute(columnIndex, "other:filtername"), "");
            if (filterByAttribute.length() > 0)
                fieldDisplayName = filterByAttribute;
            else if (xs.length() > 0) {
                fieldDisplayName = xs;
            }
            else {
                fieldDisplayName = filterName;
            }

            columnType = attributeMetadata.getColumnType(columnIndex);
            boolean required = StringUtils.toBoolean(attributeMetadata.getColumnAttribute(columnIndex, "Required"), false);

            String filterOperator = comparisonExpression.getComparisonOperator();
            // activityDate outside the bulk API only allows > and >=. With enhanced SQL, another
            // operator marks the query unsupported, but the filter is still added because there is
            // no return.
            if (fieldDisplayName.toLowerCase().equals("activitydate")) {
                if ((!useBulkApi) && (!filterOperator.equals(">")) && (!filterOperator.equals(">=")))
                {
                    if (!supportEnhancedSql) {
                        throw new MarketoException("MarketoAttributeBuilder", "Invalid condition (" + filterOperator + ") for: " + fieldDisplayName + ".");
                    }
                    supported = false;
                }
            }
            else {
                // Bulk exports of ProgramMembers accept ProgramId only with "=" or "IN"; any other
                // operator throws even with enhanced SQL.
                if ((useBulkApi) && (StringUtils.equalsIgnoreCase(attributeMetadata.getTableName(0), "ProgramMembers")) && (StringUtils.equalsIgnoreCase(fieldDisplayName, "ProgramId")) && (!StringUtils.contains(new String[] { "=", "IN" }, filterOperator)))
                {
                    throw new MarketoException("MarketoAttributeBuilder", "Invalid condition (" + filterOperator + ") for: " + fieldDisplayName + ". " + "ProgramId only supports = and IN operator when UseBulkAPI=True");
                }

                // Leads createdAt/updatedAt accept any operator. With enhanced SQL the query is
                // marked unsupported but the filter is still added; without it, the condition is
                // accepted only when useBulkApi is true.
                if ((attributeMetadata.getTableName(0).toLowerCase().equals("leads"))
                        && ((fieldDisplayName.toLowerCase().equals("createdat")) || (fieldDisplayName.toLowerCase().equals("updatedat"))))
                {
                    if (supportEnhancedSql) {
                        supported = false;
                    }
                    else if (!useBulkApi) {
                        throw new MarketoException("MarketoAttributeBuilder", "Invalid condition (" + filterOperator + ") for: " + fieldDisplayName + ".");
                    }
                }
                else if ((!filterOperator.equals("=")) && (!filterOperator.toUpperCase().equals("IN")))
                {
                    if (supportEnhancedSql) {
                        supported = false;
                        return;
                    }
                    throw new MarketoException("MarketoAttributeBuilder", "Invalid condition (" + filterOperator + ") for: " + fieldDisplayName + ".");
                }
            }

            String fieldValue = "";
            String svalue;
            String tempValue;
            // An IN list becomes one comma-joined string, for example IN ('a','b') gives "a,b";
            // NULL entries become empty strings, so (NULL,'x') gives ",x".
            if ((rightOperand instanceof ValueList)) {
                ValueList valueList = (ValueList)rightOperand;
                StringBuilder newVal = new StringBuilder();

                // Exactly four or more values flag the key for multiValueFilters; three do not.
                if (valueList.getValues().length > 3) {
                    isMultiANY = true;
                }

                for (int i = 0; i < valueList.getValues().length; i++) {
                    SqlValue value;
                    try {
                        value = valueList.getValues()[i].evaluate();
                    } catch (Exception ex) {
                        throw new MarketoException("", ExceptionUtils.getMessage(ex));
                    }
                    // NULL becomes an empty string rather than the text of a null value.
                    if (value.getType() == ValueType.NULL)
                        svalue = "";
                    else {
                        svalue = value.asString("").trim();
                    }
                    // TIMESTAMP values are reformatted rather than encoded. List values are trimmed;
                    // single values are not.
                    if (columnType == Types.TIMESTAMP)
                        svalue = formatDateTime(svalue);
                    else if (encodeValues)
                        svalue = StringUtils.encode(svalue, true);

                    if (newVal.length() > 0)
                        newVal.append(",");
                    newVal.append(svalue);
                }
                tempValue = newVal.toString();
            }
            else {
                try {
                    // A single NULL operand gives an empty value, so "col = NULL" is sent as an
                    // empty filter value.
                    if (rightOperand.evaluate().getType() == ValueType.NULL)
                        svalue = "";
                    else
                        svalue = rightOperand.evaluate().asString("");
                }
                catch (Exception ex) {
                    throw new MarketoException("", ExceptionUtils.getMessage(ex));
                }
                if (columnType == Types.TIMESTAMP)
                    svalue = formatDateTime(svalue);
                else if (encodeValues) {
                    svalue = StringUtils.encode(svalue, true);
                }
                tempValue = svalue;
            }

            // IN is sent as "=", so "x IN (1,2)" and "x = 3" share the key "x[=]" and merge to
            // "1,2,3".
            if (filterOperator.toUpperCase().equals("IN"))
                filterOperator = "=";
            String key = fieldDisplayName;

            // A display name of "cookies" in any case is keyed as "cookie".
            if (key.toLowerCase().equals("cookies"))
                key = "cookie";
            key = key + "[" + filterOperator + "]";

            if (isMultiANY) {
                multiValueFilters.add(key);
            }
            // The leads date rule only applies once at least one filter is already stored.
            if (filterHashtable.size() <= 0) {
                //FirstEntry
            }
            else if (attributeMetadata.getTableName(0).toLowerCase().equals("leads"))
            {
                // A date filter is dropped when other lead filters exist; other filters replace earlier date filters
                boolean addCreatedAt = (key.toLowerCase().startsWith("createdat")) || (key.toLowerCase().startsWith("updatedat"));
                // For example, with "email[=]" stored, adding "createdAt[>]" returns without
                // storing it; with "createdAt[>]" stored, adding "email[=]" removes the date key
                // and then stores email.
                Enumeration leadsFilters = filterHashtable.keys();
                while (leadsFilters.hasMoreElements()) {
                    String leadFilterKey = (String)leadsFilters.nextElement();
                    if ((leadFilterKey.toLowerCase().startsWith("createdat")) || (leadFilterKey.toLowerCase().startsWith("updatedat"))) {
                        if (addCreatedAt) {
                            //Not change
                        } else {
                            filterHashtable.remove(leadFilterKey);
                        }
                    }
                    else if (addCreatedAt) {
                        return;
                    }

                }

            }

            // A new key stores its value and records the display name. A repeated key, such as
            // from "a=1 OR a=2", appends with a comma, giving "1,2".
            if (!filterHashtable.containsKey(key)) {
                filterHashtable.put(key, tempValue);
                attributeNames.add(fieldDisplayName);
            } else {
                String existingValue = filterHashtable.get(key);
                filterHashtable.remove(key);
                filterHashtable.put(key, existingValue + "," + tempValue);
            }
        }
    }

    /**
     * Builds "displayName<OP>" keys for buildFilterString. Unlike addFilterCondition, values are
     * never encoded, and IN lists and repeated keys join with "|".
     */
    private void addFilterStringCondition(ArgumentNode node, Hashtable result, RequestContext context, AttributeMetadata metadata)
            throws MarketoException
    {
        // An empty WHERE clause adds nothing.
        if (node == null)
            return;
        if ((node instanceof LogicalExpression)) {
            LogicalExpression logical = (LogicalExpression)node;

            // Same adjacent-leaf lookup as addFilterCondition.
            ArgumentNode Left = logical.getLeft();
            while ((Left instanceof LogicalExpression)) {
                Left = ((LogicalExpression)Left).getRight();
            }
            String leftColumn = "";
            if ((((ComparisonExpression)Left).getLeftOperand() instanceof InputField))
                leftColumn = ((ComparisonExpression)Left).getLeftColumnName();
            else if ((((ComparisonExpression)Left).getRightOperand() instanceof InputField)) {
                leftColumn = ((ComparisonExpression)Left).getRightColumnName();
            }

            ArgumentNode Right = logical.getRight();
            while ((Right instanceof LogicalExpression)) {
                Right = ((LogicalExpression)Right).getLeft();
            }
            String rightColumn = "";
            if ((((ComparisonExpression)Right).getLeftOperand() instanceof InputField))
                rightColumn = ((ComparisonExpression)Right).getLeftColumnName();
            else if ((((ComparisonExpression)Right).getRightOperand() instanceof InputField))
            {
                rightColumn = ((ComparisonExpression)Right).getRightColumnName();
            }

            // Unlike addFilterCondition, there is no createdAt/updatedAt exception for OR, and AND
            // gets its own check below.
            switch (logical.getLogicalOperator())
            {
                case Or:
                    if (leftColumn.toLowerCase().equals(rightColumn.toLowerCase())) break;
                    if (supportEnhancedSql) {
                        if ((logical.getRight() instanceof ComparisonExpression))
                        {
                            supported = false;
                            return;
                        }
                        break;
                    }
                    throw new MarketoException("MarketoAttributeBuilder", "Invalid use of OR operator.  An OR cannot be performed on different columns: " + leftColumn + " OR " + rightColumn);
                case And:
                    // AND on the same adjacent column throws, with or without enhanced SQL, when
                    // the operators match or either is "=": "a>1 AND a<5" passes, while "a>1 AND
                    // a>2" and "a=1 AND a>0" throw. An empty right column name skips the check.
                    if ((rightColumn.length() <= 0) || (!leftColumn.toLowerCase().equals(rightColumn.toLowerCase()))) break;
                    String leftOp = ((ComparisonExpression)Left).getComparisonOperator();
                    String rightOp = ((ComparisonExpression)Right).getComparisonOperator();
                    if ((leftOp.equals(rightOp)) || (leftOp.equals("=")) || (rightOp.equals("=")))
                    {
                        throw new MarketoException("MarketoAttributeBuilder", "Invalid use of AND operator.  An AND cannot be performed on the same column using the specified operators: " + leftColumn + " AND " + rightColumn);
                    }
                    break;
                default:
                    if (supportEnhancedSql) {
                        if ((logical.getRight() instanceof ComparisonExpression))
                        {
                            supported = false;
                            return;
                        }
                        break;
                    }
                    throw new MarketoException("MarketoAttributeBuilder", "Invalid logical operator.  Only the AND and OR operators are supported.");
            }

            addFilterStringCondition(logical.getLeft(), result, context, metadata);
            addFilterStringCondition(logical.getRight(), result, context, metadata);
        } else {
            // Any non-logical node is treated as a comparison.
            ComparisonExpression comparisonExpression = (ComparisonExpression)node;

            ArgumentNode rightOperand = null;
            InputField column = null;
            if ((comparisonExpression.getLeftOperand() instanceof InputField)) {
                column = (InputField)comparisonExpression.getLeftOperand();
                rightOperand = comparisonExpression.getRightOperand();
            }
            else if ((comparisonExpression.getRightOperand() instanceof InputField)) {
                column = (InputField)comparisonExpression.getRightOperand();
                rightOperand = comparisonExpression.getLeftOperand();
            }
            else {
                return;
            }
            if ((column instanceof FunctionCall))
            {
                if (supportEnhancedSql) {
                    supported = false;
                    return;
                }
                throw new MarketoException("MarketoAttributeBuilder", "The Marketo API does not support functions.");
            }
            String columnName = column.getName();
            String fieldDisplayName = columnName;
            int columnType = Types.VARCHAR;
            boolean required = false;
            // A column missing from metadata keeps its query name and the default type VARCHAR.
            if (metadata.hasColumn(columnName)) {
                int columnIndex = metadata.getColumnIndex(columnName);
                String filterName = metadata.getColumnName(columnIndex);

                // Here a non-filterable column matters only with enhanced SQL; without it, the
                // column is still added. The attribute is read as "other:filterable".
                if ((!StringUtils.toBoolean(metadata.getColumnAttribute(columnIndex, "other:filterable"), false)) && (this.supportEnhancedSql))
                {
                    supported = false;
                    return;
                }
                String xPath = StringUtils.ifNull(metadata.getColumnAttribute(columnIndex, "other:xPath"), "");
                // The slash is kept here: "a/b/c" gives "/c", while a path without an inner '/' is
                // kept whole.
                String xs = xPath.substring(xPath.indexOf('/') > 0 ? xPath.lastIndexOf('/') : 0);

                // No "other:filtername" lookup here: only the xPath tail or the metadata name is
                // used.
                if (xs.length() > 0)
                    fieldDisplayName = xs;
                else
                    fieldDisplayName = filterName;
                columnType = metadata.getColumnType(columnIndex);
                required = StringUtils.toBoolean(metadata.getColumnAttribute(columnIndex, "Required"), false);
            }

            // Operators are matched exactly, so "=", IN, and even a lowercase "like" all map to
            // <EQ>.
            String operator = comparisonExpression.getComparisonOperator();
            String code = "<EQ>";
            if (operator.equals("!=")) {
                code = "<NE>";
            }
            else if (operator.equals("<")) {
                code = "<LT>";
            }
            else if (operator.equals("<=")) {
                code = "<LE>";
            }
            else if (operator.equals(">")) {
                code = "<GT>";
            }
            else if (operator.equals(">=")) {
                code = "<GE>";
            }
            else if (operator.equals("LIKE")) {
                code = "<LIKE>";
            }
            else {
                code = "<EQ>";
            }
            String svalue = "";

            if ((rightOperand instanceof ValueList)) {
                ValueList valueList = (ValueList)rightOperand;
                StringBuilder temp = new StringBuilder();

                for (int i = 0; i < valueList.getValues().length; i++)
                {
                    SqlValue value;
                    try
                    {
                        value = valueList.getValues()[i].evaluate();
                    }
                    catch (Exception ex) {
                        throw new MarketoException("", ExceptionUtils.getMessage(ex));
                    }
                    if (value.getType() == ValueType.NULL)
                        svalue = "";
                    else
                        svalue = value.asString("").trim();
                    // Dates are reformatted for TIMESTAMP columns and also for any display name
                    // ending in "UpdatedAt" or "CreatedAt" (case-sensitive). Values are never
                    // encoded here.
                    if ((columnType == Types.TIMESTAMP) || (fieldDisplayName.endsWith("UpdatedAt")) || (fieldDisplayName.endsWith("CreatedAt")))
                    {
                        svalue = formatDateTime(svalue);
                    }
                    if (temp.length() > 0)
                        temp.append("|");
                    temp.append(svalue);
                }
                svalue = temp.toString();
            } else {
                try {
                    if (rightOperand.evaluate().getType() == ValueType.NULL)
                        svalue = "";
                    else
                        svalue = rightOperand.evaluate().asString("");
                }
                catch (Exception ex) {
                    throw new MarketoException("", ExceptionUtils.getMessage(ex));
                }
                if ((columnType == Types.TIMESTAMP) || (fieldDisplayName.endsWith("UpdatedAt")) || (fieldDisplayName.endsWith("CreatedAt")))
                {
                    svalue = formatDateTime(svalue);
                }
            }
            // A repeated key merges with '|': "a=1 OR a=2" gives "a<EQ>" mapped to "1|2", which
            // buildFilterString emits as "a<EQ>1|2".
            String key = fieldDisplayName + code;
            if (result.containsKey(key)) {
                String value = (String)result.get(key);
                result.remove(key);
                result.put(key, value + "|" + svalue);
            }
            else {
                result.put(key, svalue);
            }
        }
    }

    /**
     * Any text DateParser.parse rejects becomes a MarketoException that quotes the input; accepted
     * input is reformatted with the pattern "yyyy-MM-dd'T'HH:mm:sszzz".
     */
    public static String formatDateTime(String datetime) throws MarketoException
    {
        DateParser d = null;
        try {
            d = DateParser.parse(datetime, false, true);
        } catch (MarketoException ex) {
            throw new MarketoException("MarketoAttributeBuilder", "Invalid Datetime format specified (" + datetime + ")");
        }

        return d.format("yyyy-MM-dd'T'HH:mm:sszzz");
    }

    /**
     * Returns the live list of display names added by addFilterCondition across all builds on this
     * instance.
     */
    public ArrayList getAttributeNames() {
        return attributeNames;
    }
}
