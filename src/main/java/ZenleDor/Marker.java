package ZenleDor;

/**
 * Marks a type without adding members.
 */
interface Marker {
}
