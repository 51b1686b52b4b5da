package ZenleDor;

/**
 * A date and time in local time that moves by whole years.
 */
public class CalendarDate extends DateParser {
	public CalendarDate() {
	}

	public CalendarDate(int year, int month, int day, int hour, int minute, int second) {
		super(year, month, day, hour, minute, second);
	}

	public void addYears(int years) {
		addMonths(12 * years);
	}
}
