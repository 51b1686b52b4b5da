package ZenleDor;

/**
 * <p>ParamVisitor interface.</p>
 *
 */
public interface ParamVisitor<R, P> {

  /**
   * <p>visit.</p>
   *
   * @param expr a {@link ParamExpression} object.
   * @param arg a P object.
   * @return a R object.
   * @throws Exception if any.
   */
  R visit(ParamExpression<P> expr,
    P arg)
    throws Exception;

}
