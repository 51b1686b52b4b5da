package ZenleDor;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;

/**
 * A time of day to the nanosecond.
 */
public class TimeValue {
	private final LocalTime value;

	private TimeValue(LocalTime value) {
		this.value = value;
	}

	/** How time text is read: strict wants HH:mm:ss in range; else H:m with optional seconds. */
	public static class Builder {
		public boolean strict = true;
	}

	public static Builder createFormatter() {
		return new Builder();
	}

	public static TimeValue of(int hour, int minute, int second, int nanos) {
		return new TimeValue(LocalTime.of(hour, minute, second, nanos));
	}

	/** The time in text with an optional fraction of up to 9 digits; throws on other text. */
	public static TimeValue parse(String text, Builder format) {
		DateTimeFormatter f = new DateTimeFormatterBuilder().appendPattern(format.strict ? "HH:mm:ss" : "H:m[:s]")
				.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd().toFormatter()
				.withResolverStyle(format.strict ? ResolverStyle.STRICT : ResolverStyle.LENIENT);
		return new TimeValue(LocalTime.parse(text.trim(), f));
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

	/** The nanoseconds of the second. */
	public long getTicks() {
		return value.getNano();
	}

	/** HH:mm:ss with the fraction's digits when there is one. */
	@Override
	public String toString() {
		return value.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + (value.getNano() == 0 ? "" : "." + String.format("%09d", value.getNano()).replaceAll("0+$", ""));
	}
}
