/*
 * Assembles an imported document from lines: header, title and introduction lines that come before
 * any page, then a list of pages. An import calls beginImport, then addPage and addHeaderLine as
 * lines arrive, then finishImport. addHeaderLine files a line under a null page in the
 * introduction, so when a page is open but not passed in, the line lands there; finishImport then
 * moves it into its page. The page type alone decides whether the document is a quiz.
 */
package m3;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import usfm.Marker;

import v3.Quiz;

public class Document
{
	private String id = "";
	private String chapterLabel = "";
	private String quizName = "";
	private String quizSubtitle = "";
	private PageType pageType = PageType.PLAIN;
	private boolean introInline = true;
	private Quiz quiz = new Quiz();
	private final Page introduction = new Page ("");
	private final List<Line> headerLines = new ArrayList<>();
	private final List<Line> titleLines = new ArrayList<>();
	private final List<Page> pages = new ArrayList<>();
	/**
	 * One entry per page added since beginImport: the introduction's line count at the moment that
	 * page was added.
	 */
	private final List<Integer> introStarts = new ArrayList<>();


	public static boolean isQuizDocument (Document book)
	{
		return (book != null) && book.isQuiz();
	}

	public void beginImport()
	{
		introStarts.clear();
	}

	public void finishImport()
	{
		// A separate introduction gathers every line after it begins; the lines gathered after
		// each page began belong to that page.
		List<Line> lines = introduction.getLines();
		// Entries cover only the most recent pages, so entry i belongs to page first + i.
		int first = pages.size() - introStarts.size();

		for (int i = introStarts.size() - 1; i >= 0; --i)
		{
			List<Line> moved = lines.subList (introStarts.get (i), lines.size());
			pages.get (first + i).getLines().addAll (moved);
			// Clearing the subList view removes those lines from the introduction, so they are
			// moved rather than copied.
			moved.clear();
		}
	}

	/**
	 * Leaves introInline and introStarts as they are; only beginImport empties introStarts.
	 */
	public void clear()
	{
		id = "";
		chapterLabel = "";
		quizName = "";
		quizSubtitle = "";
		pageType = PageType.PLAIN;
		quiz = new Quiz();
		introduction.clear();
		headerLines.clear();
		titleLines.clear();
		pages.clear();
	}

	public String getId()
	{
		return id;
	}

	public Page addPage (String attribute)
	{
		Page page = new Page (attribute);
		pages.add (page);
		// Records where this page's share of the introduction would begin, for finishImport.
		introStarts.add (introduction.getLines().size());
		return page;
	}

	public void setChapterLabel (String chapterLabel)
	{
		this.chapterLabel = chapterLabel;
	}

	public PageType getPageType()
	{
		return pageType;
	}

	public void setPageType (PageType pageType)
	{
		this.pageType = pageType;
	}

	// The id line sets the id; once pages have begun a line stays in its page, before that titles
	// go to the title lines, identification and header lines to the header and the rest (an
	// inline introduction) to the introduction.
	public Line addHeaderLine (Page page, String marker, EnumSet<Marker> flags, String text)
	{
		Line line = new Line (marker, "", text);

		// The id is the first whitespace-separated word of the trimmed text, so " ABC rest" gives
		// "ABC". The id line is returned but added to no list.
		if (marker.equals ("id"))
			id = text.trim().split ("\\s+")[0];
		else if (page != null)
			page.appendLine (line);
		else if (flags.contains (Marker.MAJOR_TITLE))
			titleLines.add (line);
		else if (flags.contains (Marker.ID) || flags.contains (Marker.BOOK_HEADER))
			headerLines.add (line);
		else
			introduction.appendLine (line);

		return line;
	}

	public boolean isIntroInline()
	{
		return introInline;
	}

	public void setIntroInline (boolean introInline)
	{
		this.introInline = introInline;
	}

	public boolean isQuiz()
	{
		return pageType == PageType.QUIZ;
	}

	public Quiz getQuiz()
	{
		return quiz;
	}

	public String getQuizName()
	{
		return quizName;
	}

	public void setQuizName (String quizName)
	{
		this.quizName = quizName;
	}

	public String getQuizSubtitle()
	{
		return quizSubtitle;
	}

	public void setQuizSubtitle (String quizSubtitle)
	{
		this.quizSubtitle = quizSubtitle;
	}

	public Page getIntroduction()
	{
		return introduction;
	}

	public List<Line> getHeaderLines()
	{
		return headerLines;
	}

	public List<Line> getTitleLines()
	{
		return titleLines;
	}

	public List<Page> getPages()
	{
		return pages;
	}
}
