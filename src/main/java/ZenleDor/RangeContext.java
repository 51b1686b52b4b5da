package ZenleDor;

/**
 * Where a date range writes its bounds: as ISO text, yyyy-MM-dd'T'HH:mm:ss, unless the context
 * writes them otherwise.
 */
public interface RangeContext {
	/** The formatter of the bounds: the context itself. */
	default RangeContext getDefault() {
		return this;
	}

	default String toValue(DateParser date) {
		return date.format("yyyy-MM-dd'T'HH:mm:ss");
	}
}
