/*
 * Holds a start and an end string, each empty until set; hasStart and hasEnd report whether it is
 * non-empty.
 */
package m2;

public class ImageBlock
{
	private String start = "";
	private String end = "";


	public boolean hasStart()
	{
		return ! start.isEmpty();
	}

	public String getStart()
	{
		return start;
	}

	public void setStart (String start)
	{
		this.start = start;
	}

	public boolean hasEnd()
	{
		return ! end.isEmpty();
	}

	public String getEnd()
	{
		return end;
	}

	public void setEnd (String end)
	{
		this.end = end;
	}
}
