package a3;

public class TextUtil
{
	public static String removeByteOrderMark (String text)
	{
		if (text.startsWith ("\uFEFF"))
			return text.substring (1);
		else
			return text;
	}

	public static boolean isNotEmpty (String text)
	{
		return (text != null) && ! text.isEmpty();
	}

	public static int toInt (String text)
	{
		try
		{
			return Integer.parseInt (text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
