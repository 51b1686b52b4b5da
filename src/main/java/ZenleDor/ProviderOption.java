package ZenleDor;

/**
 * The connector options a DataProvider reads, under the name some files use (see ConnectorOption).
 */
public class ProviderOption {
	public static final ConnectorOption AllowUpdatesWithoutKey = ConnectorOption.AllowUpdatesWithoutKey;
}
