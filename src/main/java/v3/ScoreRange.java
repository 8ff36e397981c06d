package v3;

// The message shown for a score from first to last.
public class ScoreRange
{
	private final String text;
	private final int first;
	private final int last;


	public ScoreRange (String text, int first, int last)
	{
		this.text = text;
		this.first = first;
		this.last = last;
	}

	public String getText()
	{
		return text;
	}

	public int getFirst()
	{
		return first;
	}

	public int getLast()
	{
		return last;
	}
}
