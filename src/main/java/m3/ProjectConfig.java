/*
 * Holds a marker lookup and named boolean settings.
 */
package m3;

import java.util.HashMap;
import java.util.Map;

import usfm.MarkerLookup;

public class ProjectConfig
{
	private final MarkerLookup markerLookup = new MarkerLookup();
	private final Map<String, Boolean> booleans = new HashMap<>();


	public MarkerLookup getMarkerLookup()
	{
		return markerLookup;
	}

	public boolean getBoolean (String key)
	{
		// Values are stored boxed from primitives, so only a key never set reads as false by
		// default.
		return Boolean.TRUE.equals (booleans.get (key));
	}

	public void setBoolean (String key, boolean value)
	{
		booleans.put (key, value);
	}
}
