/*
 * A range named NEXT_MONTH running from midnight on the first of next month to midnight on the
 * first of the month after. Each call works it out again from a fresh DateParser taken as the
 * current date. Example: during March the start is 1 April 00:00 and the end is 1 May 00:00.
 */
package ZenleDor;

class NextMonthDateRange extends BaseDateRange {

	
	
	/**
	 * Public Methods
	 */
	
	
	public NextMonthDateRange(RangeContext context) {
		super(context);
	}
	
	@Override
	public String getName() {
		return "NEXT_MONTH";
	}

	@Override
	public FieldValue getStartValue() {
		DateParser now = new DateParser();
		now.addMonths(1);
		DateParser start = new DateParser(now.getYear(), now.getMonth(), 1, 0, 0, 0);
		return new FieldValue(ValueType.DATETIME, calendar.getDefault().toValue(start));
	}

	@Override
	public FieldValue getEndValue() {
		DateParser now = new DateParser();
		// The end is the first instant of the month after next, not the last day of next month.
		now.addMonths(2);
		DateParser end = new DateParser(now.getYear(), now.getMonth(), 1, 0, 0, 0);
		return new FieldValue(ValueType.DATETIME, calendar.getDefault().toValue(end));
	}
	
}
