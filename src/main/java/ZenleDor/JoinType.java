package ZenleDor;

/**
 * A kind of join a query may use.
 */
enum JoinType {
	INNER, RIGHT
}
