package ZenleDor;

public interface ExpressionContext extends EvalContext {
}
