package ZenleDor;

import java.util.Map;

/**
 * A named parameter, written @name. It evaluates to the value bound on its statement
 * (QueryHolder.setParameter); while unbound it evaluates to its own text "@name", which the
 * operations resolve from their parameters.
 */
public class ParameterExpression extends ArgumentNode implements ParameterNode, ExpressionMarker, Expression {
	private final String name;
	private final Map<String, String> bindings;

	ParameterExpression(String name, Map<String, String> bindings) {
		this.name = name;
		this.bindings = bindings;
	}

	/** The parameter itself, as a rule hands it to its context to be written. */
	public ParameterExpression getParameter() {
		return this;
	}

	public boolean isBound() {
		return bindings.containsKey(name.toLowerCase());
	}

	@Override
	public Value evaluate() {
		String key = name.toLowerCase();
		if (bindings.containsKey(key))
			return new Value(ValueType.STRING, bindings.get(key));
		return new Value(ValueType.UNKNOWN, "@" + name);
	}

	/** As an expression: text known before the statement runs once bound; a NULL-typed value while unbound. */
	public ExpressionValue evaluate(ExecutionContext context) {
		return new TypedParameter(toSql(), isBound() ? java.sql.Types.VARCHAR : java.sql.Types.NULL, 0, 0);
	}

	public boolean isDeterministic() {
		return isBound();
	}

	public Object computeValue(ExecutionContext context, Row row) {
		return evaluate().asString(null);
	}

	public TypeInfo resolveType(ExecutionContext context) {
		TypeInfo text = new TypeInfo();
		text.type = java.sql.Types.VARCHAR;
		return text;
	}

	/** A parameter reads no input that could end. */
	public void markEnd() {
	}

	/** The bound value, or null while unbound. */
	public SqlNode getExpression() {
		return isBound() ? new FieldValue(evaluate()) : null;
	}

	public String toSql() {
		return "@" + name;
	}
}
