package ZenleDor;

import java.util.Hashtable;
import java.util.List;

/**
 * What an analyzer starts from (see QueryClauseAnalyzer.init): the clauses already sorted for a
 * cached statement (null when it is not cached), the statement parts to sort, the result mode and
 * the parameter values by ParamKey.
 */
public class ClauseInput {
	private final Hashtable<ClauseType, List<Object>> clauseMap;
	private final List<Object> fields;
	private final ResultMode mode;
	private final Hashtable<ParamKey, Object> parameters;

	public ClauseInput(Hashtable<ClauseType, List<Object>> clauseMap, List<Object> fields, ResultMode mode, Hashtable<ParamKey, Object> parameters) {
		this.clauseMap = clauseMap;
		this.fields = fields;
		this.mode = mode;
		this.parameters = parameters;
	}

	public Hashtable<ClauseType, List<Object>> getClauseMap() {
		return clauseMap;
	}

	public List<Object> getFields() {
		return fields;
	}

	public ResultMode getMode() {
		return mode;
	}

	public Hashtable<ParamKey, Object> getParameters() {
		return parameters;
	}
}
