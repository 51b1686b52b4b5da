/*
 * Compiles the pattern once, then matches it against each text given, with empty as the default
 * text.
 */
package ZenleDor;

import java.util.regex.Pattern;

/**
 * A regular expression (java.util.regex).
 */
public class RegexPattern {
	private final Pattern pattern;

	public RegexPattern(String regex) {
		// A bad regex fails here with PatternSyntaxException.
		pattern = Pattern.compile(regex);
	}

	public RegexMatch matcher(String text) {
		return new RegexMatch(pattern.matcher(StringUtils.valueOrDefault(text, "")));
	}
}
