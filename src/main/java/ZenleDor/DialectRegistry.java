package ZenleDor;

import java.util.Hashtable;

/**
 * The SQL dialects by name: Sqlite, the dialect of the cache database.
 */
public class DialectRegistry {
	private static final Hashtable<String, SqlDialect> dialects = new Hashtable<>();

	static {
		GenericJdbcDialect sqlite = new GenericJdbcDialect();
		sqlite.setDriverClass("org.sqlite.JDBC");
		dialects.put("sqlite", sqlite);
	}

	/** A fresh copy of the dialect of the name (any case). */
	public static SqlDialect get(String name) {
		return dialects.get(name.toLowerCase()).copy();
	}
}
