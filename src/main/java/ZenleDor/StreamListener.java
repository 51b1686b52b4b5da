package ZenleDor;

/**
 * Takes the characters TextDecoder decodes from a response body.
 */
public interface StreamListener {
	void onChars(char[] chars, int offset, int length) throws Exception;
}
