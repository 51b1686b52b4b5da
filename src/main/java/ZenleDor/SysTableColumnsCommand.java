/*
 * Looks up the column schema for the table named by the TableName setting. A fixed set of table
 * names maps straight to an entity and, for two of them, an object name. Any other name is looked
 * up with ConnectionUtil, and its other:entity and other:objectname properties are used. After
 * resetting the settings it stores the entity and object name and sends a schema-reader request,
 * and the response only finishes the context.
 */
package ZenleDor;

public class SysTableColumnsCommand extends BaseOperation implements OperationInterface, RequestInterface
{
	
	@Override
	public String getOperationName() 
	{
		return null;
	}

	@Override
	public void execute(RequestContext request) throws OperationException 
	{
		init(request);
		// An empty TableName stops the command before any request is sent.
		if (StringUtils.isEmpty(settings.get("TableName"))) {
			throw new OperationException("SysTableColumns", "TableName is required to retrieve columns.");
		}

		// The name is read before resetSettings runs, because the reset would otherwise lose it.
		String tableName = settings.get("TableName");
		String entity = "";
		String objectName = "";

		// Known names are matched ignoring case. For example, "OpportunityRoles" gives entity
		// "opportunities" and object name "roles".
		if (StringUtils.equalsIgnoreCase(tableName, "leads")) {
			entity = "Leads";
		} else if (StringUtils.equalsIgnoreCase(tableName, "companies")) {
			entity = "Companies";
		} else if (StringUtils.equalsIgnoreCase(tableName, "opportunities")) {
			entity = "Opportunities";
		} else if (StringUtils.equalsIgnoreCase(tableName, "opportunityroles")) {
			entity = "opportunities";
			objectName = "roles";
		} else if (StringUtils.equalsIgnoreCase(tableName, "salespersons")) {

			entity = "SalesPersons";
		} else if (StringUtils.equalsIgnoreCase(tableName, "namedaccounts")) {
			entity = "NamedAccounts";
		} else if (StringUtils.equalsIgnoreCase(tableName, "programmembers")) {
			entity = "programs";
			objectName = "members";
		} else {
			// An unknown table that is not found leaves both entity and object name empty.
			TableMatch table = ConnectionUtil.findTable(context, tableName, true);
			if (table != null) {
				entity = table.getProperty("other:entity");
				objectName = table.getProperty("other:objectname");
			}
		}

		resetSettings();
		settings.put("Entity", entity);
		settings.put("ObjectName", objectName);

		// For the activities entity, a stored resource is supplied as the response data.
		if (StringUtils.equalsIgnoreCase(entity, "activities")) {
			settings.put("ResponseData", resources.getResource("_ActivityResponseData"));
		}

		context.send(new MarketoSchemaReader(), settings, this);

	}

	@Override
	public void onResponse(ResponseContext response) throws OperationException 
	{

		// The response contents are not read; the context is simply finished.
		context.finish();
	}
}
