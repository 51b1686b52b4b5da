package ZenleDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A condition as the values each column may take: column IN (values) for each column, all of
 * them to hold. A column left no value lets no row through.
 */
public class OptimizedFilter {
	/** Values as SQL literals, by column. */
	private final LinkedHashMap<String, List<String>> allowed = new LinkedHashMap<String, List<String>>();

	private OptimizedFilter() {
	}

	/** column IN (values); the values are SQL literals. */
	public OptimizedFilter(String column, List<String> values) {
		allowed.put(column, new ArrayList<String>(values));
	}

	/** Two filters merge when they limit a column in common. */
	public boolean canMerge(OptimizedFilter other) {
		for (String column : other.allowed.keySet())
			if (allowed.containsKey(column))
				return true;
		return false;
	}

	/** Both filters at once: a column both limit keeps the values both allow. */
	public OptimizedFilter merge(OptimizedFilter other, PropagationMode mode, Options settings, QueryContext context) {
		OptimizedFilter merged = new OptimizedFilter();
		merged.allowed.putAll(allowed);
		for (Map.Entry<String, List<String>> e : other.allowed.entrySet()) {
			List<String> values = new ArrayList<String>(e.getValue());
			if (allowed.containsKey(e.getKey()))
				values.retainAll(allowed.get(e.getKey()));
			merged.allowed.put(e.getKey(), values);
		}
		return merged;
	}

	/** True when no row can pass. */
	public boolean isEmpty() {
		for (List<String> values : allowed.values())
			if (values.isEmpty())
				return true;
		return false;
	}

	public String toSql() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> e : allowed.entrySet()) {
			sb.append(sb.length() > 0 ? " AND " : "").append(e.getKey());
			if (e.getValue().size() == 1)
				sb.append(" = ").append(e.getValue().get(0));
			else
				sb.append(" IN (").append(String.join(", ", e.getValue())).append(')');
		}
		return sb.toString();
	}
}
