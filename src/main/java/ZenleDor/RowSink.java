package ZenleDor;

import java.sql.Types;

/**
 * A row that takes rows, as a NodeStore holds it; it is also the expression that gives the value
 * of its rows: its first value.
 */
public interface RowSink extends Row, Expression {
	void add(ExprNode value);

	ValueContainer itemAt(int index);

	default ExpressionValue evaluate(ExecutionContext context) {
		return new TypedParameter("", size() == 0 ? Types.NULL : Types.JAVA_OBJECT, 0, 0);
	}

	/** The values are held: the same ones come back each time. */
	default boolean isDeterministic() {
		return true;
	}

	default Object computeValue(ExecutionContext context, Row row) {
		return size() == 0 ? null : itemAt(0).getValue();
	}

	default TypeInfo resolveType(ExecutionContext context) {
		TypeInfo type = new TypeInfo();
		type.type = Types.JAVA_OBJECT;
		return type;
	}

	/** The values are held already: nothing waits for more input. */
	default void markEnd() {
	}
}
