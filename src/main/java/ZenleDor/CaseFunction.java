/*
 * Evaluates CASE over a flat argument array. A null first argument selects the searched form,
 * where each odd-indexed argument is a condition read as a boolean. Otherwise each odd-indexed
 * argument is compared for equality with the first. A match returns the argument right after it,
 * and an even argument count adds a trailing ELSE result.
 */
package ZenleDor;

class CaseFunction extends SqlFunctionBase {
  private static ValueComparer compare = new ValueComparer();
  
  private boolean deterministic;
  
  public CaseFunction() { this(false); }
  
  public CaseFunction(boolean deterministic) {
    super("CASE", -99, 1, 255);
    this.deterministic = deterministic;
  }
  
  @Override
  public Object evaluate(EvalContext ev, Object[] params) throws Exception {
    if (params.length > 0) {
      // An even argument count means the last argument is the ELSE value
      boolean hasElse = (params.length % 2 == 0);
      // With five arguments there is no ELSE and lastIndex is 4. With six, the sixth is the ELSE
      // and lastIndex is still 4, so the pairs tested are (1,2) and (3,4) in both cases.
      int lastIndex = hasElse ? (params.length - 2) : (params.length - 1);
      if (params[0] == null) {
        for (int i = 1; i <= lastIndex; i += 2) {
          boolean testOk = false;
          try {
            // A condition that is null or cannot be converted counts as false instead of failing
            // the call.
            testOk = StringUtil.toBoolean(params[i].toString(), false);
          } catch (Exception e) {}
          if (testOk)
            return params[i + 1]; 
        } 
      } else {
        Object test = params[0];
        for (int i = 1; i <= lastIndex; i += 2) {
          if (compare.matches(test, params[i], ComparisonOperator.EQUAL))
            return params[i + 1]; 
        } 
      } 
      return hasElse ? params[params.length - 1] : null;
    } 
    return null;
  }
  
  @Override
  public boolean isDeterministic() { return this.deterministic; }
}
