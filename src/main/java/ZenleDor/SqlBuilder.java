package ZenleDor;

import java.util.Map;

/**
 * Writes a parsed statement for a dialect: its SQL text (toSql) with the dialect's identifier
 * quotes in place of [brackets], function names through the dialect's map, and LIMIT and OFFSET
 * only where the dialect supports them.
 */
public class SqlBuilder {
	private DialectOptions options;
	Map<String, String> functions;

	/** The statements carry no type names, so a dialect's type table does not change their text. */
	public static SqlBuilder forTypeInfo(TypeInfo types) {
		return new SqlBuilder();
	}

	public static SqlBuilder create(TypeMapper types) {
		return new SqlBuilder();
	}

	public static SqlBuilder create() {
		return new SqlBuilder();
	}

	private SelectQuery query;

	/** The options of the text toSql writes: the builder's own. */
	public SqlBuilder getOptions() {
		return this;
	}

	/**
	 * The model writes a name in [brackets] where it needs quoting, which the parser reads back; it
	 * writes no other form, so quoted text is what toSql gives either way.
	 */
	public void setQuoted(boolean quoted) {
	}

	public SqlBuilder append(SelectQuery query) {
		this.query = query;
		return this;
	}

	/** The appended query's SQL text. */
	public String toSql() {
		return query.toSql();
	}

	/** The dialect a provider is (SqlDialect.getProvider). */
	public void setProvider(DataProvider provider) {
		setOptions((DialectOptions) provider);
	}

	public void setOptions(DialectOptions options) {
		this.options = options;
		functions = options.getFunctionMap();
	}

	public String build(SqlStatement statement) {
		String sql = statement.toSql();
		if (!options.supportsOffset())
			sql = sql.replaceFirst(" OFFSET \\d+$", "");
		if (!options.supportsLimit())
			sql = sql.replaceFirst(" LIMIT \\d+( OFFSET \\d+)?$", "$1");
		StringBuilder out = new StringBuilder();
		int n = sql.length();
		for (int i = 0, end; i < n; i = end) {
			char c = sql.charAt(i);
			end = i + 1;
			if (c == '[' || c == '\'') {
				char close = (c == '[') ? ']' : c;
				StringBuilder name = new StringBuilder();
				while (true) {
					char d = sql.charAt(end++);
					if (d == close && (end == n || sql.charAt(end) != close))
						break;
					if (d == close)
						end++;
					name.append(d);
				}
				out.append(c == '[' ? options.quoteIdentifier(name.toString()) : sql.substring(i, end));
			} else if (Character.isLetter(c) || c == '_' || c == '@') {
				while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || "_$#".indexOf(sql.charAt(end)) >= 0))
					end++;
				String word = sql.substring(i, end);
				String renamed = (end < n && sql.charAt(end) == '(') ? functions.get(word.toUpperCase()) : null;
				out.append(renamed != null ? renamed : word);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
