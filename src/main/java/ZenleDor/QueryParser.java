/*
 * Turns one SQL statement into a QueryHolder in two passes: the constructor lexes the whole text
 * into a token list closed by an END token, then statement() descends through that list with the
 * cursor next. Every grammar method reads at the cursor through peek, isWord, isSymbol, accept and
 * expect and moves it forward, so the order of the accept calls is the grammar. Each @parameter
 * operand gets the same map that the QueryHolder receives. Syntax errors are MarketoExceptions
 * built by fail, with a 1-based position and a snippet of the text.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads one SQL statement into a QueryHolder, by recursive descent:
 * <pre>
 * SELECT [DISTINCT] * | item [[AS] alias], ... FROM from {, from | [INNER|LEFT|RIGHT|FULL [OUTER]|CROSS|NATURAL] JOIN from [ON cond]}
 *   [WHERE cond] [GROUP BY operand, ...] [HAVING cond] [ORDER BY operand [ASC|DESC], ...] [LIMIT n] [OFFSET n]
 *   {UNION [ALL] SELECT ...}
 * from: table [[AS] alias] | (SELECT ...) [AS] alias
 * INSERT|UPSERT INTO table [(col, ...)] VALUES (operand, ...) | SELECT ...
 * UPDATE table SET col = operand, ... [WHERE cond]
 * DELETE [FROM] table [WHERE cond]
 * EXEC|EXECUTE procedure [[@]name = operand, ...]
 * CACHE [SCHEMA ONLY] [table] SELECT ...
 * </pre>
 * A table is [catalog.][schema.]name; names are plain, [bracketed] or "quoted". A condition is
 * built of OR, AND, NOT, parentheses and comparisons (= != &lt;&gt; &lt; &lt;= &gt; &gt;=, [NOT] LIKE,
 * [NOT] IN (list or SELECT), IS [NOT] NULL, [NOT] BETWEEN, read as &gt;= AND &lt;=, EXISTS (SELECT ...)). An operand is a
 * 'string', a number, TRUE/FALSE, NULL, DATE '...', TIMESTAMP '...', an @parameter, a column, a
 * function call (an aggregate may take DISTINCT) or a (SELECT ...).
 */
