package ZenleDor;

/**
 * Turns text read from a response into the value of a column type, the type given as its
 * java.sql.Types code in a char (']' = 93 TIMESTAMP, '[' = 91 DATE).
 */
public class TypeConverters {
	public static final TypeConverters DEFAULT = new TypeConverters();

	/**
	 * A TIMESTAMP or DATE becomes a DateParser (a DATE at the start of its day), or null when the
	 * text is empty or no date; other types keep the text. Flag 1 reads text without an offset as
	 * UTC, else as local time.
	 */
	public Object convert(String value, char type, int flags) {
		if (type != ']' && type != '[')
			return value;
		if (StringUtils.isEmpty(value))
			return null;
		boolean utc = (flags & 1) != 0;
		try {
			DateParser d = DateParser.parse(value, utc, true);
			return type == '[' ? DateParser.parse(d.format("yyyy-MM-dd"), utc, false) : d;
		} catch (MarketoException e) {
			return null;
		}
	}

	public Object parseAt(String value, char type, int flags) { return convert(value, type, flags); }
	public Object parse(String value, char type, int flags) { return convert(value, type, flags); }
}
