/*
 * Holds a static int counter, starting at zero, visible within the package.
 */
package ZenleDor;

public class CounterHolder implements ComponentMarker
{
	static int count = 0;
}
