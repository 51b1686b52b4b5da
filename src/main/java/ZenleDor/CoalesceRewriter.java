package ZenleDor;

/**
 * Rewrite COALESCE function to GENERIC CASE statement.
 * <pre>
 *   <code>
 *     COALESCE(a,b,c) ===> CASE WHEN a IS NOT NULL THEN a
 *                               WHEN b IS NOT NULL THEN b
 *                               ELSE c
 *      </code>
 * </pre>
 */
final class CoalesceRewriter implements ExpressionRewriter {

  @Override
  public ArgumentNode rewrite(final InputField field) throws Exception {
    // Fields that are not COALESCE are returned unchanged.
    if (!StringUtils.equalsIgnoreCase("COALESCE", field.getName())) {
      return field;
    }

    // The layout is [null, test1, value1, test2, value2, ..., last]. COALESCE(a,b,c) gives [null,
    // a IS NOT NULL, a, b IS NOT NULL, b, c].
    final ArgumentList<ArgumentNode> caseArguments = new ArgumentList<ArgumentNode>();
    // first argument is null to make this case GENERIC.
    caseArguments.add(null);

    final FunctionCall coalesce = (FunctionCall) field;
    // The last argument gets no test and becomes the ELSE branch. With no arguments, get(-1) would
    // throw, which canRewrite prevents.
    for (int i = 0; i < coalesce.getArguments().size() - 1; i++) {
      final ArgumentNode arg = coalesce.getArguments().get(i);
      caseArguments.add(new ComparisonExpression(arg, ComparisonOperator.IS_NOT, new FieldValue(Value.nullValue())));
      caseArguments.add(arg);
    }
    caseArguments.add(coalesce.getArguments().get(coalesce.getArguments().size() - 1));

    // The alias is kept so the output column name does not change.
    if (coalesce.hasAlias()) {
      return new FunctionCall("CASE", coalesce.getAlias(), caseArguments);
    }
    return new FunctionCall("CASE", caseArguments);

  }

  @Override
  public boolean canRewrite(final InputField field) {
    if (!(field instanceof FunctionCall)) {
      return false;
    }
    final FunctionCall function = (FunctionCall) field;
    // only coalesce with multiple arguments should be rewrited.
    return StringUtils.equalsIgnoreCase("COALESCE", function.getName()) && function.getArguments().size() > 1;
  }
}
