/*
 * One line of text tagged with a marker and an attribute; both are fixed, while the text can grow.
 */
package m3;

public class Line
{
	private final String marker;
	private final String attribute;
	private String text;


	public Line (String marker, String attribute, String text)
	{
		this.marker = marker;
		this.attribute = attribute;
		this.text = text;
	}

	public String getMarker()
	{
		return marker;
	}

	public String getAttribute()
	{
		return attribute;
	}

	public String getText()
	{
		return text;
	}

	public void appendText (String more)
	{
		// Joins with one space except onto empty text, so "a" then "b" gives "a b".
		text = text.isEmpty() ? more : text + " " + more;
	}
}