public class QueryParser {
	/**
	 * Words that can start no operand and serve as no unquoted name or alias, checked after
	 * upper-casing; CACHE, SCHEMA, ONLY, DATE and TIMESTAMP are absent, so they still read as
	 * names where no keyword is due.
	 */
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE", "AND",
			"OR", "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN", "AS", "ORDER", "BY", "GROUP", "ASC", "DESC", "LIMIT",
			"OFFSET", "INSERT", "UPSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "EXEC", "EXECUTE", "JOIN",
			"INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "ON", "TRUE", "FALSE", "UNION", "ALL", "DISTINCT",
			"HAVING", "EXISTS", "NATURAL"));
	private static final List<String> COMPARISONS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=");
	private static final List<String> JOIN_TYPES = Arrays.asList("INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL");

	/**
	 * END is added once, after the last real token; neither accept nor name consumes it, so peek
	 * stays in range.
	 */
	private static final int END = 0, WORD = 1, QUOTED = 2, STRING = 3, NUMBER = 4, PARAM = 5, SYMBOL = 6;

	private static class Token {
		final int kind;
		final String text;
		/**
		 * Offset of the token's first character in sql (the opening quote for quoted text), used
		 * for error positions.
		 */
		final int start;

		Token(int kind, String text, int start) {
			this.kind = kind;
			this.text = text;
			this.start = start;
		}
	}

	private final String sql;
	private final List<Token> tokens = new ArrayList<Token>();
	private int next;
	private final Map<String, String> parameters = new HashMap<String, String>();

	private QueryParser(String sql) {
		this.sql = sql;
		lex();
	}

	/** Reads one statement; text it cannot read fails with a MarketoException naming the position. */
	public static QueryHolder parse(String sql) {
		if (sql == null)
			throw new MarketoException("QueryParser", "No statement was given.");
		// Lexing runs in the constructor, so a bad character fails before any grammar is checked.
		return new QueryParser(sql).statement();
	}

	/** The name as the parser reads it back: plain when it can be, else in [brackets]. */
	static String quoteName(String name) {
		// Example: "Order" upper-cases to the reserved ORDER and becomes [Order]; "a]b" becomes
		// [a]]b], which the lexer reads back as a]b.
		if (name.equals("*") || (name.matches("[A-Za-z_][A-Za-z0-9_$#]*") && !RESERVED.contains(name.toUpperCase())))
			return name;
		return "[" + name.replace("]", "]]") + "]";
	}

	static String quoteString(String text) {
		// Example: it's becomes 'it''s', which the lexer reads back as it's.
		return "'" + text.replace("'", "''") + "'";
	}

	// ---- statements

	private QueryHolder statement() {
		ActionType action;
		SelectQuery query;
		boolean cache = accept("CACHE");
		// SCHEMA ONLY needs both words; in "CACHE SCHEMA SELECT ..." SCHEMA is not reserved and is
		// read below as the target table.
		boolean schemaOnly = cache && isWord("SCHEMA") && isWord(1, "ONLY");
		ColumnKey target = null;
		if (schemaOnly)
			next += 2;
		if (cache && !isWord("SELECT"))
			target = table(false);
		// Whether or not a target was read, a CACHE statement must go on with SELECT.
		if (cache && !isWord("SELECT"))
			throw fail(peek(), "SELECT");
		if (isWord("SELECT")) {
			action = ActionType.SELECT;
			query = query();
		} else if (isWord("INSERT") || isWord("UPSERT")) {
			// The keyword is checked before the cursor moves past it, because both keywords lead
			// to the same insert method.
			action = isWord("INSERT") ? ActionType.INSERT : ActionType.UPSERT;
			next++;
			query = insert(action);
		} else if (accept("UPDATE")) {
			action = ActionType.UPDATE;
			query = update();
		} else if (accept("DELETE")) {
			action = ActionType.DELETE;
			query = delete();
		} else if (accept("EXEC") || accept("EXECUTE")) {
			action = ActionType.EXEC;
			query = exec();
		} else {
			throw fail(peek(), "SELECT, INSERT, UPSERT, UPDATE, DELETE or EXEC");
		}
		accept(";");
		// Leftover tokens fail: in "SELECT * FROM t x y" x is taken as the alias and y is reported
		// where the end was expected.
		if (peek().kind != END)
			throw fail(peek(), "end of statement");
		QueryHolder holder = new QueryHolder(action, query, parameters);
		holder.cache = cache;
		holder.schemaOnly = schemaOnly;
		holder.target = target;
		return holder;
	}

	/** A SELECT, or SELECTs joined by UNION [ALL]. */
	private QueryNode query() {
		QueryNode q = select();
		// UNIONs nest to the left, and Java evaluates accept("ALL") before select(), so "A UNION B
		// UNION ALL C" gives Union(Union(A, no ALL, B), ALL, C).
		while (accept("UNION"))
			q = new UnionStatement(q, accept("ALL"), select());
		return q;
	}

	private ExtendedSelectQuery select() {
		expect("SELECT");
		boolean distinct = accept("DISTINCT");
		// A null column list means *, and the item loop is then skipped, so "SELECT *, a" fails at
		// the comma with FROM expected.
		ExtendedSelectQuery q = new ExtendedSelectQuery(accept("*") ? null : new SqlList<InputField>());
		q.distinct = distinct;
		while (q.columns != null) {
			Token at = peek();
			ArgumentNode item = operand();
			if (item instanceof FieldValue)
				item = new LiteralExpression((FieldValue) item);
			// at is saved before the item is read, so a sub-select in the select list is reported
			// at its opening parenthesis.
			if (!(item instanceof InputField) || item instanceof SubSelectExpression)
				throw fail(at, "column or function");
			InputField field = (InputField) item;
			// A bare alias needs a name that is no keyword: in "SELECT a b FROM t" b is the alias,
			// while FROM ends the item.
			if (accept("AS") || isAlias())
				field.alias = name();
			q.columns.add(field);
			if (!accept(","))
				break;
		}
		expect("FROM");
		q.table = fromItem();
		ColumnKey last = q.table;
		while (true) {
			// JOIN is only looked at here and consumed by the expect below; a comma gives a join
			// with no ON condition.
			String type = isWord("JOIN") ? "INNER" : accept(",") ? "," : null;
			for (int i = 0; type == null && i < JOIN_TYPES.size(); i++) {
				if (accept(JOIN_TYPES.get(i))) {
					type = JOIN_TYPES.get(i);
					// Indexes 1 to 3 are LEFT, RIGHT and FULL, the only types that take an
					// optional OUTER.
					if (i > 0 && i < 4)
						accept("OUTER");
				}
			}
			if (type == null)
				break;
			if (!type.equals(","))
				expect("JOIN");
			ColumnKey joined = fromItem();
			SqlExpression on = null;
			if (!type.equals("CROSS") && !type.equals("NATURAL") && !type.equals(",")) {
				expect("ON");
				on = condition();
			}
			// Each new item is joined to the one read just before it, so "a JOIN b ON .. JOIN c ON
			// .." chains a to b to c.
			last.join(new JoinItem(type, joined, on));
			last = joined;
		}
		if (accept("WHERE"))
			q.where = condition();
		if (accept("GROUP")) {
			expect("BY");
			do
				q.groupBy.add(operand());
			while (accept(","));
		}
		if (accept("HAVING"))
			q.having = condition();
		if (accept("ORDER")) {
			expect("BY");
			do {
				ArgumentNode item = operand();
				boolean desc = accept("DESC");
				if (!desc)
					accept("ASC");
				q.orderBy.add(new SelectItem(item, null, desc ? SortDirection.Desc : SortDirection.Asc, null));
			} while (accept(","));
		}
		if (accept("LIMIT"))
			q.limit = count();
		// LIMIT is only read before OFFSET; "OFFSET 5 LIMIT 10" leaves LIMIT unread and fails at
		// the end-of-statement check.
		if (accept("OFFSET"))
			q.offset = count();
		return q;
	}

	/** A table, or a query in parentheses under an alias. */
	private ColumnKey fromItem() {
		if (!isSymbol("("))
			return table(true);
		next++;
		QueryNode q = query();
		expect(")");
		accept("AS");
		// The alias of a derived table is required: without one, name() fails with name expected.
		return new ColumnKey(q, name());
	}

	private ActionQuery insert(ActionType action) {
		expect("INTO");
		ActionQuery q = new InsertQuery(action);
		q.table = table(false);
		q.columns = new SqlList<InputField>();
		List<String> names = new ArrayList<String>();
		if (accept("(")) {
			do
				names.add(name());
			while (accept(","));
			expect(")");
		}
		// For INSERT ... SELECT, the listed columns get no values; the rows come from the source
		// query.
		if (isWord("SELECT")) {
			q.source = query();
			for (String name : names)
				q.columns.add(new ColumnValue(name, null));
			return q;
		}
		Token at = peek();
		if (!accept("VALUES"))
			throw fail(at, "VALUES or SELECT");
		List<ArgumentNode> values = new ArrayList<ArgumentNode>();
		expect("(");
		do
			values.add(operand());
		while (accept(","));
		expect(")");
		// Without a column list, names is empty, so "INSERT INTO t VALUES (1)" fails as 1 value
		// for 0 columns, reported at the VALUES keyword.
		if (values.size() != names.size())
			throw new MarketoException("QueryParser", "Syntax error at position " + (at.start + 1) + ": VALUES gives "
					+ values.size() + " values for " + names.size() + " columns.");
		for (int i = 0; i < names.size(); i++)
			q.columns.add(new ColumnValue(names.get(i), values.get(i)));
		return q;
	}

	private ActionQuery update() {
		ActionQuery q = new UpdateQuery();
		q.table = table(false);
		expect("SET");
		q.columns = new SqlList<InputField>();
		do {
			String name = name();
			expect("=");
			q.columns.add(new ColumnValue(name, operand()));
		} while (accept(","));
		if (accept("WHERE"))
			q.where = condition();
		return q;
	}

	private ActionQuery delete() {
		// FROM is optional after DELETE.
		accept("FROM");
		ActionQuery q = new DeleteQuery();
		q.table = table(false);
		q.columns = new SqlList<InputField>();
		if (accept("WHERE"))
			q.where = condition();
		return q;
	}

	private ActionQuery exec() {
		ActionQuery q = new ActionQuery(ActionType.EXEC);
		q.table = table(false);
		q.columns = new SqlList<InputField>();
		// A procedure may be called with no arguments.
		if (peek().kind == END || isSymbol(";"))
			return q;
		do {
			// An argument name may be an @name token, stored without the @, since name() accepts
			// only plain and quoted names.
			String name = (peek().kind == PARAM) ? tokens.get(next++).text : name();
			expect("=");
			ArgumentNode value = operand();
			q.columns.add(new ColumnValue(name, value));
			// Each argument is also ANDed into where as name = value, so "EXEC p a = 1, b = 2"
			// gives (a = 1) AND (b = 2).
			SqlExpression input = new ComparisonExpression(new ColumnValue(name, null), "=", value);
			q.where = (q.where == null) ? input : new LogicalExpression(q.where, LogicalOperator.And, input);
		} while (accept(","));
		return q;
	}

	private ColumnKey table(boolean withAlias) {
		List<String> parts = new ArrayList<String>();
		parts.add(name());
		// At most three parts are read; a fourth ".x" is left unread and fails later.
		while (parts.size() < 3 && accept("."))
			parts.add(name());
		// Only FROM items take an alias; the targets of CACHE, INSERT, UPDATE, DELETE and EXEC
		// pass false.
		String alias = (withAlias && (accept("AS") || isAlias())) ? name() : null;
		int n = parts.size();
		// Parts map from the right: "c.s.t" gives catalog c, schema s and table t; "s.t" gives
		// schema s; "t" gives the table alone.
		return new ColumnKey(n > 2 ? parts.get(0) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1), alias);
	}

	private FieldValue count() {
		Token t = peek();
		// One to nine digits, so the value always fits an int; "10.5" fails, and so does "-1",
		// whose minus is a separate symbol.
		if (t.kind != NUMBER || !t.text.matches("\\d{1,9}"))
			throw fail(t, "whole number");
		next++;
		return new FieldValue(ValueType.NUMBER, t.text);
	}

	// ---- conditions and operands

	private SqlExpression condition() {
		// OR binds weakest, then AND, then NOT: "a = 1 OR b = 2 AND c = 3" is Or(a = 1, And(b = 2,
		// c = 3)).
		SqlExpression left = conjunction();
		while (accept("OR"))
			left = new LogicalExpression(left, LogicalOperator.Or, conjunction());
		return left;
	}

	private SqlExpression conjunction() {
		SqlExpression left = negation();
		while (accept("AND"))
			left = new LogicalExpression(left, LogicalOperator.And, negation());
		return left;
	}

	private SqlExpression negation() {
		return accept("NOT") ? new NotExpression(negation()) : predicate();
	}

	private SqlExpression predicate() {
		// A "(" not followed by SELECT groups a condition; "(SELECT" falls through to operand as a
		// scalar sub-query.
		if (isSymbol("(") && !isWord(1, "SELECT")) {
			next++;
			SqlExpression inner = condition();
			expect(")");
			return inner;
		}
		if (accept("EXISTS")) {
			expect("(");
			QueryNode q = query();
			expect(")");
			return new EmptyClause(q);
		}
		ArgumentNode left = operand();
		Token t = peek();
		if (t.kind == SYMBOL && COMPARISONS.contains(t.text)) {
			next++;
			// <> is stored as !=, so code reading the tree has only != to handle.
			return new ComparisonExpression(left, t.text.equals("<>") ? "!=" : t.text, operand());
		}
		if (accept("IS")) {
			String op = accept("NOT") ? "IS NOT" : "IS";
			expect("NULL");
			return new ComparisonExpression(left, op, new FieldValue(ValueType.NULL, null));
		}
		// NOT here follows the left operand, as in "a NOT LIKE 'x'"; with no LIKE, IN or BETWEEN
		// after it, the error names those three.
		boolean not = accept("NOT");
		if (accept("LIKE"))
			return new ComparisonExpression(left, not ? "NOT LIKE" : "LIKE", operand());
		if (accept("IN"))
			return new ComparisonExpression(left, not ? "NOT IN" : "IN", inList());
		if (accept("BETWEEN")) {
			// low is read as an operand rather than a condition, so the AND that follows is taken
			// as the BETWEEN separator.
			ArgumentNode low = operand();
			expect("AND");
			// The range is inclusive: "x BETWEEN 1 AND 5" becomes x >= 1 AND x <= 5, with the same
			// left node in both comparisons.
			SqlExpression range = new LogicalExpression(new ComparisonExpression(left, ">=", low), LogicalOperator.And,
					new ComparisonExpression(left, "<=", operand()));
			return not ? new NotExpression(range) : range;
		}
		throw fail(peek(), not ? "LIKE, IN or BETWEEN" : "comparison");
	}

	private ArgumentNode inList() {
		expect("(");
		if (isWord("SELECT")) {
			SubSelectExpression sub = new SubSelectExpression(query());
			expect(")");
			return sub;
		}
		List<ArgumentNode> values = new ArrayList<ArgumentNode>();
		do
			values.add(operand());
		while (accept(","));
		expect(")");
		return new ValueList(values);
	}

	private ArgumentNode operand() {
		Token t = peek();
		// The lookahead token is clamped to the last token, END, so it stays in range at the end
		// of the text.
		Token after = tokens.get(Math.min(next + 1, tokens.size() - 1));
		if (t.kind == STRING || t.kind == NUMBER || t.kind == PARAM) {
			next++;
			if (t.kind == PARAM)
				return new ParameterExpression(t.text, parameters);
			return new FieldValue(t.kind == STRING ? ValueType.STRING : ValueType.NUMBER, t.text);
		}
		// A minus sign is only read directly before a number and is folded into the literal: "- 5"
		// gives the value -5.
		if (isSymbol("-") && after.kind == NUMBER) {
			next += 2;
			return new FieldValue(ValueType.NUMBER, "-" + after.text);
		}
		if (isSymbol("(") && after.kind == WORD && after.text.equalsIgnoreCase("SELECT")) {
			next++;
			SubSelectExpression sub = new SubSelectExpression(query());
			expect(")");
			return sub;
		}
		if (accept("NULL"))
			return new FieldValue(ValueType.NULL, null);
		if (isWord("TRUE") || isWord("FALSE")) {
			next++;
			return new FieldValue(ValueType.BOOLEAN, t.text.toUpperCase());
		}
		if ((isWord("DATE") || isWord("TIMESTAMP")) && after.kind == STRING) {
			next += 2;
			// The cursor has already moved past both tokens, so the offset -2 looks back at the
			// keyword; DATE without a string after it reads as a column name.
			return new FieldValue(isWord(-2, "DATE") ? ValueType.DATE : ValueType.TIMESTAMP, after.text);
		}
		// A reserved word starts no operand unless it is quoted: [Order] is a column, while a bare
		// Order fails here.
		if (t.kind != QUOTED && (t.kind != WORD || RESERVED.contains(t.text.toUpperCase())))
			throw fail(t, "value, column or function");
		String name = name();
		if (accept("(")) {
			List<ArgumentNode> args = new ArrayList<ArgumentNode>();
			// DISTINCT is only accepted right after an aggregate's opening parenthesis; COUNT(*)
			// gets a single * column argument.
			boolean distinct = AggregateExpression.isAggregate(name) && accept("DISTINCT");
			if (accept("*"))
				args.add(new ColumnValue("*", null));
			else if (!isSymbol(")")) {
				do
					args.add(operand());
				while (accept(","));
			}
			expect(")");
			return AggregateExpression.isAggregate(name) ? new AggregateExpression(name, distinct, args) : new FunctionCall(name, args);
		}
		// Only one dot is taken, so t.c reads as a two-part ColumnRef.
		if (accept("."))
			return new ColumnRef(name, name(), null);
		return new ColumnRef(name, null);
	}

	// ---- tokens

	private Token peek() {
		return tokens.get(next);
	}

	private boolean isWord(String word) {
		return isWord(0, word);
	}

	/** Whether the token at next + offset is the keyword. */
	private boolean isWord(int offset, String word) {
		// offset is counted from the cursor, so isWord(1, ...) looks one token ahead without
		// consuming anything.
		Token t = tokens.get(next + offset);
		return t.kind == WORD && t.text.equalsIgnoreCase(word);
	}

	private boolean isSymbol(String symbol) {
		return peek().kind == SYMBOL && peek().text.equals(symbol);
	}

	/** Whether the next token can be an alias: a name that is no keyword. */
	private boolean isAlias() {
		return peek().kind == QUOTED || (peek().kind == WORD && !RESERVED.contains(peek().text.toUpperCase()));
	}

	/** Skips the keyword or symbol if it comes next. */
	private boolean accept(String word) {
		// Keywords match ignoring case, while symbols must match exactly.
		if (isWord(word) || isSymbol(word)) {
			next++;
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!accept(word))
			throw fail(peek(), word);
	}

	private String name() {
		if (!isAlias())
			throw fail(peek(), "name");
		return tokens.get(next++).text;
	}

	private MarketoException fail(Token t, String expected) {
		// Example: in "SELECT FROM t" the reserved FROM starts at index 7, so the message is
		// "Syntax error at position 8 near 'FROM t': value, column or function expected."
		String near = (t.kind == END) ? " (end of statement)" : " near '" + sql.substring(t.start, Math.min(sql.length(), t.start + 20)) + "'";
		return new MarketoException("QueryParser", "Syntax error at position " + (t.start + 1) + near + ": " + expected + " expected.");
	}

	private void lex() {
		int i = 0;
		int n = sql.length();
		while (true) {
			while (i < n && Character.isWhitespace(sql.charAt(i)))
				i++;
			if (i >= n) {
				// END starts at the text's length, so errors at the end report one past the last
				// character.
				tokens.add(new Token(END, "", n));
				return;
			}
			int start = i;
			char c = sql.charAt(i);
			if (Character.isLetter(c) || c == '_' || c == '@') {
				i++;
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0))
					i++;
				// A lone @ fails; the PARAM token keeps the name without the @.
				if (c == '@' && i == start + 1)
					throw new MarketoException("QueryParser", "Syntax error at position " + (start + 1) + ": parameter name expected after '@'.");
				tokens.add(c == '@' ? new Token(PARAM, sql.substring(start + 1, i), start) : new Token(WORD, sql.substring(start, i), start));
			} else if (c == '[' || c == '"' || c == '\'') {
				// A doubled closing character stands for itself: 'it''s' gives it's and [a]]b]
				// gives a]b; single quotes give STRING, brackets and double quotes give QUOTED
				// names.
				char close = (c == '[') ? ']' : c;
				StringBuilder text = new StringBuilder();
				for (i++;; i++) {
					if (i >= n)
						throw new MarketoException("QueryParser", "Syntax error at position " + (start + 1) + ": the text opened here is not closed.");
					if (sql.charAt(i) == close) {
						if (i + 1 < n && sql.charAt(i + 1) == close)
							i++;
						else
							break;
					}
					text.append(sql.charAt(i));
				}
				// Steps past the closing character, which is not part of the text.
				i++;
				tokens.add(new Token(c == '\'' ? STRING : QUOTED, text.toString(), start));
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
				while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
					i++;
				if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
					int e = i + 1;
					if (e < n && (sql.charAt(e) == '+' || sql.charAt(e) == '-'))
						e++;
					// The exponent is only taken when a digit follows, so "1e" lexes as NUMBER 1
					// and then the word e.
					if (e < n && Character.isDigit(sql.charAt(e))) {
						i = e;
						while (i < n && Character.isDigit(sql.charAt(i)))
							i++;
					}
				}
				tokens.add(new Token(NUMBER, sql.substring(start, i), start));
			} else if (i + 1 < n && Arrays.asList("<=", ">=", "<>", "!=").contains(sql.substring(i, i + 2))) {
				i += 2;
				tokens.add(new Token(SYMBOL, sql.substring(start, i), start));
			} else if ("(),.*=<>;-".indexOf(c) >= 0) {
				i++;
				tokens.add(new Token(SYMBOL, String.valueOf(c), start));
			} else {
				throw new MarketoException("QueryParser", "Syntax error at position " + (start + 1) + ": unexpected character '" + c + "'.");
			}
		}
	}
}
