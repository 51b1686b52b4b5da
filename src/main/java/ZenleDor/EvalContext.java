package ZenleDor;

/**
 * What a function reads while it computes a value: the options of the statement and the
 * converters of text to values.
 */
public interface EvalContext {
	Options getOptions();

	default ValueHelper getConverter() {
		return ValueHelper.converter;
	}

	default ValueHelper getNumberConverter() {
		return ValueHelper.converter;
	}
}
