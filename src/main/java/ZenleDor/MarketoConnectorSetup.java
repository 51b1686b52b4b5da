/*
 * Holds the connector's static setup. A static initializer fills a ConnectorProperties object with
 * OAuth, replication and bulk options, and maps upper-case qualified system table and procedure
 * names to the classes that serve them. It then registers the MIN_REPLICATION_DATE function.
 * buildPipeline wraps a RequestBuilder in layers, each built around the one before, and returns
 * the outermost layer. The static fields are filled once, when the class loads, before any
 * buildPipeline call can run.
 */
package ZenleDor;

import java.util.Hashtable;

public class MarketoConnectorSetup {
	public final static Hashtable<String, Class> sysTables = new Hashtable<String, Class>();
	public final static Hashtable<String, Class> emptyRegistry = null;
	public final static ConnectorProperties settings;
	static {
		settings = new ConnectorProperties();
		settings.set(ConnectorOption.UseOAuth, "*");
		settings.set(ConnectorOption.AllowUpdatesWithoutKey, true);
		settings.set(ConnectorOption.AllowMultipleSchemas, true);
		settings.set(ConnectorOption.IsBulkModeSupport, true);
		settings.set(ConnectorOption.NormalizationOptions, NormalizationMode.DEFAULT);
		settings.set(ConnectorOption.OAuthGrantType, "CLIENT");
		settings.set(ConnectorOption.ReplicationTimeCheckColumns, new String[] { 
				"Leads=UpdatedAt", 
				"ActivityDate" });
		settings.set(ConnectorOption.PseudoColumns, new String[] { 
				"CSVFile", 
				"CreatedAtStartAt", 
				"CreatedAtEndAt" });
		// Programs is passed as a single string, unlike the array-valued options around it.
		settings.set(ConnectorOption.ReplicateQueryIndividualRecords, "Programs");
		settings.set(ConnectorOption.ReplicationSkipTables, 
				new String[] { 
					"LeadBulkExports", 
					"ActivityBulkExports", 
					"ProgramMembersBulkExports" });
		// The template has ${TIME_CHECK_COLUMN} and ${TABLE} placeholders and calls
		// MIN_REPLICATION_DATE, which is registered at the end of this block; [MIN] names the
		// result column.
		settings.set(ConnectorOption.ReplicationMinDateQuery, 
					"SELECT MIN_REPLICATION_DATE(${TIME_CHECK_COLUMN}) AS [MIN] FROM ${TABLE}");
		settings.set(ConnectorOption.ReplicationSupportDeleted, true);
		settings.set(ConnectorOption.ExpandAsteriskColumn, true);
		settings.set(ConnectorOption.SourceResolvesBatchSize, true);
		settings.set(ConnectorOption.KeyProperties, new String[] { "RESTEndpoint" });
		// Stores the QuerySlicer class itself, not an instance of it.
		settings.set(ConnectorOption.QuerySlicer, QuerySlicer.class);
		settings.set(ConnectorOption.CustomizedSysTables, new String[] { "SupportGetDeleted=SupportGetDeleted" });
		// The refresh percent is stored as the string "1.0" rather than as a number.
		settings.set(ConnectorOption.OAuthRefreshPercent, "1.0");
	    
		// Keys are upper-case qualified names, so lookups must use this exact form. Hashtable
		// rejects null keys and values. SYSDATA and MARKETO both map to EntityDispatchCommand.
		sysTables.put("RSSBUS.MARKETOADOOPS.SYSTABLES", MarketoTableDiscovery.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.SYSVIEWS", TableListingCommand.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.SYSTABLECOLUMNS", SysTableColumnsCommand.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.SYSDATA", EntityDispatchCommand.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.MARKETO", EntityDispatchCommand.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.IMPORTLEADS", ImportLeadsHandler.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.IMPORTCUSTOMOBJECTS", ImportCustomObjectsCommand.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.IMPORTPROGRAMMEMBERS", ProgramMemberImportCommand.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.BULKEXPORTS", MarketoBulkExport.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.LISTMEMBERS", ListMembershipOperation.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.GETACCESSTOKEN", OAuthTokenRetriever.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.TESTCONNECTION", TestConnectionProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.GETDELETED", DeletedLeadsSource.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.ASSOCIATELEAD", AssociateLeadProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.MERGELEAD", MergeLeadProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.SCHEDULECAMPAIGN", ScheduleCampaignProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.UPDATELEADPROGRAMSTATUS",UpdateLeadProgramStatusProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.UPDATEEMAILCONTENT", EmailUpdateOperation.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.CREATEFILE", MarketoFileInsert.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.UPDATEFILE", UpdateFileProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.UPDATEEMAILFULLCONTENT", UpdateEmailFullContentProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.UPDATEEMAILTEMPLATECONTENT", UpdateEmailTemplateContentProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.UPDATELANDINGPAGETEMPLATECONTENT", UpdateLandingPageTemplateContentProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.CREATEEMAILTEMPLATE", CreateEmailTemplateProcedure.class);
		sysTables.put("RSSBUS.MARKETOADOOPS.LANDINGPAGECONTENTSECTION", LandingPageContentHandler.class);
		
		// Declares MIN_REPLICATION_DATE with a java.sql.Types.TIMESTAMP result so the
		// ReplicationMinDateQuery template above can resolve the call.
		FunctionRegistry.register(new TypedParameter("MIN_REPLICATION_DATE", java.sql.Types.TIMESTAMP, 1, 1, false));
	}
	/**
	 * Builds from the inside out: RequestBuilder, ProtocolLayer, AuthLayer, then for FULL also
	 * RetryLayer, CacheLayer and SyncLayer as the outermost layer. Any other type, including null,
	 * gets the shorter chain with no retry or sync layer and CacheLayer outermost.
	 */
	public static Pipeline buildPipeline(ConnectionContext context, PipelineType type) {
		if (type == PipelineType.FULL) {
			// RequestBuilder gets null as its second argument in both branches.
			RequestBuilder builder = new RequestBuilder(context, null);
			ProtocolLayer protocolLayer = new ProtocolLayer(context, builder);
			AuthLayer authLayer = new AuthLayer(context, protocolLayer);
			RetryLayer retryLayer = new RetryLayer(context, authLayer);
			CacheLayer cacheLayer = new CacheLayer(context, retryLayer);
			return new SyncLayer(context, cacheLayer);
		} else {
			RequestBuilder builder = new RequestBuilder(context, null);
			ProtocolLayer protocolLayer = new ProtocolLayer(context, builder);
			AuthLayer authLayer = new AuthLayer(context, protocolLayer);
			return new CacheLayer(context, authLayer);
		}
	}
}
