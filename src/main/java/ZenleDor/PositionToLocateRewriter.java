package ZenleDor;

/*
 Rewrites POSITION function calls with two arguments as LOCATE calls
 with the same arguments.
*/	
final class PositionToLocateRewriter implements ExpressionRewriter {		
	@Override
	public ArgumentNode rewrite(InputField originalExpr) 
			throws Exception {
		// rewrite does not check the argument count. Only canRewrite limits it to two arguments.
		if(!StringUtil.equalsIgnoreCase("POSITION", originalExpr.getName()))
			return originalExpr;
		FunctionCall fc = (FunctionCall) originalExpr;
		// The DISTINCT flag and the alias are carried over to the LOCATE call.
		if(originalExpr.isDistinct()) { 
			// Distinct clause.
			return new FunctionCall("LOCATE", fc.getAlias(), fc.getDistinct(), fc.getArguments());
		} else {
			return new FunctionCall("LOCATE", fc.getAlias(), fc.getArguments());
		}
		
	}

	@Override
	public boolean canRewrite(InputField originalExpr) {
		if(!(originalExpr instanceof FunctionCall))
			return false;
		FunctionCall fc = (FunctionCall) originalExpr;		
		// The name is compared ignoring case, so position(a, b) qualifies while a three-argument
		// call does not.
		return (StringUtil.equalsIgnoreCase("POSITION", fc.getName())) && 2 == fc.getArguments().size();			
	}
}
