package ZenleDor;

import java.util.List;

/**
 * Rule that runs its parent rule after itself and collects the errors raised.
 *
 */
public abstract class ChainedRule implements Rule {

  /** Parent rule which will be executed after the current element */
  protected final ChainedRule parent;
  /** List of all exceptions that will be caught during the execution */
  protected final List<Exception> errors;

  protected ChainedRule(final ChainedRule parent, final List<Exception> errors) {
    this.parent = parent;
    this.errors = errors;
  }

  /**
   * Execute chained rules. The parent rule is skipped when a fatal error was raised.
   *
   * @param selectQuery selectQuery has the metadata being visited
   * @param context the context of the visit including the visited object's parent
   */
  public void executeWithParent(final SelectQuery selectQuery, final VisitContext context) {
    // Non-fatal exceptions are recorded, or dropped when errors is null, and are never rethrown.
    Exception exception = null;
    try {
      execute(selectQuery, context);
    } catch (final Exception e) {
      exception = e;
      if (errors != null) {
        errors.add(e);
      }
    } finally {
      // Running the parent in finally means it still runs after a failure unless that failure is
      // fatal. Recursion depth equals the chain length.
      if (parent != null && !ExceptionUtils.isFatal(exception)) {
        parent.executeWithParent(selectQuery, context);
      }
    }
  }

  @Override
  public abstract void execute(SelectQuery selectQuery, VisitContext context) throws Exception;
}
