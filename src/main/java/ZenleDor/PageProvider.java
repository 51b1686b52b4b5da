package ZenleDor;

/**
 * Paging state of a statement: an operation that learns where the next page starts leaves it here
 * ("offset|token", as rows@next), and the statement's next page is asked for with it.
 */
public class PageProvider {
	private String pageToken;

	public void setPageToken(String pageToken) {
		this.pageToken = pageToken;
	}

	/** The next page's marker, once; null when there is none. */
	public String takePageToken() {
		String token = pageToken;
		pageToken = null;
		return token;
	}
}
