package ZenleDor;

/**
 * Values that stand for no value: UNKNOWN is a column value a write leaves unset.
 */
public enum SpecialValues {
	UNKNOWN
}
