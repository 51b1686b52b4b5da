/*
 * Marker implementation with no members of its own.
 */
package ZenleDor;

class EmptyMarker implements Marker
{
}
