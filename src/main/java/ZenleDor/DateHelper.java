package ZenleDor;

/**
 * The date converter (see TypeConverters) under the name the bulk extractor uses.
 */
public class DateHelper {
	public static final TypeConverters PARSER = TypeConverters.DEFAULT;
}
