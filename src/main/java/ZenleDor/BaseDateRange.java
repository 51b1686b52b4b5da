package ZenleDor;

/**
 * A named range of dates (NEXT_MONTH ...) whose bounds move with today's date.
 */
public abstract class BaseDateRange {
	protected final RangeContext calendar;

	protected BaseDateRange(RangeContext calendar) {
		this.calendar = calendar;
	}

	public abstract String getName();

	/** The first moment of the range. */
	public abstract FieldValue getStartValue();

	/** The first moment after the range. */
	public abstract FieldValue getEndValue();
}
