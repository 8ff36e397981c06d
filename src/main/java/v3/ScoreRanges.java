/*
 * A list of score ranges with a shortcut that builds each range from its text and bounds.
 */
package v3;

import java.util.ArrayList;

public class ScoreRanges extends ArrayList<ScoreRange>
{
	public void add (String text, int first, int last)
	{
		add (new ScoreRange (text, first, last));
	}
}
