package ZenleDor;

/**
 * How filters are merged: ValuePropagation carries the values one side allows into the other.
 */
public enum PropagationMode {
	ValuePropagation
}
