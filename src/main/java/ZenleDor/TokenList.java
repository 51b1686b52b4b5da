package ZenleDor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Page tokens an extractor leaves in the state store ("tokenlist") for the cursor to read next.
 */
public class TokenList {
	private final ArrayList<String> tokens;

	public TokenList(String... tokens) {
		this.tokens = new ArrayList<String>(Arrays.asList(tokens));
	}

	/** The tokens, which leave the list, so that each is read once. */
	public synchronized String[] getTokens() {
		String[] taken = tokens.toArray(new String[0]);
		tokens.clear();
		return taken;
	}
}
