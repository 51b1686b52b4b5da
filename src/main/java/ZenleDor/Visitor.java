package ZenleDor;

/**
 * Called with a result that accepts it.
 */
public interface Visitor {
	void visit(ElementContext result);
}
