package ZenleDor;

/**
 * How much of a statement's result the source gives: none of it, or part of it (the rest is
 * worked out over its rows).
 */
public enum ResultMode {
	None, Partial
}
