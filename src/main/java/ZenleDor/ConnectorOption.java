/*
 * Names the keys of the settings that ConnectorProperties holds; a constant carries no value or
 * default of its own.
 */
package ZenleDor;

/**
 * The options a connector sets in its ConnectorProperties.
 */
public enum ConnectorOption {
	UseOAuth, AllowUpdatesWithoutKey, AllowMultipleSchemas, IsBulkModeSupport, NormalizationOptions, OAuthGrantType,
	ReplicationTimeCheckColumns, PseudoColumns, ReplicateQueryIndividualRecords, ReplicationSkipTables,
	ReplicationMinDateQuery, ReplicationSupportDeleted, ExpandAsteriskColumn, SourceResolvesBatchSize, KeyProperties,
	QuerySlicer, CustomizedSysTables, OAuthRefreshPercent, UseRSBTime
}
