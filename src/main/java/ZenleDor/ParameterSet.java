package ZenleDor;

import java.util.Hashtable;

/**
 * Rows given for the clauses of FROM items, as the translators take them (see ClauseBuilder).
 */
public class ParameterSet {
	final Hashtable<ParamKey, ElementContext> rows = new Hashtable<ParamKey, ElementContext>();

	public void put(String table, ClauseType clause, ElementContext result) {
		rows.put(new ParamKey(table, clause), result);
	}
}
