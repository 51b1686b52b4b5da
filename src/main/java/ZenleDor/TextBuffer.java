/*
 * A StringBuilder behind a small API: set and format replace the text, clear empties it, and
 * append adds to it.
 */
package ZenleDor;

/** A text that is built and changed in place. */
class TextBuffer {
	private final StringBuilder text = new StringBuilder();

	/**
	 * setLength(0) before append replaces the text and keeps the builder's capacity.
	 */
	public void set(String s) {
		text.setLength(0);
		text.append(s);
	}

	public void clear() {
		text.setLength(0);
	}

	public void append(char c) {
		text.append(c);
	}

	public void append(String s) {
		text.append(s);
	}

	public int length() {
		return text.length();
	}

	public String getValue() {
		return text.toString();
	}

	/**
	 * The comparisons build the whole String from the builder on each call, so their cost grows
	 * with the text's length.
	 */
	public boolean startsWith(String s) {
		return getValue().startsWith(s);
	}

	public boolean endsWith(String s) {
		return getValue().endsWith(s);
	}

	public boolean contentEquals(String s) {
		return getValue().equals(s);
	}

	/** Replaces the text with String.format(pattern, args). */
	public void format(String pattern, Object... args) {
		set(String.format(pattern, args));
	}
}
