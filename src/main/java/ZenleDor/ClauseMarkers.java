package ZenleDor;

/**
 * Stand for a whole clause among the statement parts an analyzer sorts.
 */
public class ClauseMarkers {
	public static final ClauseMarkers where = new ClauseMarkers();
	public static final ClauseMarkers grouping = new ClauseMarkers();
}
