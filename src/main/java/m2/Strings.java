package m2;

public class Strings
{
	// A hint is text starting with "Hint:" in any case.
	public static boolean isHint (String text)
	{
		// Leading whitespace is ignored and text shorter than five characters never matches. text
		// must not be null.
		return text.trim().regionMatches (true, 0, "Hint:", 0, 5);
	}
}
