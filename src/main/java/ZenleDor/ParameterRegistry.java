package ZenleDor;

import java.util.Hashtable;

/**
 * Values a rewritten statement takes as parameters, by the alias they belong to.
 */
public class ParameterRegistry extends Hashtable<String, ArgumentNode> {
	public void register(String alias, ArgumentNode value) {
		put(alias, value);
	}
}
