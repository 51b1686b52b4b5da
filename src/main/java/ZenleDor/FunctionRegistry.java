package ZenleDor;

import java.util.Hashtable;

/**
 * The SQL functions the connector answers itself, by upper-case name.
 */
public class FunctionRegistry {
	private static final Hashtable<String, TypedParameter> functions = new Hashtable<>();
	/** The names in the order and spelling they were registered in. */
	static String[] names = {};

	public static void register(TypedParameter function) {
		if (functions.put(function.name.toUpperCase(), function) == null) {
			names = java.util.Arrays.copyOf(names, names.length + 1);
			names[names.length - 1] = function.name;
		}
	}

	/** The function of that name, or null. */
	public static TypedParameter get(String name) {
		return functions.get(name.toUpperCase());
	}
}
