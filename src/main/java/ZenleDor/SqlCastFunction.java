/*
 * Evaluates SQL CAST: the first argument is the value and the second names the target type, with
 * optional third and fourth arguments read as precision, scale or fractional-second digits
 * depending on the type. resolveTargetType folds the many type spellings into one name per group
 * and looks up its code; evaluate then branches on that code, falling back to rendering the value
 * as text and converting it. Time results are truncated to the requested digits by applyScale.
 * parseCastArgs runs the same type, scale and length lookup on a parsed call whose arguments are
 * evaluated on their own.
 */
package ZenleDor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Types;

public class SqlCastFunction extends SqlFunctionBase {
    /**
     * Reported by isDeterministic; false unless the constructor is given true.
     */
    private boolean deterministic = false;
    /**
     * Lenient time formatter built on first use by getFormatter and reused by later calls on this
     * instance.
     */
    private TimeValue.Builder cachedFormatter;

    public SqlCastFunction() {
        this(false);
    }

    public SqlCastFunction(boolean deterministic) {
        super("CAST", -99, 2, 255);
        this.deterministic = deterministic;
    }

    @Override
    public Object evaluate(EvalContext ctx, Object[] values) throws Exception {
        // Fewer than two arguments means no target type, so the cast yields null; a null input
        // value also yields null.
        if (values == null || values.length <= 1) {
            return null;
        }

        int targetType = resolveTargetType(values);
        int length = getLength(values);

        Object inputValue = values[0];
        if (inputValue == null) {
            return null;
        }

        // A DATE cast of a non-date value renders it as text and parses that as a timestamp, then
        // keeps only year, month and day.
        if (targetType == Types.DATE) {
            if (!(inputValue instanceof DateTimeValue)) {
                String text = ValueHelper.converter.toText(inputValue);
                inputValue = ValueHelper.converter.convert(text, Types.TIMESTAMP, 0);
            }

            DateTimeValue dtv = (DateTimeValue) inputValue;
            return ValueHelper.createDate(dtv.getYear(), dtv.getMonth(), dtv.getDay());
        }

        if (targetType == Types.TIME) {
            // The UseRSBTime option, false when unset, decides whether applyScale returns a
            // TimeValue or a DateTimeValue.
            boolean useRSBTime = this.getBooleanOption(ctx.getOptions(), ConnectorOption.UseRSBTime, false);
            if (inputValue instanceof TimeValue || inputValue instanceof DateTimeValue) {
                return applyScale(inputValue, length, useRSBTime);
            }

            String text = ValueHelper.converter.toText(inputValue);
            // Text is first tried as a TIME through the context converter; if that throws for any
            // reason, the shared converter parses it as a TIMESTAMP instead.
            try {
                return applyScale(ctx.getConverter().convert(text, Types.TIME, length, null), length, useRSBTime);
            } catch (Exception ignored) {
                return applyScale(ValueHelper.converter.convert(text, Types.TIMESTAMP, length), length, useRSBTime);
            }
        }

        if (targetType == Types.TIMESTAMP) {
            if (inputValue instanceof DateTimeValue) {
                DateTimeValue dtv = (DateTimeValue) inputValue;
                // Values of type code 2, which the VARCHAR branch formats as a bare time of day,
                // are moved onto 1900-01-01 keeping their time and fraction.
                if (dtv.getType() == 2) {
                    inputValue = new DateTimeValue(1900, 1, 1, dtv.getHour(), dtv.getMinute(), dtv.getSecond(), dtv.getFraction());
                }
            } else if (inputValue instanceof TimeValue) {
                TimeValue tv = (TimeValue) inputValue;
                inputValue = new DateTimeValue(1900, 1, 1, tv.getHour(), tv.getMinute(), tv.getSecond(), tv.getFraction());
            } else {
                boolean hasTimePart = false;
                if (inputValue instanceof String) {
                    try {
                        // a string that parses as a time gets the date 1900-01-01
                        TimeValue.parse((String) inputValue, getFormatter());
                        hasTimePart = true;
                    } catch (Exception ignored) { }
                }
                // Strings that failed the time parse above keep hasTimePart false and, like all
                // other values here, are converted with their own date.
                inputValue = ctx.getConverter().convert(inputValue, (DateTimeValue) null);
                if (hasTimePart) {
                    DateTimeValue dtvTemp = (DateTimeValue) inputValue;
                    inputValue = new DateTimeValue(1900, 1, 1, dtvTemp.getHour(), dtvTemp.getMinute(), dtvTemp.getSecond(), dtvTemp.getFraction());
                }
            }

            // The third argument gives the fractional-second digits to keep; -1, also the result
            // when it is absent, keeps the value unchanged, as does anything above 7.
            int maxMillisecs = -1;
            if (values.length >= 3) {
                maxMillisecs = intParser.toInt(values[2], -1);
            }

            if (maxMillisecs > 7) {
                return inputValue;
            } else if (maxMillisecs > 3) {
                DateTimeValue dtv = (DateTimeValue) inputValue;
                long ticks = dtv.getTicks();
                int roundTicks = (int) (Math.pow(10d, (7 - maxMillisecs)));
                ticks = (ticks / roundTicks) * roundTicks;
                dtv.setTicks(ticks);
                return inputValue;
            } else {
                // From 0 to 3 digits the Java milliseconds are truncated instead, so 2 digits
                // rounds down to a multiple of 10 ms, and the result is rebuilt from milliseconds
                // times 10000 ticks.
                if (maxMillisecs > -1) {
                    DateTimeValue dtv = (DateTimeValue) inputValue;
                    long milli = dtv.toJavaDate().getTime();
                    int roundTicks = (int) (Math.pow(10d, (3 - maxMillisecs)));

                    milli = (milli / roundTicks) * roundTicks;
                    return new DateTimeValue(milli * 10000L);
                }

                return inputValue;
            }
        }

        if (targetType == Types.DECIMAL) {
            // For DECIMAL the third argument is the precision and the fourth the scale, which
            // getLength returned as length; a scale above the precision is rejected before the
            // value is read.
            int precision = getScale(values);
            if (length > precision) {
                throw SqlErrors.create("CAST", "The scale should be less than or equal to the precision.", new Object[0]);
            }

            if (precision > -1) {
                String value = ValueHelper.converter.toText(inputValue);
                // Empty or null text casts to zero.
                if (value == null || value.equals("")) {
                    return BigDecimal.ZERO;
                }

                // integerDigits counts digits before the point, skipping a leading minus; a lone 0
                // before the point counts as none, so 0.5 and -0.5 have 0 integer digits and
                // 123.45 has 3.
                int integerDigits = 0;
                boolean isNegative = false;
                boolean beforeDot = true;
                if (value.charAt(0) == '-') {
                    isNegative = true;
                }
                int i = isNegative ? 1 : 0;
                int strLen = value.length();

                for (; i < strLen; i++) {
                    if (value.charAt(i) == '.') {
                        // a single leading zero is not counted as an integer digit
                        if (integerDigits == 1 && (i - 1 >= 0) && value.charAt(i - 1) == '0') {
                            integerDigits = 0;
                        }
                        beforeDot = false;
                    } else if (beforeDot) {
                        integerDigits++;
                    }
                }

                // Example: '123.456' as DECIMAL(5,2) has 3 integer digits, fits precision 5, and
                // scale 2 is within 5 - 3, so it becomes 123.46 after HALF_UP rounding; scale 3
                // would fail with the invalid scale error.
                if (precision >= integerDigits) {
                    BigDecimal bigDecimal = (BigDecimal) ctx.getNumberConverter().convert(value, targetType, length, null);

                    // A missing scale counts as 0.
                    if (length == -1) {
                        length = 0;
                    }
                    if (length > (precision - integerDigits)) {
                        throw SqlErrors.create("CAST", "The scale '{0}' specified in the CAST function is invalid.",
                                new Object[]{Integer.valueOf(length)});
                    }

                    // AppendZeroSuffixToDecimal, true when unset, sets the result to exactly the
                    // requested scale; when false the converter's scale stays.
                    boolean appendZeroSuffix = StringUtils.parseBoolean(ctx.getOptions().getOption("AppendZeroSuffixToDecimal"), true);
                    if (appendZeroSuffix) {
                        bigDecimal = bigDecimal.setScale(length, RoundingMode.HALF_UP);
                    }
                    return bigDecimal;
                }

                throw SqlErrors.create("CAST", "The precision '{0}' specified in the CAST function is invalid.",
                        new Object[]{Integer.valueOf(precision)});
            } else {
                // Without a precision the value goes through the plain converter.
                String value = ValueHelper.converter.toText(inputValue);
                return ValueHelper.converter.convert(value, targetType, length);
            }
        }

        if (targetType == Types.BIGINT) {
            String value = ValueHelper.converter.toText(inputValue);
            BigDecimal bigDecimal = new BigDecimal(value);
            // Values with absolute value below 1 become 0; others are rounded to their integer
            // digit count, CEILING for negatives and FLOOR for positives, both of which drop the
            // fraction toward zero: -12.7 becomes -12 and 12.7 becomes 12.
            if (bigDecimal.abs().compareTo(BigDecimal.ONE) < 0) {
                bigDecimal = BigDecimal.ZERO;
            } else if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                bigDecimal = bigDecimal.round(new MathContext(bigDecimal.precision() - bigDecimal.scale(), RoundingMode.CEILING));
            } else {
                bigDecimal = bigDecimal.round(new MathContext(bigDecimal.precision() - bigDecimal.scale(), RoundingMode.FLOOR));
            }

            // longValueExact throws when the integer does not fit a long, which is reported as a
            // LONG cast error.
            try {
                return bigDecimal.longValueExact();
            } catch (Exception e) {
                throw FunctionErrors.create("Function",
                        FunctionErrors.format("The value '{0}' can't be cast to LONG.", new Object[]{value}), new Object[0]);
            }
        }

