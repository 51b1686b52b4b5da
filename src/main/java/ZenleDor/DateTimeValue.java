package ZenleDor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * A date (type 1), a time of day (type 2, on 1900-01-01) or a timestamp (type 3) in local time.
 * Ticks are 100 ns: getTicks is the part below the second, the (long) constructor counts them
 * from 1970-01-01 UTC.
 */
public class DateTimeValue {
	private LocalDateTime value;
	private final int type;

	DateTimeValue(int type, LocalDateTime value) {
		this.type = type;
		this.value = value;
	}

	public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int millis) {
		this(3, LocalDateTime.of(year, month, day, hour, minute, second, millis * 1000000));
	}

	public DateTimeValue(long ticks) {
		this(3, LocalDateTime.ofInstant(Instant.ofEpochSecond(Math.floorDiv(ticks, 10000000L), Math.floorMod(ticks, 10000000L) * 100), ZoneId.systemDefault()));
	}

	public int getYear() {
		return value.getYear();
	}

	public int getMonth() {
		return value.getMonthValue();
	}

	public int getDay() {
		return value.getDayOfMonth();
	}

	public int getHour() {
		return value.getHour();
	}

	public int getMinute() {
		return value.getMinute();
	}

	public int getSecond() {
		return value.getSecond();
	}

	/** The milliseconds of the second. */
	public int getFraction() {
		return value.getNano() / 1000000;
	}

	public long getTicks() {
		return value.getNano() / 100;
	}

	public void setTicks(long ticks) {
		value = value.withNano((int) (ticks * 100));
	}

	public int getType() {
		return type;
	}

	public Date toJavaDate() {
		return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
	}

	/** Formats with yyyy MM dd HH mm ss; f digits are fractions of the second (fff milliseconds). */
	public String format(String pattern) {
		return DateTimeFormatter.ofPattern(pattern.replace('f', 'S')).format(value);
	}

	/** yyyy-MM-dd, HH:mm:ss or both, with the fraction's digits when there is one. */
	@Override
	public String toString() {
		String fraction = getTicks() == 0 ? "" : "." + String.format("%07d", getTicks()).replaceAll("0+$", "");
		String time = format("HH:mm:ss") + fraction;
		return type == 1 ? format("yyyy-MM-dd") : type == 2 ? time : format("yyyy-MM-dd ") + time;
	}
}
