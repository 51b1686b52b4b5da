package ZenleDor;

/**
 * The mode bits of a cursor: with NO_PAGING or FIRST_PAGE_ONLY it reads no page past those issued.
 */
public class QueryFlags {
	public static final int NO_PAGING = 1, FIRST_PAGE_ONLY = 2;

	public static boolean isNoPaging(int flags) {
		return (flags & NO_PAGING) != 0;
	}

	public static boolean isFirstPageOnly(int flags) {
		return (flags & FIRST_PAGE_ONLY) != 0;
	}
}