        if (targetType == Types.INTEGER) {
            String value = ValueHelper.converter.toText(inputValue);
            Double temp;
            try {
                // Text is parsed as a double, range-checked against int, then truncated toward
                // zero, so 3.9 becomes 3 and 3000000000 is rejected.
                temp = Double.parseDouble(value);
            } catch (Exception e) {
                throw FunctionErrors.create("Function",
                        FunctionErrors.format("The value '{0}' can't be cast to INTEGER.", new Object[]{value}), new Object[0]);
            }
            if ((temp < Integer.MIN_VALUE) || (temp > Integer.MAX_VALUE)) {
                throw FunctionErrors.create("Function",
                        FunctionErrors.format("The value '{0}' can't be cast to INTEGER.", new Object[]{value}), new Object[0]);
            } else {
                return temp.intValue();
            }
        }

        if (targetType == Types.SMALLINT) {
            String value = ValueHelper.converter.toText(inputValue);
            Float temp;
            try {
                // Same pattern through float and the short range; a parse failure is reported with
                // the parser's own message rather than a cast message.
                temp = Float.parseFloat(value);
            } catch (Exception e) {
                throw FunctionErrors.create("Function", ExceptionUtils.describe(e), new Object[0]);
            }
            if ((temp < Short.MIN_VALUE) || (temp > Short.MAX_VALUE)) {
                throw FunctionErrors.create("Function",
                        FunctionErrors.format("The value '{0}' can't be cast to SHORT", new Object[]{value}), new Object[0]);
            } else {
                return temp.shortValue();
            }
        }

