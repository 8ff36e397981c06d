/*
 * A sidebar line whose marker is always esb. It carries its own heading and a list of inner lines,
 * which addLine creates and appends in order.
 */
package m3;

import java.util.ArrayList;
import java.util.List;

// A sidebar (\esb ... \esbe) held as one line of its page.
public class Footnote extends Line
{
	private String heading = "";
	private final List<Line> lines = new ArrayList<>();


	public Footnote (String text)
	{
		super ("esb", "", text);
	}

	public String getHeading()
	{
		return heading;
	}

	public void setHeading (String heading)
	{
		this.heading = heading;
	}

	public Line addLine (String marker, String attribute, String text)
	{
		Line line = new Line (marker, attribute, text);
		lines.add (line);
		return line;
	}

	public List<Line> getLines()
	{
		return lines;
	}
}
