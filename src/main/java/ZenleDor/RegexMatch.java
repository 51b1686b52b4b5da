package ZenleDor;

import java.util.regex.Matcher;

/**
 * The matches of a RegexPattern in a text.
 */
public class RegexMatch {
	private final Matcher matcher;

	RegexMatch(Matcher matcher) {
		this.matcher = matcher;
	}

	public boolean find() {
		return matcher.find();
	}

	public String group(int i) {
		return matcher.group(i);
	}
}
