package ZenleDor;

/**
 * A page of downloaded data that a PageQueue hands on.
 */
interface Segment {
}
