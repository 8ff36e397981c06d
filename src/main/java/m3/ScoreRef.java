package m3;

// A score reference such as "4" or "3-5"; first is negative when it does not parse.
public class ScoreRef
{
	private final int first;
	private final int last;
	private final boolean range;


	public ScoreRef (String attribute)
	{
		int dash = attribute.indexOf ('-');
		// A dash at position 0 does not make a range, so "-3" is read as one number; being
		// negative, it leaves first at -1.
		range = dash > 0;

		int nFirst = parse (range ? attribute.substring (0, dash) : attribute);
		last = range ? parse (attribute.substring (dash + 1)) : nFirst;
		// A failed last part marks the whole reference invalid: "3-" and "3-x" both give first -1.
		first = (last < 0) ? -1 : nFirst;
	}

	private static int parse (String text)
	{
		try
		{
			return Integer.parseInt (text);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public int getFirst()
	{
		return first;
	}

	public int getLast()
	{
		return last;
	}

	public boolean isRange()
	{
		return range;
	}
}