        if (targetType == Types.VARCHAR) {
            if (inputValue instanceof DateTimeValue) {
                DateTimeValue dtv = (DateTimeValue) inputValue;
                // Type code 1 becomes yyyy-MM-dd and type code 2 a time of day, with .fff only
                // when the fraction is nonzero; other date-time values use the converter's text
                // form.
                if (1 == dtv.getType()) {
                    return dtv.format("yyyy-MM-dd");
                } else if (2 == dtv.getType()) {
                    if (dtv.getFraction() != 0)
                        return dtv.format("HH:mm:ss.fff");
                    else
                        return dtv.format("HH:mm:ss");
                } else {
                    return ValueHelper.converter.toText(dtv);
                }
            } else if (inputValue instanceof byte[]) {
                // Byte arrays are decoded as windows-1252 text.
                return new String((byte[]) inputValue, Charset.forName("windows-1252"));
            } else {
                return ValueHelper.converter.toText(inputValue);
            }
        }

        if (targetType == 66647) {
            // A trimmed 32-character text is split 8-4-4-4-12 and joined with hyphens; text of any
            // other length is returned trimmed but otherwise unchanged.
            String str = ValueHelper.converter.toText(inputValue).trim();
            if (str.length() == 32) {
                String part0 = str.substring(0, 8);
                String part1 = str.substring(8, 12);
                String part2 = str.substring(12, 16);
                String part3 = str.substring(16, 20);
                String part4 = str.substring(20);

                str = part0 + "-" + part1 + "-" + part2 + "-" + part3 + "-" + part4;
            }
            return str;
        }

