/*
 * Rewrites every expression of a select query, splicing the arguments of each direct CONCAT
 * argument into the enclosing CONCAT call.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flattens nested CONCAT calls: CONCAT(a, CONCAT(b, c)) becomes CONCAT(a, b, c).
 */
class ConcatFlattenRule extends QueryRewriter {
	ConcatFlattenRule(VisitContext context, List<Exception> errors) {
		super(RuleType.ConcatFlatten, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) throws Exception {
		TreeUtils.replaceAll(query, (ParamVisitor<SqlNode, Object>) (expr, arg) -> {
			SqlNode node = expr.getNode();
			if (!isConcat(node))
				return node;
			List<ArgumentNode> args = new ArrayList<ArgumentNode>();
			// An aliased inner CONCAT stays whole; CONCAT(a, CONCAT(b, c)) yields a, b, c.
			for (ArgumentNode a : ((FunctionCall) node).getArguments())
				args.addAll(isConcat(a) && !((FunctionCall) a).hasAlias() ? ((FunctionCall) a).getArguments() : Arrays.asList(a));
			// An unchanged count returns the original node; two arguments becoming three builds a
			// new call.
			return args.size() == ((FunctionCall) node).getArguments().size() ? node : ((FunctionCall) node).withArguments(args);
		});
	}

	private static boolean isConcat(SqlNode node) {
		return node instanceof FunctionCall && ((FunctionCall) node).getName().equalsIgnoreCase("CONCAT");
	}
}
