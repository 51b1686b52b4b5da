package ZenleDor;

/**
 * Marks a component of the driver.
 */
interface ComponentMarker {
}
