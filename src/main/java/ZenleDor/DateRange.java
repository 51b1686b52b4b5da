/*
 * Routes BaseDateRange's name, start and end to three abstract hooks, so a subclass gives a key
 * name, nextYearStart as the start bound and yearAfterNextStart as the end bound.
 */
package ZenleDor;

/**
 * A BaseDateRange under the names NextYearDateRange uses.
 */
public abstract class DateRange extends BaseDateRange {
	protected final DateRangeContext context;

	protected DateRange(DateRangeContext context) {
		super(context);
		this.context = context;
	}

	public abstract String keyName();

	public abstract TypedValue nextYearStart();

	public abstract TypedValue yearAfterNextStart();

	@Override
	public String getName() {
		return keyName();
	}

	@Override
	public FieldValue getStartValue() {
		return nextYearStart();
	}

	@Override
	public FieldValue getEndValue() {
		return yearAfterNextStart();
	}
}
