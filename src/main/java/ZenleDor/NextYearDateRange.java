/*
 * Gives the NEXT_YEAR range bounds. A default-constructed CalendarDate is moved ahead one or two
 * years, and 00:00:00 on January 1 of that year is formatted by the context's formatter into a
 * DATETIME value.
 */
package ZenleDor;

class NextYearDateRange extends DateRange {
  public NextYearDateRange(DateRangeContext parent) { super(parent); }
  @Override
  public String keyName() { return "NEXT_YEAR"; }
  @Override
  public TypedValue nextYearStart() {
    CalendarDate today = new CalendarDate();
    today.addYears(1);
    CalendarDate date = new CalendarDate(today.getYear(), 1, 1, 0, 0, 0);
    return new TypedValue(ValueType.DATETIME, context.getDateFormatter().format(date));
  }
  @Override
  public TypedValue yearAfterNextStart() {
    CalendarDate today = new CalendarDate();
    today.addYears(2);
    CalendarDate date = new CalendarDate(today.getYear(), 1, 1, 0, 0, 0);
    return new TypedValue(ValueType.DATETIME, context.getDateFormatter().format(date));
  }
}
