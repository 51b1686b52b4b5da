package ZenleDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class MarketoFunctionResolver extends BaseExpressionFactory {
	/**
	 * Returned for names not in FunctionRegistry. It evaluates to a NULL-typed value instead of
	 * failing.
	 */
	class UnknownFunction extends FunctionExpression {
		public UnknownFunction() {
			super(null, null, null);
		}
		@Override
		public ExpressionValue evaluate(ExecutionContext ctx) throws Exception {
			return new TypedParameter("Dummy", Types.NULL, 0, 0);
		}
	}
	@Override
	protected Expression translateNode(ParseNode node) throws Exception {
		return null;
	}

	@Override
	protected Expression translateFunction(SubSelectExpression function) throws Exception {
		String functionName = function.getName();
		SqlList args = function.getArguments();
		// Names are matched with StringUtils.textEquals. Plain functions keep the canonical
		// spelling from FunctionRegistry, while the JSON ones keep the caller's spelling.
		for (int i = 0 ; i < FunctionRegistry.names.length; i++) {
			if (StringUtils.textEquals(FunctionRegistry.names[i], functionName)) {  
				List<Expression> argExpressions = new ArrayList<Expression>(args.size());
				
				for (int j = 0; j < args.size(); j++) {
					ArgumentNode arg = (ArgumentNode)args.get(j);
					Expression expr = translateArgument(arg);
					argExpressions.add(expr);
				}
				
				// These five JSON names become aggregate expressions, but only if
				// FunctionRegistry also lists them.
				if (StringUtils.textEquals("JSON_EXTRACT", functionName)
						|| StringUtils.textEquals("JSON_COUNT", functionName)
						|| StringUtils.textEquals("JSON_SUM", functionName)
						|| StringUtils.textEquals("JSON_MIN", functionName)
						|| StringUtils.textEquals("JSON_MAX", functionName)) {
					return new AggregateExpression(function, functionName, argExpressions);
				} else {
					return new FunctionExpression(function, FunctionRegistry.names[i], argExpressions);
				}
			}
		}

		return new UnknownFunction();  
 	}
}
