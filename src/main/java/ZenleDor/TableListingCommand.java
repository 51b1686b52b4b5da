package ZenleDor;

public class TableListingCommand extends BaseExtractor implements AdoStatement {


	@Override
	public String getDescription() {
		
		return null;
	}

	/*
	 Lists the tables. The activity response data of the "activities" entity is
	 cached; activity types with ids below 100000 are not listed.
	*/
	@Override
	public void execute(AdoRequest incomingMessage) throws MarketoException {
		/* Perform connectivity checks first. If there is an issue get out of this method */
		if(!ConnectionUtil.isReady(incomingMessage)) {		
			// A failed connection check ends the listing with no rows.
			return;
		}
		
		initialize(incomingMessage);
		
		prepare();

		this.settings.set("Entities", "Activities");
		this.settings.set("ResponseDataEntity", "Activities");
		// Activity response data cached by an earlier call is passed in, and it is refreshed below
		// when the query returns new data.
		this.settings.set("ResponseData", this.context.get("_ActivityResponseData"));
		
		
	  for (RequestParams param : this.provider.query(new SchemaTablesOperation(),this.settings)) {
			
		String entityName = StringUtil.ifEmpty(param.get("entity"), "");		
		
		// A row carrying activity response data only updates the cache and is never listed.
		if(StringUtil.equalsIgnoreCase(entityName, "activities") && !StringUtil.isEmpty(param.get("activityresponsedata"))) {			
			this.context.set("_ActivityResponseData", param.get("activityresponsedata"));
		} else {
			this.provider.setColumn("BaseCatalogName", this.catalogName);
			this.provider.setColumn("BaseSchemaName", this.schemaName);
			this.provider.setColumn("TableType", "VIEW");
			this.provider.setColumn("Description", param.get("description"));
			this.provider.setColumn("tablename", param.get("tablename"));
			this.provider.setColumn("other:entity",entityName);
			this.provider.setColumn("other:objectname", param.get("objectname"));
			
			// The default resource is entity/objectname.json, so entity x with object y gives
			// x/y.json.
			if(StringUtil.isEmpty(param.get("Resource")))
				this.provider.setColumn("other:resource", entityName + "/" + param.get("objectname") + ".json");
			else				
			   this.provider.setColumn("other:resource", param.get("Resource"));
			
			this.provider.setColumn("SupportGetDeleted", "false");

			// A missing or non-numeric activity type id counts as 0, so that row is listed.
			if(StringUtil.equalsIgnoreCase(entityName, "activities")) {
				this.provider.setColumn("other:activitytypeid", param.get("activitytypeid"));
				// Activity types with ids below 100000 are not exposed.
				if(StringUtil.toInt(param.get("activitytypeid"), 0) < 100000)
					provider.addRow();
			} else {
			  provider.addRow();
			}
		}  
	  }

	}

}
