/*
 * Runs one query against a database session and hands its reader to a subclass. execute takes the
 * connection, query and parameters from the request and opens a session. It then lets subclasses
 * prepare, and runs a metadata-driven setup query for each column key in the select list before
 * opening a cursor for the main query. processRows, which subclasses supply, may use the writeRows
 * or writeAffectedRows helpers to emit output. Reader and cursor are closed on every outcome, and
 * any failure is rethrown as MarketoException with category "Core".
 */
package ZenleDor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * An abstract base class for an operation that executes a query.
 */
public abstract class AbstractQueryExecutor implements OperationInterface
{
	protected AdoRequest context;
	protected DatabaseConnection connection;
	protected Query query;
	protected RequestContext parameters;
	protected Pipeline session;
	protected ProtocolLayer metadataReader;
	
	@Override
	public String getDescription() { return null; }
	
	@Override
	public void execute(AdoRequest context) throws MarketoException
	{
		// Order matters: initialize sets query, parameters and session, which prepare,
		// processSelectList and the main query all use.
		initialize(context);
		prepare();
		// Runs before the main cursor opens, so the per-column setup queries finish on the same
		// session first.
		processSelectList();

		Cursor cursor = null;
		ElementContext reader = null;
		try
		{
			CursorRequest connRequest = new CursorRequest(query, 1);
			cursor = session.open(connRequest);
			reader = session.execute(cursor, parameters, 0);
			processRows(reader);
		}
		catch (Exception ex)
		{
			throw new MarketoException("Core", StringUtils.errorMessage(ex), ex);
		}
		finally
		{
			// The reader is closed before its cursor, and close failures are swallowed so they
			// cannot replace an exception thrown from the try block.
			if (reader != null)
				try { reader.close(); } catch (Exception ignored) { }
			if (cursor != null)
				try { cursor.close(); } catch (Exception ignored) { }
		}
	}
	
	protected abstract void processRows(ElementContext reader) throws Exception;
	
	protected void prepare() throws MarketoException
	{
	}
	
	protected void initialize(AdoRequest context) throws MarketoException
	{
		this.context = context;
		
		// Each value is looked up by a fixed key and cast, so an entry of the wrong type fails
		// here with ClassCastException.
		connection = (DatabaseConnection)context.getObject("connection");
		query = (Query)context.getObject("query");
		parameters = (RequestContext)context.getObject("parameters");
		metadataReader = new ProtocolLayer(connection, null);

		try
		{
			session = connection.openSession(false);
		}
		catch (Exception me)
		{
			throw new MarketoException("Core", StringUtils.errorMessage(me), me);
		}
	}
	
	protected void processSelectList() throws MarketoException
	{
		SelectQuery selectQuery = query.getSelect();
		// An ExtendedSelectQuery contributes all its column keys; any other select contributes its
		// single key.
		if (selectQuery instanceof ExtendedSelectQuery)
		{
			Vector keys = ((ExtendedSelectQuery)selectQuery).getColumnKeys();
			for(Iterator it = keys.iterator(); it.hasNext(); )
				populateFromColumn((ColumnKey) it.next());
		}
		else
		{
			ColumnKey key = selectQuery.getColumnKey();
			populateFromColumn(key);
		}
	}
	
	protected void writeRows(ElementContext reader) throws Exception
	{
		if (reader == null)
			return;
		ColumnMeta[] columns = reader.getColumns();
		if (columns == null)
			return;
		// Maps each lower-cased label to its column index, e.g. labels Id and Name give {id=0,
		// name=1}; for labels equal apart from case, the later index wins.
		HashMap columnMap = new HashMap();
		for(int i = 0; i < columns.length; i++)
			columnMap.put(columns[i].getLabel().toLowerCase(), i);
		RequestParams params = context.getParams();
		params.setRowMode(true);
		while (reader.next())
		{
			Vector row = new Vector(columns.length);
			// setSize fills the vector with nulls so that set(i, ...) can write by index.
			row.setSize(columns.length);
			params.setColumns(columnMap);
			for(int i = 0; i < columns.length; i++)
				row.set(i, (String) reader.getValue(i, java.sql.Types.VARCHAR));
			params.setValues(row);
			context.writeRow();
		}
	}
	
	protected void writeAffectedRows(ElementContext reader) throws Exception
	{
		if (reader == null)
			return;
		int affectedRows = reader.getAffectedRows();
		// Writes a single row whose @affectedrows value is the count as text, e.g. 5 becomes "5".
		context.setValue("@affectedrows", affectedRows + "");
		context.writeRow();
	}

	private void populateFromColumn(ColumnKey key) throws MarketoException
	{
		// Keys the session already knows are skipped, so no setup query runs for them.
		if (TableFilter.isKnown(session, key))
			return;

		Cursor cursor = null;
		ElementContext reader = null;
		try
		{
			// Reads column metadata for the key's table in the connection's catalog and schema,
			// passing null as the last argument.
			ColumnMeta[] columns = metadataReader.getColumns(connection.getCatalog(), connection.getSchema(), key.getTableName(), null);
			String columnsXml = buildColumnsXml(key, columns);
			Query query = Query.parse(columnsXml);
			
			CursorRequest connRequest = new CursorRequest(query, 1);
			cursor = session.open(connRequest);
			// The setup query runs without parameters, and its reader is closed without being
			// read.
			reader = session.execute(cursor, null, 0);
		}
		catch (Exception ex)
		{
			throw new MarketoException("Core", StringUtils.errorMessage(ex), ex);
		}
		finally
		{
			if (reader != null)
				try { reader.close(); } catch (Exception ignored) { }
			if (cursor != null)
				try { cursor.close(); } catch (Exception ignored) { }
		}
	}
	
    private static String buildColumnsXml(ColumnKey key, ColumnMeta[] columns) throws Exception
    {
    	// Create an XML builder.
    	XmlBuilder builder = XmlBuilder.create();
    	builder.setOptions(new XmlOptions(null));
    	
    	// Append the column key.
		builder.setKey(key);
		
		// Add the columns.
		ArgumentList columnList = new ArgumentList();
		for(int i = 0; i < columns.length; i++)
		{
			ColumnMeta column = columns[i];
			ArgumentItem entry = new ArgumentItem();
    		entry.name = column.getName();
    		// Size and scale are stored as decimal strings.
    		entry.size = "" + column.getSize();
    		entry.scale = "" + column.getScale(); 
    		entry.type = TypeMapper.mapType(column.getType());
    		entry.typeName = column.getTypeName();
    		entry.nullable = column.getNullable();
    		columnList.add(entry);
		}
		builder.setColumns(columnList);
			
    	return builder.build();
    }	
}
