/*
 * A table from USFM marker names to MarkerRules, built once in the constructor from groups that
 * share one flag set. Lookups ignore a trailing number. An unknown marker gives null, which the
 * static helpers in MarkerRules accept.
 */
package usfm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class MarkerLookup
{
	private final Map<String, MarkerRules> rules = new HashMap<>();


	public MarkerLookup()
	{
		add (EnumSet.of (Marker.ID), "id", "ide", "usfm", "sts");
		add (EnumSet.of (Marker.BOOK_HEADER), "h", "toc", "toca");
		add (EnumSet.of (Marker.MAJOR_TITLE), "mt");
		add (EnumSet.of (Marker.MAJOR_TITLE, Marker.ENDING), "mte");
		add (EnumSet.of (Marker.SECTION_HEADING), "ms", "mr", "s", "sr", "r", "d", "sp", "is");
		add (EnumSet.of (Marker.COMMENT), "rem");
		add (EnumSet.of (Marker.SIDEBAR), "esb", "esbe", "cat");
		add (EnumSet.of (Marker.VERSE_NUMBER), "v");
		add (EnumSet.of (Marker.STORY), "page", "img", "imgms", "imgme");
		add (EnumSet.of (Marker.INLINE), "add", "bk", "dc", "k", "nd", "ord", "pn", "png", "qt", "sig", "sls", "tl",
			"wj", "em", "bd", "it", "bdit", "no", "w", "ca", "va", "vp", "rq", "fig", "f", "fe", "fr", "ft", "fq",
			"fqa", "fk", "fl", "fv", "fp", "x", "xo", "xt", "xk", "xq", "sc");
		add (EnumSet.of (Marker.QUIZ), "quiz", "qn", "qu", "ac", "ar", "aw", "ae", "ra", "wa", "sb", "sa");
	}

	private void add (EnumSet<Marker> flags, String... markers)
	{
		// Each marker in a group gets its own MarkerRules, but all of them wrap the same EnumSet
		// instance. A marker listed twice keeps its last group.
		for (String marker : markers)
			rules.put (marker, new MarkerRules (flags));
	}

	public MarkerRules find (String marker)
	{
		// Numbered forms such as s1, mt2 or toc3 share the rules of their base marker.
		int end = marker.length();

		// Keeps at least the first character: "s12" becomes "s", "toc3" becomes "toc", and "1"
		// stays "1".
		while ((end > 1) && Character.isDigit (marker.charAt (end - 1)))
			--end;

		return rules.get (marker.substring (0, end));
	}

	public static boolean isAttributeMarker (String marker)
	{
		return marker.equals ("c") || marker.equals ("v") || marker.equals ("page");
	}
}
