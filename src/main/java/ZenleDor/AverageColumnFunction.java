/*
 * Works out the result column type of an AVG call and caches it. DECIMAL, DATE, TIME and TIMESTAMP
 * arguments keep the type the base expression reports, and every other argument type is widened to
 * DOUBLE, with the remaining type numbers resolved for the connection's dialect.
 */
package ZenleDor;

import java.sql.Types;
import java.util.List;

final class AverageColumnFunction extends FunctionExpression {
	public AverageColumnFunction(FunctionCall function, List<Expression> args) {
		super(function, "AVG", args);
	}

	private ColumnType cachedType;

	@Override
	public ColumnType getResultType(ExecutionContext conn) throws Exception {
		// The type is computed on the first call only; later calls return the cached value even if
		// they pass a different context.
		if (cachedType == null) {
			ColumnType type = super.getResultType(conn);
			int newType = -1;
			switch (type.sqlType) {
			case Types.DECIMAL:			// decimal.
			case Types.DATE:			// date.
			case Types.TIME:			// time.
			case Types.TIMESTAMP:		// timestamp.
				break;
			default:
				newType = Types.DOUBLE;
			}
			
			if (newType == -1)
				cachedType = type;
			else {
				// The first three entries of the resolved array fill the remaining ColumnType
				// constructor arguments in order.
				int[] precisionScale = TypeUtils.resolveType(conn.getDialect(), newType, null, null, null, false);
				cachedType = new ColumnType(newType, precisionScale[0], precisionScale[1], precisionScale[2]);
			}
		}
		
		return cachedType;
	}
}
