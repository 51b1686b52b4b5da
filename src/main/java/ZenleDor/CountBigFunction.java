/*
 * Declares a BIGINT function named COUNT_BIG whose evaluate returns the integer 1 for any
 * arguments.
 */
package ZenleDor;

import java.sql.Types;

class CountBigFunction
  extends FunctionBase
{
  public CountBigFunction(boolean deterministic)
  {
    super("COUNT_BIG", Types.BIGINT, deterministic);
  }
  
  @Override
  public Object evaluate(EvalContext p_ctx, Object[] p_args)
    throws Exception
  {
    return Integer.valueOf(1);
  }
}
