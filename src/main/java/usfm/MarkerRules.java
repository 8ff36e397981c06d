/*
 * Wraps a marker's flag set. The static helpers treat null rules as an unknown marker with no
 * flags, and getFlags hands out a copy so the shared set cannot be changed through it.
 */
package usfm;

import java.util.EnumSet;

public class MarkerRules
{
	private final EnumSet<Marker> flags;


	public MarkerRules (EnumSet<Marker> flags)
	{
		this.flags = flags;
	}

	public static boolean isInline (MarkerRules rules)
	{
		return (rules != null) && rules.flags.contains (Marker.INLINE);
	}

	public static EnumSet<Marker> getFlags (MarkerRules rules)
	{
		if (rules == null)
			return EnumSet.noneOf (Marker.class);
		else
			return EnumSet.copyOf (rules.flags);
	}
}
