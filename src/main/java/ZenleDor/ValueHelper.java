package ZenleDor;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDateTime;

/**
 * Converts values between text and the java.sql.Types types that SQL functions compute with.
 */
public class ValueHelper {
	public static final ValueHelper converter = new ValueHelper();

	public static Object createDate(int year, int month, int day) {
		return new DateTimeValue(1, LocalDateTime.of(year, month, day, 0, 0));
	}

	/** A time of day (on 1900-01-01) with its milliseconds. */
	public static DateTimeValue createDateTime(int hour, int minute, int second, int millis) {
		return new DateTimeValue(2, LocalDateTime.of(1900, 1, 1, hour, minute, second, millis * 1000000));
	}

	/** The value as text; null stays null. */
	public String toText(Object value) {
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value == null ? null : value.toString();
	}

	/** A number given as a number or as text; dflt for null. Other text throws. */
	public int toInt(Object value, int dflt) {
		if (value == null)
			return dflt;
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public Object convert(String text, int type, int length) {
		return convert(text, type, length, null);
	}

	/**
	 * The text as a value of a java.sql.Types type (the other types stay text); throws when it is
	 * not one. TIME text is read with format, or strictly when it is null.
	 */
	public Object convert(String text, int type, int length, TimeValue.Builder format) {
		if (text == null)
			return null;
		String t = text.trim();
		switch (type) {
		case Types.TINYINT:
			return Byte.valueOf(t);
		case Types.SMALLINT:
			return Short.valueOf(t);
		case Types.INTEGER:
			return Integer.valueOf(t);
		case Types.BIGINT:
			return Long.valueOf(t);
		case Types.REAL:
			return Float.valueOf(t);
		case Types.DOUBLE:
			return Double.valueOf(t);
		case Types.DECIMAL:
			return new BigDecimal(t);
		case Types.BOOLEAN:
			if (t.equals("1") || t.equalsIgnoreCase("true"))
				return Boolean.TRUE;
			if (t.equals("0") || t.equalsIgnoreCase("false"))
				return Boolean.FALSE;
			throw new IllegalArgumentException("The value '" + text + "' is not a boolean.");
		case Types.DATE:
			DateTimeValue d = convert(t, null);
			return createDate(d.getYear(), d.getMonth(), d.getDay());
		case Types.TIME:
			return TimeValue.parse(t, format == null ? TimeValue.createFormatter() : format);
		case Types.TIMESTAMP:
			return convert(t, null);
		default:
			return text;
		}
	}

	/**
	 * The value as a timestamp: date text (see DateParser.parse) or time text (on 1900-01-01);
	 * dflt for null.
	 */
	public DateTimeValue convert(Object value, DateTimeValue dflt) {
		if (value == null)
			return dflt;
		if (value instanceof DateTimeValue)
			return (DateTimeValue) value;
		String text = toText(value);
		try {
			return new DateTimeValue(3, DateParser.parse(text).getLocalDateTime());
		} catch (RuntimeException e) {
			TimeValue.Builder lenient = TimeValue.createFormatter();
			lenient.strict = false;
			TimeValue tv = TimeValue.parse(text, lenient);
			return new DateTimeValue(3, LocalDateTime.of(1900, 1, 1, tv.getHour(), tv.getMinute(), tv.getSecond(), (int) tv.getTicks()));
		}
	}
}
