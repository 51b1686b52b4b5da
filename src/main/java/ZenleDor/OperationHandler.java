package ZenleDor;

/**
 * An operation an OperationRouter runs by name.
 */
public interface OperationHandler extends AdoStatement {
}
