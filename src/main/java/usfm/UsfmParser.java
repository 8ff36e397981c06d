/*
 * Converts between USFM-style text lines and a Document. parseLines walks the lines once, splits
 * each "\marker attribute text" line, and routes it by its MarkerLookup flags into chapter pages,
 * sidebars, picture-story pages, quiz data, header lines or the introduction. Lines without a
 * backslash extend the last record. Section headings wait in a pending list and are flushed into
 * the page that next receives content. toUsfmLines writes id, header, title, introduction and page
 * lines back out, and the three import methods differ in what they clear first.
 */
package usfm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import m2.ImageBlock;
import m2.Strings;

import m3.Document;
import m3.Footnote;
import m3.Line;
import m3.PageType;
import m3.Page;
import m3.Project;
import m3.ScoreRef;

import v3.Answer;
import v3.Question;
import v3.Quiz;

import a3.TextUtil;

public class UsfmParser
{
	/**
	 * Supplies the marker lookup and receives the "has-verse-numbers" flag during parsing.
	 */
	private final Project project;


	public UsfmParser (Project project)
	{
		this.project = project;
	}

	/**
	 * Hint text attaches to the current answer only if that answer has no hint yet; any other text
	 * starts a new answer. With no question, the answer is returned unchanged.
	 */
	private Answer addAnswer (Question question, Answer answer, String sText, boolean isRight)
	{
		if (question != null)
		{
			if (Strings.isHint (sText) && (answer != null) && ! answer.hasHint ())
				answer.setHint (sText);
			else
				answer = question.addAnswer (sText, isRight);
		}
		return answer;
	}

	/**
	 * Omits empty parts, so marker "v", attribute "3" and text "Text" give "\v 3 Text", and a bare
	 * marker gives "\v".
	 */
	private void addMarkerLines (List<Line> records, List<String> lines)
	{
		StringBuilder line = new StringBuilder();

		for (Line record : records)
		{
			line.setLength (0);
			line.append ("\\");
			line.append (record.getMarker());

			if (! record.getAttribute().isEmpty())
			{
				line.append (" ");
				line.append (record.getAttribute());
			}

			if (! record.getText().isEmpty())
			{
				line.append (" ");
				line.append (record.getText());
			}

			lines.add (line.toString());
		}
	}

	/**
	 * With no current page, the pending records are kept so that a later flush can place them.
	 */
	private void flushRecords (Page paragraph, List<Line> records)
	{
		if (paragraph != null)
		{
			for (Line record : records)
				paragraph.appendLine (record);

			records.clear();
		}
	}

	private MarkerLookup getSettings()
	{
		return project.getConfig().getMarkerLookup();
	}

	/**
	 * Decides whether the first word after the marker is split off as an attribute: in quiz
	 * documents only for "sc", otherwise as MarkerLookup says.
	 */
	private boolean isFieldTag (String sMarker, Document book)
	{
		if (Document.isQuizDocument (book))
			return sMarker.equalsIgnoreCase ("sc");
		else
			return MarkerLookup.isAttributeMarker (sMarker);
	}