        // All other target codes render the value as text and convert it with the shared
        // converter.
        String value = ValueHelper.converter.toText(inputValue);
        return ValueHelper.converter.convert(value, targetType, length);
    }

    @Override
    public boolean isDeterministic() {
        return deterministic;
    }

    /**
     * Evaluates the type, third and fourth arguments of a CAST call outside any row, passing null
     * or -1 to the evaluators, and returns type code, scale and length in that order; slot 0 stays
     * null as none of the lookups read it.
     */
    public static int[] parseCastArgs(FunctionCall call) throws Exception {
        SqlList params = call.getArguments();
        Object[] sqlParms = new Object[params.size()];

        if (params.size() >= 2) {
            sqlParms[1] = ((SqlNode) params.get(1)).getEvaluator().evaluate((String) null);
        }
        if (params.size() >= 3) {
            sqlParms[2] = ((SqlNode) params.get(2)).getEvaluator().evaluate(-1);
        }
        if (params.size() >= 4) {
            sqlParms[3] = ((SqlNode) params.get(3)).getEvaluator().evaluate(-1);
        }

        return new int[]{resolveTargetType(sqlParms), getScale(sqlParms), getLength(sqlParms)};
    }

    public static int resolveTargetType(Object[] values) throws Exception {
        // Datetime names are matched before the date prefix test, since every datetime name also
        // starts with date; real becomes float while float becomes double, binary types get their
        // own rejection and any other name is reported as unknown.
        String typename = StringUtils.normalize((String) values[1]);
        if (typename.equals("varchar") || typename.equals("string") || typename.equals("nvarchar") || typename.equals("nchar") || typename.equals("char")) {
            typename = "string";
        } else if (typename.equals("tinyint")) {
            typename = "tinyint";
        } else if (typename.equals("short") || typename.equals("smallint") || typename.equals("int16")) {
            typename = "short";
        } else if (typename.equals("int") || typename.equals("integer") || typename.equals("int32")) {
            typename = "int";
        } else if (typename.equals("long") || typename.equals("bigint") || typename.equals("int64")) {
            typename = "long";
        } else if (typename.equals("real")) {
            typename = "float";
        } else if (typename.equals("double") || typename.equals("float")) {
            typename = "double";
        } else if (typename.equals("decimal") || typename.equals("numeric") || typename.equals("number")) {
            typename = "decimal";
        } else if (typename.equals("bool") || typename.equals("boolean") || typename.equals("bit")) {
            typename = "boolean";
        } else if (typename.startsWith("datetime") || typename.equals("timestamp")) {
            typename = "datetime";
        } else if (typename.startsWith("date")) {
            typename = "date";
        } else if (typename.equals("time")) {
            typename = "time";
        } else if (typename.equals("guid") || typename.equals("uuid")) {
            typename = "uuid";
        } else if (typename.equals("binary") || typename.equals("varbinary") || typename.equals("longvarbinary")) {
            throw SqlErrors.create("sql:function", "{0} is not supported as a target type for CAST.", new Object[]{typename});
        } else {
            throw SqlErrors.create("sql:function", "Unknown datatype: {0}.", new Object[]{typename});
        }

        return TypeCodes.codeOf(typename);
    }

    public static int getScale(Object[] values) throws Exception {
        try {
            // Reads the third argument as an int, -1 when absent; any failure is rethrown as a
            // plain Exception carrying the described message.
            if (values.length < 3) {
                return -1;
            }

            return intParser.toInt(values[2], -1);
        } catch (Exception e) {
            throw new Exception(ExceptionUtils.describe(e));
        }
    }

    public static int getLength(Object[] values) throws Exception {
        try {
            // The target type is resolved again here, so an unknown type fails this call too.
            int targetType = resolveTargetType(values);
            // For TIMESTAMP and TIME the length comes from values[2]; for all others it comes from
            // values[3].
            if (targetType == Types.TIMESTAMP || targetType == Types.TIME) {
                if (values.length >= 3) {
                    return intParser.toInt(values[2], -1);
                }
                return -1;
            }
            if (values.length < 4) {
                return -1;
            }

            return intParser.toInt(values[3], -1);
        } catch (Exception e) {
            throw new Exception(ExceptionUtils.describe(e));
        }
    }

    /**
     * precision is the number of fractional-second digits to keep: -1 keeps all, 0 to 9 truncate,
     * above 9 keeps all nanoseconds, and below -1 is an error. Ticks are read as 100-nanosecond
     * units, so ticks % 10000000 * 100 is the sub-second part in nanoseconds.
     */
    private Object applyScale(Object obj, int precision, boolean useRSBTime) throws Exception {
        if (obj instanceof DateTimeValue) {
            DateTimeValue dtv = (DateTimeValue) obj;
            if (useRSBTime) {
                int nanos = 0;
                if (precision == -1) {
                    nanos = (int) (dtv.getTicks() % 10000000L) * 100;
                    return TimeValue.of(dtv.getHour(), dtv.getMinute(), dtv.getSecond(), nanos);
                } else if (precision > -1) {
                    nanos = (int) (dtv.getTicks() % 10000000L) * 100;
                    if (precision <= 9) {
                        // Example: precision 3 gives roundNanos 1000000, so 123456700 nanos become
                        // 123000000.
                        int roundNanos = (int) (Math.pow(10d, (9 - precision)));
                        nanos = (nanos / roundNanos) * roundNanos;
                    }

                    return TimeValue.of(dtv.getHour(), dtv.getMinute(), dtv.getSecond(), nanos);
                } else {
                    throw SqlErrors.create("CAST", "The scale value '{0}' is invalid in CAST function.",
                            new Object[]{Integer.valueOf(precision)});
                }
            } else {
                if (precision == -1) {
                    DateTimeValue ndtv = ValueHelper.createDateTime(dtv.getHour(), dtv.getMinute(), dtv.getSecond(), dtv.getFraction());
                    // With no precision the remainder below 10000 ticks is put back on top of the
                    // rebuilt value; a negative remainder is moved into 0..9999 by adding 10000.
                    long remains = dtv.getTicks() % 10000L;
                    if (remains != 0L) {
                        if (remains < 0L) {
                            remains = 10000L + remains;
                        }
                        ndtv.setTicks(dtv.getFraction() * 10000 + remains);
                    }
                    return ndtv;
                } else if (precision > -1) {
                    int nanos = (int) (dtv.getTicks() % 10000000L) * 100;
                    // A negative remainder is shifted into 0..999999999 before truncating.
                    if (nanos < 0) {
                        nanos = 1000000000 + nanos;
                    }
                    if (precision <= 9) {
                        int roundNanos = (int) (Math.pow(10d, (9 - precision)));
                        nanos = (nanos / roundNanos) * roundNanos;
                    }
                    // Example: precision 5 turns 123456700 nanos into 123450000; the fraction gets
                    // 123 and, as 450000 nanos remain, the ticks are set from 1234500.
                    DateTimeValue ndtv = ValueHelper.createDateTime(dtv.getHour(), dtv.getMinute(), dtv.getSecond(), nanos / 1000000);
                    if ((nanos % 1000000) > 0) {
                        ndtv.setTicks(nanos / 100);
                    }
                    return ndtv;
                } else {
                    throw SqlErrors.create("CAST", "The scale value '{0}' is invalid in CAST function.",
                            new Object[]{Integer.valueOf(precision)});
                }
            }
        } else if (precision == -1) {
            return obj;
        } else if (precision > -1) {
            TimeValue tv = (TimeValue) obj;
            // A TimeValue's ticks are read directly as nanoseconds here.
            int nanos = (int) tv.getTicks();

            if (precision <= 9) {
                int roundNanos = (int) (Math.pow(10d, (9 - precision)));
                nanos = (nanos / roundNanos) * roundNanos;
            }

            return TimeValue.of(tv.getHour(), tv.getMinute(), tv.getSecond(), nanos);
        } else {
            throw SqlErrors.create("CAST", "The scale value '{0}' is invalid in CAST function.",
                    new Object[]{Integer.valueOf(precision)});
        }
    }

    private TimeValue.Builder getFormatter() {
        // Created once, not strict, and shared by later calls on this instance.
        if (cachedFormatter == null) {
            cachedFormatter = TimeValue.createFormatter();
            cachedFormatter.strict = false;
        }
        return cachedFormatter;
    }
}
