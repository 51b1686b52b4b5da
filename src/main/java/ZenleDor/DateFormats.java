/*
 * Parses date-time strings by trying formatters in a fixed order, and formats LocalDateTime
 * values, with DateTimeFormatter objects cached per thread. parse first tries the formatter that
 * last succeeded for a value of the same length. It then tries the caller's patterns and then
 * DATE_PATTERNS, and caches whichever works under that length. formatWithLocale caches by pattern
 * string instead. Both caches rebuild a cached formatter with the requested locale when it differs
 * and store it back, so each key keeps only the latest locale.
 */
package ZenleDor;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.Locale;

public class DateFormats {
  public static final TypeConverters STANDARD = TypeConverters.DEFAULT;

  /**
   * Per-thread maps need no locking; parse keys are value lengths, format keys are pattern
   * strings.
   */
  private static ThreadLocal<HashMap> parseCache = new ThreadLocal<HashMap>();
  private static ThreadLocal<HashMap> formatCache = new ThreadLocal<HashMap>();
  /**
   * Tried in order after any caller patterns. The first one that parses the whole value wins and
   * is remembered for that length.
   */
  protected static final String[] DATE_PATTERNS = new String[]{
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyyMMdd'T'HHmmss",
    "yyyy-MM-dd'T'HH:mm:ss.SSS",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd'T'HHmmss.SSS",
    "yyyy-MM-dd'T'HH:mm",
    "yyyy-MM-dd hh:mm:ss.SSS a",
    "yyyy-MM-dd hh:mm:ss a",
    "MM/dd/yy hh:mm:ss.SSS a",
    "MM/dd/yy HH:mm:ss.SSS a",
    "MM/dd/yy HH:mm:ss a",
    "MM/dd/yy hh:mm:ss a",
    "MM/dd/yy HH:mm:ss.SSS",
    "MM/dd/yy HH:mm:ss",
    "MM/dd/yy HH:mm",
    "MM/dd/yy",
    "MM/dd/yyyy hh:mm:ss.SSS a",
    "MM/dd/yyyy hh:mm:ss a",
    "MM/dd/yyyy HH:mm:ss.SSS a",
    "MM/dd/yyyy HH:mm:ss a",
    "MM/dd/yyyy HH:mm:ss.SSS",
    "MM/dd/yyyy HH:mm:ss",
    "MM/dd/yyyy HH:mm",
    "MM/dd/yyyy",
    "MMM dd, yyyy",
    "MMM dd yyyy",
    "MMM dd yyyy hh:mma",
    "MMM dd yyyy hh:mm a",
    "MMM dd HH:mm",
    "yyyy-MM-dd HH:mm:ss.SSS",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd HHmmss.SSS",
    "yyyy-MM-dd HH:mm",
    "yyyy-MM-dd",
    "yyyy/MM/dd HH:mm:ss",
    "yyyy/MM/dd'T'HH:mm:ss",
    "yyyy/MM/dd",
    "MM-dd-yy HH:mm:ss a",
    "MM-dd-yy HH:mm:ss",
    "MM-dd-yy HH:mm",
    "MM-dd-yy",
    "MM-dd-yyyy hh:mm:ss a",
    "MM-dd-yyyy HH:mm:ss a",
    "MM-dd-yyyy HH:mm:ss",
    "MM-dd-yyyy HH:mm",
    "MM-dd-yyyy",
    "d-MMM-yy",
    "HH:mm:ss",
    "EEE dd MMM yyyy HH:mm:ss",
    "EEE, dd MMM yy HH:mm:ss",
    "EEE, MMM dd yy HH:mm:ss",
    "dd.MM.yyyy"
  };

