package ZenleDor;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time with its UTC offset: one read from text keeps the offset it was written with,
 * one without an offset is in local time (or UTC). format takes .NET-style patterns.
 */
public class DateParser implements Comparable<DateParser> {
	/** ISO-8601 date and time, "T" or a space between, seconds and fraction optional, offset optional (Z, +05:00, +0500, +05). */
	private static final DateTimeFormatter ISO = new DateTimeFormatterBuilder()
			.parseCaseInsensitive()
			.appendPattern("uuuu-MM-dd'T'HH:mm[:ss]")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
			.appendPattern("[XXX][XX][X]")
			.toFormatter(Locale.US);

	private ZonedDateTime value;

	/** Now, in local time. */
	public DateParser() {
		this(ZonedDateTime.now().truncatedTo(ChronoUnit.MILLIS));
	}

	/** The date and time given, in local time. */
	public DateParser(int year, int month, int day, int hour, int minute, int second) {
		this(ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneId.systemDefault()));
	}

	private DateParser(ZonedDateTime value) {
		this.value = value;
	}

	public static DateParser now() {
		return new DateParser();
	}

	public static DateParser parse(String text) {
		return parse(text, false, true);
	}

	/**
	 * Reads ISO-8601 text (a date, date and time, with or without an offset; also yyyy-MM). utc
	 * reads text without an offset as UTC instead of local time; lenient also takes the patterns
	 * of DateFormats (MM/dd/yyyy, yyyy/MM/dd HH:mm:ss ...). Throws OperationException on other text.
	 */
	public static DateParser parse(String text, boolean utc, boolean lenient) {
		String s = text == null ? "" : text.trim();
		ZoneId zone = utc ? ZoneOffset.UTC : ZoneId.systemDefault();
		try {
			if (s.matches("\\d{4}-\\d{2}"))
				return new DateParser(YearMonth.parse(s).atDay(1).atStartOfDay(zone));
			if (s.matches("\\d{4}-\\d{2}-\\d{2}"))
				return new DateParser(LocalDate.parse(s).atStartOfDay(zone));
			if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d.*"))
				s = s.substring(0, 10) + "T" + s.substring(11);
			TemporalAccessor t = ISO.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
			if (t instanceof OffsetDateTime)
				return new DateParser(((OffsetDateTime) t).toZonedDateTime());
			return new DateParser(((LocalDateTime) t).atZone(zone));
		} catch (RuntimeException e) {
			// not ISO-8601; tried with the patterns below when lenient
		}
		if (lenient && !s.isEmpty()) {
			try {
				return new DateParser(DateFormats.parse(s, null, Locale.US).atZone(zone));
			} catch (Exception e) {
				// no pattern fits; each is tried as a date alone next
			}
			for (String p : DateFormats.DATE_PATTERNS) {
				try {
					return new DateParser(LocalDate.parse(s, DateTimeFormatter.ofPattern(p, Locale.US)).atStartOfDay(zone));
				} catch (RuntimeException e) {
					// the next pattern
				}
			}
		}
		throw new OperationException("DateParser", "Invalid date: " + text);
	}

	/**
	 * Formats with a .NET-style pattern: yyyy MM dd HH hh mm ss as usual, f (F) fractions of a
	 * second (fff milliseconds), zzz the offset as +05:00 (z, zz as +05), tt AM/PM, '...' and "..."
	 * literals. An unquoted Z is a literal Z, and the time is then written in UTC so that it is true.
	 */
	public String format(String pattern) {
		StringBuilder java = new StringBuilder();
		boolean utc = false;
		for (int i = 0; i < pattern.length(); ) {
			char c = pattern.charAt(i);
			int run = 1;
			while (i + run < pattern.length() && pattern.charAt(i + run) == c)
				run++;
			if (c == '\'' || c == '"') {
				int end = pattern.indexOf(c, i + 1);
				if (end < 0)
					end = pattern.length();
				literal(java, pattern.substring(i + 1, end));
				i = end + 1;
				continue;
			}
			if ("yMdHhms".indexOf(c) >= 0)
				java.append(String.valueOf(c).repeat(run));
			else if (c == 'f' || c == 'F')
				java.append("S".repeat(run));
			else if (c == 'z')
				java.append(run >= 3 ? "xxx" : "x");
			else if (c == 't')
				java.append('a');
			else if (c == 'Z') {
				literal(java, "Z".repeat(run));
				utc = true;
			} else
				literal(java, String.valueOf(c).repeat(run));
			i += run;
		}
		ZonedDateTime v = utc ? value.withZoneSameInstant(ZoneOffset.UTC) : value;
		return DateTimeFormatter.ofPattern(java.toString(), Locale.US).format(v);
	}

	private static void literal(StringBuilder java, String text) {
		if (!text.isEmpty())
			java.append('\'').append(text.replace("'", "''")).append('\'');
	}

	/**
	 * Moves the time by a number of seconds, the precision of the API's timestamps: the UpdatedAt
	 * filter turns EQ into the bounds value-1 .. value+1, and LE, GE into a bound one second wider.
	 */
	public void add(int seconds) {
		value = value.plusSeconds(seconds);
	}

	/** Moves the date by a number of calendar days, keeping the time of day. */
	public void addDays(int days) {
		value = value.plusDays(days);
	}

	/** Moves the date by calendar months; a day the month lacks becomes its last day. */
	public void addMonths(int months) {
		value = value.plusMonths(months);
	}

	public int getYear() {
		return value.getYear();
	}

	public int getMonth() {
		return value.getMonthValue();
	}

	/** The date and time as written in its offset. */
	public LocalDateTime getLocalDateTime() {
		return value.toLocalDateTime();
	}

	public void shiftDays(int days) { addDays(days); }
	public void shift(int days) { addDays(days); }

	/**
	 * The days from other to this date (negative when other is later). Mode 0 counts whole elapsed
	 * days of 24 hours; any other mode counts calendar dates, in this date's offset.
	 */
	public int daysBetween(DateParser other, int mode) {
		if (mode == 0)
			return (int) Duration.between(other.value.toInstant(), value.toInstant()).toDays();
		return (int) ChronoUnit.DAYS.between(other.value.withZoneSameInstant(value.getZone()).toLocalDate(), value.toLocalDate());
	}

	@Override
	public int compareTo(DateParser other) {
		return value.toInstant().compareTo(other.value.toInstant());
	}

	public Date getTime() {
		return Date.from(value.toInstant());
	}

	/** ISO-8601 with the offset, e.g. 2024-01-31T10:00:00-05:00; parse reads it back. */
	@Override
	public String toString() {
		return format("yyyy-MM-dd'T'HH:mm:sszzz");
	}
}
