package ZenleDor;

public interface EvaluationContext extends EvalContext {
}
