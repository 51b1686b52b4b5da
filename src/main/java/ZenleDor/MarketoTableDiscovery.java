/*
 * Lists available tables as rows on the engine, each giving catalog, schema, table name, entity
 * and resource path. Three fixed tables are always listed. Later groups are added only if the
 * requested name is not among those already listed. Sales-related tables are skipped when a schema
 * probe for SalesPersons fails with error 1018, and the remaining tables come from a schema-tables
 * operation.
 */
package ZenleDor;

public class MarketoTableDiscovery extends BaseExtractor implements OperationInterface {

   @Override
   public String getIdentifier() {
      return null;
   }

   @Override
   public void execute(RequestContext requestContext) throws OperationException {
      // When the connection is not ready, no rows are produced and initialize is not called.
      if (!ConnectionUtil.isReady(requestContext)) {
         return;
      }

      this.initialize(requestContext);
      // tablename wins over table. If both are empty the result is "", which matches no name
      // below, so the full listing runs.
      String tableName = StringUtils.defaultIfEmpty(this.engine.getCriteria("tablename"),
         StringUtils.defaultIfEmpty(this.engine.getCriteria("table"), ""));
      this.addTable("Leads", "Leads", "leads.json", true);
      this.addTable("NamedAccounts", "NamedAccounts", "namedaccounts.json", false);
      this.addTable("ProgramMembers", "ProgramMembers", "programs/{programId}/members.json", false);
      if (StringUtils.isEqual(tableName, "Leads") || StringUtils.isEqual(tableName, "NamedAccounts") || StringUtils.isEqual(tableName,
         "ProgramMembers")) {
         return;
      }

      this.loadCoreTables();
      boolean unsupported = this.salesPersonsUnsupported();
      if (!unsupported) {
         this.addTable("Opportunities", "Opportunities", "opportunities.json", false);
         this.addTable("OpportunityRoles", "OpportunityRoles", "opportunities/roles.json", false);
         this.addTable("Companies", "Companies", "companies.json", false);
         this.addTable("SalesPersons", "SalesPersons", "salespersons.json", false);
      }

      if (StringUtils.isEqual(tableName, "Opportunities") || StringUtils.isEqual(tableName, "OpportunityRoles") || StringUtils.isEqual(tableName,
         "Companies") || StringUtils.isEqual(tableName, "SalesPersons")) {
         return;
      }

      this.loadActivities();
   }

   private boolean salesPersonsUnsupported() throws OperationException {
      ResponseContext request = this.engine.createParameters();
      // Parameters are copied into a separate request, so the probe's table settings don't change
      // this.parameters.
      StringUtils.copyValues(this.parameters, request, false);
      request.set("tablename", "SalesPersons");
      request.set("Entity", "SalesPersons");

      try {
         this.engine.execute(new MarketoSchemaReader(), request);
      } catch (OperationException e) {
         String message = e.getMessage();
         // Only this message marks the sales tables as unsupported; any other OperationException
         // is dropped and the tables are listed.
         if (StringUtils.contains(message, "Marketo Request Failed - 1018:", true)) {
            return true;
         }
      }

      return false;
   }

   private void loadActivities() throws OperationException {
      String entities = "CustomObjects,Activities";
      this.parameters.set("ResponseDataEntity", "Activities");
      // These settings go into the shared parameters and stay set after this method returns.
      this.parameters.set("ResponseData", this.cache.get("_ActivityResponseData"));
      this.parameters.set("Entities", entities);

      for (ResponseContext row : this.engine.execute(new SchemaTablesOperation(), this.parameters)) {
         String entity = StringUtils.defaultIfEmpty(row.get("entity"), "");
         // An activities row carrying response data only refreshes the cached value and produces
         // no table row.
         if (StringUtils.isEqual(entity, "activities") && !StringUtils.isNullOrEmpty(row.get(
            "activityresponsedata"))) {
            this.cache.put("_ActivityResponseData", row.get("activityresponsedata"));
         } else {
            this.engine.setColumn("BaseSchemaName", this.schema);
            this.engine.setColumn("BaseCatalogName", this.catalog);
            this.engine.setColumn("tablename", row.get("tablename"));
            this.engine.setColumn("other:entity", entity);
            this.engine.setColumn("other:objectname", row.get("objectname"));
            this.engine.setColumn("SupportGetDeleted", "false");
            this.engine.setColumn("searchableFilters", row.get("searchableFilters"));
            if (StringUtils.isNullOrEmpty(row.get("Resource"))) {
               // Without a Resource value, the path is built as entity/objectname.json; for
               // example, customobjects and car give customobjects/car.json.
               this.engine.setColumn("other:resource", entity + "/" + row.get("objectname") + ".json");
            } else {
               this.engine.setColumn("other:resource", row.get("Resource"));
            }

            if (StringUtils.isEqual(entity, "activities")) {
               this.engine.setColumn("other:activitytypeid", row.get("activitytypeid"));
               // Missing or non-numeric ids count as 0 and, like any id below 100000, produce no
               // row.
               if (StringUtils.toInt(row.get("activitytypeid"), 0) >= 100000) {
                  this.engine.setColumn("TableType", "TABLE");
                  this.engine.commitRow();
               }
            } else {
               this.engine.setColumn("TableType", "TABLE");
               this.engine.commitRow();
            }
         }
      }

   }

   /**
    * Writes and commits one row; the last argument fills SupportGetDeleted, and only Leads passes
    * true.
    */
   private void addTable(String tableName, String entity, String resource, boolean supportGetDeleted) throws OperationException {
      this.engine.setColumn("BaseCatalogName", this.catalog);
      this.engine.setColumn("BaseSchemaName", this.schema);
      this.engine.setColumn("TableType", "TABLE");
      this.engine.setColumn("tablename", tableName);
      this.engine.setColumn("other:entity", entity);
      this.engine.setColumn("other:resource", resource);
      this.engine.setColumn("SupportGetDeleted", StringUtils.valueOf(supportGetDeleted));
      this.engine.commitRow();
   }
}