  public static LocalDateTime parse(String value, String[] patternList, Locale loc) throws Exception {
    if (StringUtils.isNullOrEmpty(value)) {
      throw new WrappedException("The date value is null or empty");
    }
    
    int len = value.length();

    HashMap formatters = parseFormatters();
    // Example: a value shaped like yyyy-MM-dd, 10 characters, first reuses whatever formatter last
    // parsed a 10-character value on this thread.
    DateTimeFormatter currentFormat = (DateTimeFormatter) formatters.get(len);
    LocalDateTime date = null;

    //Check the cache
    if (currentFormat != null) {
      // The locale is compared by its string form; a rebuilt formatter replaces the cached one, so
      // alternating locales keep replacing each other.
      if (!StringUtils.safeEquals(currentFormat.getLocale().toString(), loc.toString())) {
        currentFormat = currentFormat.withLocale(loc);
        formatters.put(len, currentFormat);
      }

      try {
        // A failure here is swallowed and the pattern lists are scanned instead.
        date = parseValue(value, currentFormat);
      } catch (Exception ilpe) {
        //do nothing
      }
      if (date != null) {
        return date;
      }
    }

    //Checking preset pattern list
    if (patternList != null && patternList.length > 0) {
      for (int i = 0; i < patternList.length; i++) {
        String p = patternList[i];

        // These names are skipped and never parsed by this method.
        if (p.equals("UNIX") || p.equals("UNIXMILIS") || p.equals("UNIX_17") || p.equals("TICKS") || p.equals("FILETICKS")) {
          continue;
        }

        // An invalid pattern and a failed parse both land in the catch, so the loop just moves on
        // to the next pattern.
        try {
          currentFormat = DateTimeFormatter.ofPattern(p, loc);
          date = parseValue(value, currentFormat);
        } catch (Exception ilpe) {
          //do nothing
        }
        if (date != null) {
          if (currentFormat != null) {
            formatters.put(len, currentFormat);
          }
          return date;
        }
      }
    }

    //check against list of known formatters
    for (int i = 0; i < DATE_PATTERNS.length; i++) {
      try {
        currentFormat = DateTimeFormatter.ofPattern(DATE_PATTERNS[i], loc);
        date = parseValue(value, currentFormat);
      } catch (Exception ilpe) {
        //do nothing
      }
      if (date != null) {
        if (currentFormat != null) {
          formatters.put(len, currentFormat);
        }
        return date;
      }
    }
    // Reached only when every formatter fails; the value fills the message placeholder.
    throw ErrorFactory.create("", ErrorFactory.message("Error parsing LocalDateTime value [{0}]."), new Object[]{value});
  }

  /**
   * A date without a time is at midnight; a time without any date field is on 1900-01-01, as a
   * time of day is elsewhere. A date missing its year still fails.
   */
  private static LocalDateTime parseValue(String value, DateTimeFormatter format) {
    TemporalAccessor parsed = format.parse(value);
    // Checks what was resolved: a time of day first, then a month as the sign that a date was
    // present.
    if (!parsed.isSupported(ChronoField.NANO_OF_DAY)) {
      return LocalDate.from(parsed).atStartOfDay();
    }
    if (!parsed.isSupported(ChronoField.MONTH_OF_YEAR)) {
      return LocalTime.from(parsed).atDate(LocalDate.of(1900, 1, 1));
    }
    return LocalDateTime.from(parsed);
  }

  public static String format(LocalDateTime value, String pattern) {
    // Always Locale.US, so month names, day names and AM/PM markers come out in English.
    return DateFormats.formatWithLocale(value, pattern, Locale.US);
  }

  public static String formatWithLocale(LocalDateTime value, String pattern, Locale loc) {
    DateTimeFormatter format = null;
    HashMap formatters = formatFormatters();


    // Unlike parse, a new pattern is compiled and cached at once, and an invalid pattern makes
    // ofPattern throw IllegalArgumentException to the caller.
    if (formatters.containsKey(pattern)) {
      format = (DateTimeFormatter) formatters.get(pattern);
      if (!StringUtils.safeEquals(format.getLocale().toString(), loc.toString())) {
        format = format.withLocale(loc);
        formatters.put(pattern, format);
      }
    } else {
      format = DateTimeFormatter.ofPattern(pattern, loc);
      formatters.put(pattern, format);
    }

    return value.format(format);
  }

  //Memory Cache
  private static HashMap parseFormatters() {
    // Creates the map the first time each thread asks for it.
    if (parseCache.get() == null) {
      parseCache.set(new HashMap());
    }
    return parseCache.get();
  }

  private static HashMap formatFormatters() {
    if (formatCache.get() == null) {
      formatCache.set(new HashMap());
    }
    return formatCache.get();
  }
}
