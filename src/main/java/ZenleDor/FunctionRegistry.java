package ZenleDor;

import java.util.Hashtable;

/**
 * The SQL functions the connector answers itself, by upper-case name.
 */
public class FunctionRegistry {
	private static final Hashtable<String, TypedParameter> functions = new Hashtable<>();

	public static void register(TypedParameter function) {
		functions.put(function.name.toUpperCase(), function);
	}

	/** The function of that name, or null. */
	public static TypedParameter get(String name) {
		return functions.get(name.toUpperCase());
	}
}