	private void parseLines (List<String> lines, Document book, Page importParagraph)
	{
		// paragraphRecord is the line that continuation text appends to, records holds deferred
		// section headings, and isInIntro stays true once any intro marker is seen.
		String attribute = "";
		String marker = "";
		String text = "";
		Answer answer = null;
		Page paragraph = importParagraph;
		boolean isFirstLine = true;
		Footnote footnote = null;
		boolean isInIntro = false;
		Line paragraphRecord = null;
		List<Line> records = new ArrayList<>();
		MarkerLookup settings = getSettings();
		Question question = null;

		book.beginImport();

		for (String line : lines)
		{
			if (isFirstLine)
			{
				// A byte order mark can only start the first line.
				line = TextUtil.removeByteOrderMark (line);
				isFirstLine = false;
			}

			if (line.startsWith ("\\"))
			{
				marker = "";
				text = "";
				attribute = "";

				int space = line.indexOf (' ');
				// A marker with no following space has empty text and attribute.
				if (space > 0)
				{
					marker = line.substring (1, space);
					// Skips the backslash, the marker and one space: for "\v 3 x", the offset is
					// 3.
					int offset = marker.length() + 2;
					int nLength = line.length();

					if (isFieldTag (marker, book))
					{
						while ((offset < nLength) && (line.charAt (offset) == ' '))
							++offset;

						// In a quiz document, "\sc 1-3 Well done" gives attribute "1-3" and text
						// "Well done".
						while ((offset < nLength) && (line.charAt (offset) != ' '))
							attribute += line.charAt (offset++);

						while ((offset < nLength) && (line.charAt (offset) == ' '))
							++offset;

						// offset never passes nLength, so text is empty when nothing follows.
						if (offset <= nLength)
							text = line.substring (offset);
					}
					else
					{
						if (offset <= nLength)
							text = line.substring (offset);

						// Inline and closing markers stay part of the text.
						if (MarkerRules.isInline (settings.find (marker)) || marker.contains ("*"))
						{
							// Clearing the marker sends the line to the continuation branch,
							// appending it to the current record.
							text = "\\" + marker + " " + text;
							marker = "";
						}
					}
				}
				else
					marker = line.substring (1);
			}
			else
			{
				marker = "";
				text = line;
			}

			if (TextUtil.isNotEmpty (marker))
			{
				EnumSet<Marker> set = MarkerRules.getFlags (settings.find (marker));
				// Markers starting with 'i' count as introduction unless flagged as ID.
				boolean isIntro = (marker.charAt (0) == 'i') && ! set.contains (Marker.ID);

				if (isIntro)
					isInIntro = true;

				if (marker.equals ("c"))
				{
					paragraph = book.addPage (attribute);
					paragraph.setChanged (true);

					// Flushing before adding the chapter line puts pending headings ahead of it in
					// the new page.
					flushRecords (paragraph, records);
					paragraphRecord = paragraph.addLine (marker, attribute, text);
				}
				else if (marker.equals ("cp"))
				{
					if (paragraph != null)
						paragraph.setPublishedChapter (text);
				}
				else if (marker.equals ("cl") && (paragraph == null))
					book.setChapterLabel (text);
				else if (set.contains (Marker.SIDEBAR) || (footnote != null))
				{
					// While a sidebar is open, every marker lands here until "esbe", whatever its
					// flags. "esb" needs a current page, and a sidebar-flagged marker outside a
					// sidebar is dropped.
					if (marker.equalsIgnoreCase ("esb"))
					{
						if (paragraph != null)
						{
							footnote = new Footnote (text);
							paragraph.getLines().add (footnote);
						}
					}
					else if (marker.equalsIgnoreCase ("esbe"))
						footnote = null;
					else
					{
						if (footnote != null)
						{
							if (marker.equalsIgnoreCase ("ms"))
								footnote.setHeading (text);
							else
								paragraphRecord = footnote.addLine (marker, attribute, text);
						}
					}
				}
				else if (set.contains (Marker.STORY))
				{
					// Any story marker turns the whole document into a picture story.
					book.setPageType (PageType.PICTURE_STORY);

					if (marker.equals ("page"))
					{
						// A picture story consists solely of pages, so just start a new one.

						paragraph = book.addPage (attribute);
						paragraph.setChanged (true);
					}
					else if (marker.equals ("img") && (paragraph != null))
					{
						// This is a single-image page (if not already part of a multi-part image).

						if (! paragraph.hasImage())
							paragraph.setImage (text.trim());
					}
					else if (marker.equals ("imgms") && (paragraph != null))
					{
						// This is part of a multi-part image.

						if (! paragraph.hasImageBlock())
							paragraph.setImageBlock (new ImageBlock());

						// The first start and end values win; repeats are ignored.
						if (! paragraph.getImageBlock().hasStart())
							paragraph.getImageBlock().setStart (text.trim());
					}
					else if (marker.equals ("imgme") && (paragraph != null))
					{
						// This is part of a multi-part image.

						if (! paragraph.hasImageBlock())
							paragraph.setImageBlock (new ImageBlock());

						if (! paragraph.getImageBlock().hasEnd())
							paragraph.getImageBlock().setEnd (text.trim());
					}
				}
				else if (! isIntro && set.contains (Marker.SECTION_HEADING))
				{
					// Deferred until the next page receives a line, so the heading stays with the
					// content that follows it.
					paragraphRecord = new Line (marker, attribute, text);
					records.add (paragraphRecord);
				}
				else if (set.contains (Marker.COMMENT))
				{
					// Ignore comments.
				}
				else if (set.contains (Marker.MAJOR_TITLE) && set.contains (Marker.ENDING))
				{
					paragraphRecord = new Line (marker, "", text);
					records.add (paragraphRecord);
				}
				else if (set.contains (Marker.ID) || set.contains (Marker.BOOK_HEADER) || set.contains (Marker.MAJOR_TITLE))
					paragraphRecord = book.addHeaderLine (paragraph, marker, set, text);
				else if (! isIntro && (! isInIntro || book.isIntroInline()))
				{
					if (set.contains (Marker.QUIZ) || book.isQuiz())
					{
						Quiz quiz = book.getQuiz();

						if (paragraph == null)
						{
							paragraph = book.addPage ("");
							paragraph.setChanged (true);
						}

						if (marker.equalsIgnoreCase ("quiz"))
							book.setPageType (PageType.QUIZ);
						else if (marker.equalsIgnoreCase ("qn"))
							book.setQuizName (text);
						else if (marker.equalsIgnoreCase ("qs"))
							book.setQuizSubtitle (text);
						else if (marker.equalsIgnoreCase ("qu"))
						{
							// A "qu" line continues an incomplete question and starts a new one
							// otherwise; answer is reset so that hints do not attach to an earlier
							// question's answer.
							if ((question == null) || question.isComplete())
								question = quiz.addQuestion (text);
							else
								question.appendText (text);

							answer = null;
						}
						else if (marker.equalsIgnoreCase ("ac"))
						{
							if (question != null)
								question.setAnswerCount (TextUtil.toInt (text));
						}
						else if (marker.equalsIgnoreCase ("ar"))
							answer = addAnswer (question, answer, text, true);
						else if (marker.equalsIgnoreCase ("aw"))
							answer = addAnswer (question, answer, text, false);
						else if (marker.equalsIgnoreCase ("ae"))
						{
							// Check whether the current (preceding) answer is incomplete and so should use this text.

							if (question != null)
							{
								boolean isHint = Strings.isHint (text);
								boolean match = false;

								if (answer != null)
								{
									int count = question.getAnswers().size();
									boolean full = isHint ? question.getAnswers().hasHints() : question.getAnswers().hasFeedback();

									// Feedback goes to the latest answer when the question has one
									// answer, or when its answers already pass hasHints or
									// hasFeedback; otherwise it goes to the question.
									if ((count == 1) || full)
									{
										answer.setFeedback (text);
										match = true;
									}
								}

								if (! match)
									question.setFeedback (text);
							}
						}
						else if (marker.equalsIgnoreCase ("ra"))
							quiz.getRightAnswers().add (text);
						else if (marker.equalsIgnoreCase ("wa"))
							quiz.getWrongAnswers().add (text);
						else if (marker.equalsIgnoreCase ("sb"))
							quiz.getMessages().put ("score-page-message-before", text);
						else if (marker.equalsIgnoreCase ("sa"))
							quiz.getMessages().put ("score-page-message-after", text);
						else if (marker.equalsIgnoreCase ("sc"))
						{
							ScoreRef ref = new ScoreRef (attribute);
							int firstRow = ref.getFirst();

							// A reference with a negative first row is dropped, and a single row
							// is stored as a range from that row to itself.
							if (firstRow >= 0)
							{
								int lastRow = ref.isRange() ? ref.getLast() : firstRow;
								quiz.getScoreRanges().add (text, firstRow, lastRow);
							}
						}
						else if (marker.equalsIgnoreCase ("pm"))
							quiz.setPassMark (TextUtil.toInt (text));
					}
					else
					{
						if (paragraph == null)
						{
							paragraph = book.addPage ("");
							paragraph.setChanged (true);
						}

						if (project.hasConfig() && set.contains (Marker.VERSE_NUMBER))
							project.getConfig().setBoolean ("has-verse-numbers", true);

						flushRecords (paragraph, records);
						paragraphRecord = paragraph.addLine (marker, attribute, text);
					}
				}
				else
				{
					if (book.isIntroInline())
					{
						flushRecords (paragraph, records);
						paragraphRecord = book.addHeaderLine (paragraph, marker, set, text);
					}
					else
						paragraphRecord = book.getIntroduction().addLine (marker, attribute, text);
				}
			}
			else if ((paragraphRecord != null) && TextUtil.isNotEmpty (text))
			{
				// Plain text before any record is dropped.
				paragraphRecord.appendText (text);

				if (paragraph != null)
					paragraph.setEmpty (false);
			}
		}

		// Headings still pending at the end are added to the last page, or dropped if no page was
		// created.
		flushRecords (paragraph, records);
	}

	public List<String> toUsfmLines (Document bookText)
	{
		List<String> lines = new ArrayList<>();

		// The id line is always written first, before the header lines.
		lines.add ("\\id " + bookText.getId());

		addMarkerLines (bookText.getHeaderLines(), lines);
		addMarkerLines (bookText.getTitleLines(), lines);
		addMarkerLines (bookText.getIntroduction().getLines(), lines);

		for (Page paragraph : bookText.getPages())
			addMarkerLines (paragraph.getLines(), lines);

		return lines;
	}

	public void importLines (List<String> lines, Document book)
	{
		// finishImport runs only when the introduction is kept separate.
		book.clear();

		parseLines (lines, book, null);

		if (! book.isIntroInline())
			book.finishImport();
	}

	public void importLinesIntoParagraph (List<String> lines, Document book, Page paragraph)
	{
		// Parsing starts with this page current, so markers without a chapter line add their lines
		// to it.
		if (paragraph != null)
			paragraph.clear();

		parseLines (lines, book, paragraph);
	}

	public void importPlainLines (List<String> lines, Document book)
	{
		// Only the introduction is cleared; existing pages stay and new pages are appended.
		book.getIntroduction().clear();
		parseLines (lines, book, null);
	}
}
