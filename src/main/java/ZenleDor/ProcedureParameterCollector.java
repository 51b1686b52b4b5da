/*
 * Builds information-schema style rows describing procedure parameters across every schema in the
 * schema spec. For each schema it takes either the single specificName or all table names from the
 * reader, then asks the reader for each name's parameters and turns each parameter into a row
 * through buildParameterRow. Reader failures are reported to errorListener when one is set and
 * count as an empty result, so collection goes on with the next name or schema. The rows are
 * returned together in one ListElementContext.
 */
package ZenleDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

final class ProcedureParameterCollector extends BaseCollector
{
    public ProcedureParameterCollector(ExecutionContext context, FilterSpec[] filters)
    {
        super(context, filters);
    }
    
    @Override
    public ElementContext collect() throws Exception
    {
        List<ResponseContext> list = new ArrayList<ResponseContext>();
        for (CatalogEntry catalog : getSchemaSpec().schemas)
        {
            ArrayList<String> tableNames = new ArrayList<String>();
            // When specificName is set, only that name is queried in each schema and the table
            // listing is skipped.
            if (specificName != null)
            {
                tableNames.add(specificName);
            }
            else
            {
                TableEntry[] tablesArr = new TableEntry[0];
                try
                {
                    // The array stays empty if this throws, so the schema adds no names.
                    tablesArr = catalog.reader.getTables(null, null);
                }
                catch (Exception e)
                {
                    if (errorListener != null)
                    {
                        errorListener.onError(0, source, StringUtils.getStackTraceString(e));
                    }
                }
                for (TableEntry tableEntry : tablesArr)
                {
                    tableNames.add(tableEntry.getName());
                }
            }

            for (String tableName : tableNames)
            {
                ParameterInfo[] params = new ParameterInfo[0];
                try
                {
                    // A failure here skips only this name's parameters.
                    params = catalog.reader.getParameters(null, null, tableName);
                }
                catch (Exception e)
                {
                    if (errorListener != null)
                    {
                        errorListener.onError(0, source, StringUtils.getStackTraceString(e));
                    }
                }
                for (ParameterInfo param : params)
                {
                    ResponseContext row = buildParameterRow(catalog, param);
                    list.add(row);
                }
            }
        }
        return new ListElementContext(resultName, list, spec);
    }

    private ResponseContext buildParameterRow(CatalogEntry catalog, ParameterInfo param) throws OperationException
    {
        ResponseContext row = ResponseContextFactory.create();
        // The catalog column is always the literal "def".
        row.put("SPECIFIC_CATALOG", "def");
        row.put("SPECIFIC_SCHEMA", catalog.schemaName);
        row.put("SPECIFIC_NAME", param.getProcName());
        // The position is written as text, so for example 3 becomes "3".
        row.put("ORDINAL_POSITION", param.getPosition() + "");
        // Kinds 1, 4 and 2 map to IN, OUT and INOUT. Any other kind leaves PARAMETER_MODE unset.
        if (1 == param.getKind())
        {
            row.put("PARAMETER_MODE", "IN");
        }
        else if (4 == param.getKind())
        {
            row.put("PARAMETER_MODE", "OUT");
        }
        else if (2 == param.getKind())
        {
            row.put("PARAMETER_MODE", "INOUT");
        }
        row.put("PARAMETER_NAME", param.getName());
        row.put("DATA_TYPE", param.getTypeName());
        // VARCHAR parameters get character columns, with octet length set to three times the
        // length, so 100 gives 300. Every other type gets numeric precision and scale instead.
        if (param.getDataType() == Types.VARCHAR)
        {
            row.put("CHARACTER_MAXIMUM_LENGTH", param.getLength() + "");
            row.put("CHARACTER_OCTET_LENGTH", param.getLength() * 3 + "");
            row.put("CHARACTER_SET_NAME", "utf8");
            row.put("COLLATION_NAME", "utf8");
        }
        else
        {
            row.put("NUMERIC_PRECISION", param.getPrecision() + "");
            row.put("NUMERIC_SCALE", param.getScale() + "");
        }
        row.put("DTD_IDENTIFIER", TypeMapper.toDtdIdentifier(param.getDataType(), param.getLength(), true));
        row.put("ROUTINE_TYPE", "PROCEDURE");
        
        return row;
    }
}
