package Quavora.NCache.Caching.CacheSynchronization;

/** 
 The status of a dependent item. 
 
*/
public enum DependencyStatus
{
/** 
 An unchanged item. 
 
*/
	Unchanged,
/** 
 An expired item. 
 
*/
	Expired,
/** 
 A changed item. 
 
*/
	HasChanged;

	/**
	 * The value is the ordinal: Unchanged 0, Expired 1, HasChanged 2. Reordering the constants
	 * changes these values.
	 */
	public int getValue()
	{
		return ordinal();
	}

	public static DependencyStatus forValue(int value)
	{
		// A value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return values()[value];
	}

}
