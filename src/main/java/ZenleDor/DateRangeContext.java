package ZenleDor;

/**
 * A RangeContext under the names DateRange's subclasses use.
 */
public interface DateRangeContext extends RangeContext {
	default DateRangeContext getDateFormatter() {
		return this;
	}

	default String format(DateParser date) {
		return getDefault().toValue(date);
	}
}
