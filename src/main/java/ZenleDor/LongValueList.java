/*
 * List of values read back as primitive longs; a stored element that is not a Long fails the cast,
 * and a null element fails unboxing.
 */
package ZenleDor;

class LongValueList extends ValueList 
{
	public long getLong(int ndx)
	{
		return (Long) values.get(ndx);
	}
}
