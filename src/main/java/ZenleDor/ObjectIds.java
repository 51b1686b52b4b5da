package ZenleDor;

import java.util.Hashtable;

/**
 * Names of object ids, kept in a table.
 */
class ObjectIds {
	static void addName(Hashtable names, String oid, String name) {
		names.put(oid, name);
	}

	/** The name of oid, null when the table has none. */
	static Object lookupName(Hashtable names, String oid) {
		return names.get(oid);
	}
}
