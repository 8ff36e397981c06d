/*
 * A page named by its number string. It holds its lines in order, plus an optional image name, an
 * image block and a published chapter, and changed and empty flags.
 */
package m3;

import java.util.ArrayList;
import java.util.List;

import m2.ImageBlock;

public class Page
{
	private final String number;
	private final List<Line> lines = new ArrayList<>();
	private boolean changed;
	/**
	 * Starts true; only setEmpty and clear change it.
	 */
	private boolean empty = true;
	private String publishedChapter = "";
	private String image = "";
	/**
	 * Null means the page has no image block, which is what hasImageBlock tests.
	 */
	private ImageBlock imageBlock;


	public Page (String number)
	{
		this.number = number;
	}

	public String getNumber()
	{
		return number;
	}

	public Line addLine (String marker, String attribute, String text)
	{
		Line line = new Line (marker, attribute, text);
		lines.add (line);
		return line;
	}

	public void appendLine (Line line)
	{
		lines.add (line);
	}

	public List<Line> getLines()
	{
		return lines;
	}

	public void setChanged (boolean changed)
	{
		this.changed = changed;
	}

	public void setEmpty (boolean empty)
	{
		this.empty = empty;
	}

	public void setPublishedChapter (String publishedChapter)
	{
		this.publishedChapter = publishedChapter;
	}

	/**
	 * Returns the page to its fresh state, except the number, which is final, and the changed
	 * flag, which clear leaves as it was.
	 */
	public void clear()
	{
		lines.clear();
		empty = true;
		publishedChapter = "";
		image = "";
		imageBlock = null;
	}

	public boolean hasImage()
	{
		return ! image.isEmpty();
	}

	public String getImage()
	{
		return image;
	}

	public void setImage (String image)
	{
		this.image = image;
	}

	public boolean hasImageBlock()
	{
		return imageBlock != null;
	}

	public ImageBlock getImageBlock()
	{
		return imageBlock;
	}

	public void setImageBlock (ImageBlock imageBlock)
	{
		this.imageBlock = imageBlock;
	}
}
