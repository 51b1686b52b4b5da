package ZenleDor;

/**
 * Keys of cached metadata.
 */
public class MetadataKeys {
	/** The table's names, ignoring case, each followed by a NUL. */
	public static String tableKey(String catalog, String schema, String table) {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { catalog, schema, table })
			sb.append(s == null ? "" : s.toLowerCase()).append('\u0000');
		return sb.toString();
	}
}
