/*
 * Tests UsfmParser, which reads USFM text lines into a Document bound to a shared Project and
 * writes a document back to lines. The tests cover a Bible book, a sidebar turned into a footnote,
 * a picture story, a quiz, and replacing one page's lines. Each test fills the field document and
 * then checks its parts by comparing the markers of each line list as one string.
 */
package usfm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import m3.Document;
import m3.Footnote;
import m3.Line;
import m3.Page;
import m3.PageType;
import m3.Project;

import v3.Question;
import v3.Quiz;

public class UsfmParserTest
{
	private final Project project = new Project();
	private final UsfmParser parser = new UsfmParser (project);
	private final Document book = new Document();

	/**
	 * The input starts with a byte-order mark before \id. It also has an unmarked continuation
	 * line, a \rem line, and a line that begins with a \nd span.
	 */
	private static final List<String> BOOK = Arrays.asList ("\uFEFF\\id GEN", "\\h Genesis", "\\toc1 The Book of Genesis",
		"\\mt1 Genesis", "\\is Introduction", "\\ip Genesis tells", "of the beginning.", "\\rem checked", "\\s1 The Creation",
		"\\c 1", "\\p", "\\v 1 In the beginning", "\\v 2 The earth", "\\nd Lord\\nd* was there.", "\\c 2", "\\q1",
		"\\v 1 Thus the heavens");

	/**
	 * The expected write-back of BOOK: the byte-order mark and the \rem line are gone, and each
	 * line without a paragraph or verse marker is joined to the line above with one space.
	 */
	private static final List<String> WRITTEN = Arrays.asList ("\\id GEN", "\\h Genesis", "\\toc1 The Book of Genesis",
		"\\mt1 Genesis", "\\is Introduction", "\\ip Genesis tells of the beginning.", "\\s1 The Creation", "\\c 1", "\\p",
		"\\v 1 In the beginning", "\\v 2 The earth \\nd Lord\\nd* was there.", "\\c 2", "\\q1", "\\v 1 Thus the heavens");

	private void importLines (String... lines)
	{
		parser.importLines (Arrays.asList (lines), book);
	}

	/**
	 * Joins each line's marker with single spaces, so a page's structure compares as one string
	 * such as "c p v".
	 */
	private static String markers (List<Line> lines)
	{
		List<String> markers = new ArrayList<>();

		for (Line line : lines)
			markers.add (line.getMarker());

		return String.join (" ", markers);
	}

	@Test
	public void importsBookAndWritesItBack()
	{
		// The introduction is inline by default: read in place into the introduction.
		parser.importLines (BOOK, book);
		assertEquals ("GEN", book.getId());
		assertEquals ("h toc1", markers (book.getHeaderLines()));
		assertEquals ("mt1", markers (book.getTitleLines()));
		assertEquals ("is ip", markers (book.getIntroduction().getLines()));
		assertEquals (2, book.getPages().size());
		// The \s1 heading before \c 1 sits first on the first chapter page, and the \nd line adds
		// no line of its own, so this page holds two v lines.
		assertEquals ("s1 c p v v", markers (book.getPages().get (0).getLines()));
		assertEquals ("c q1 v", markers (book.getPages().get (1).getLines()));
		// Importing verse lines sets the project's has-verse-numbers flag to true.
		assertTrue (project.getConfig().getBoolean ("has-verse-numbers"));
		assertEquals (WRITTEN, parser.toUsfmLines (book));

		// A separate introduction gathers the lines after it; finishing the import puts them back.
		Document separate = new Document();
		// With the introduction not inline, writing back must still give exactly the same lines as
		// the inline case.
		separate.setIntroInline (false);
		parser.importLines (BOOK, separate);
		assertEquals (WRITTEN, parser.toUsfmLines (separate));
	}

	@Test
	public void sidebarBecomesFootnote()
	{
		importLines ("\\id MRK", "\\c 1", "\\p", "\\v 1 Text", "\\esb", "\\ms Herod", "\\p Herod was king", "of Judea.",
			"\\esbe", "\\p", "\\v 2 More");
		List<Line> lines = book.getPages().get (0).getLines();
		// The ms and p lines between \esb and \esbe are not page lines; they all sit inside the
		// single esb line at index 3.
		assertEquals ("c p v esb p v", markers (lines));
		Footnote sidebar = (Footnote) lines.get (3);
		assertEquals ("Herod", sidebar.getHeading());
		// The continuation line "of Judea." is joined to the sidebar paragraph with one space.
		assertEquals ("Herod was king of Judea.", sidebar.getLines().get (0).getText());
	}

	@Test
	public void pictureStorySetsImages()
	{
		// The trailing space after left.jpg is dropped on import, and the page keeps its first
		// \img, one.jpg, not the later two.jpg.
		importLines ("\\id STY", "\\page 1", "\\img one.jpg", "\\img two.jpg", "\\page 2", "\\imgms left.jpg ",
			"\\imgme right.jpg", "\\p The end");
		assertEquals (PageType.PICTURE_STORY, book.getPageType());
		Page first = book.getPages().get (0);
		Page second = book.getPages().get (1);
		assertEquals ("one.jpg", first.getImage());
		assertEquals ("2", second.getNumber());
		assertEquals ("left.jpg", second.getImageBlock().getStart());
		assertEquals ("right.jpg", second.getImageBlock().getEnd());
		// Page and image markers are not kept as lines, so the second page holds only the p line.
		assertEquals ("p", markers (second.getLines()));
	}

	@Test
	public void quizBuildsQuestionsAndScores()
	{
		// The two \qu lines form one question. The \aw line starting with "Hint:" becomes the
		// first wrong answer's hint, prefix included, not a third answer. The "x" score line is
		// dropped.
		importLines ("\\id QUZ", "\\quiz", "\\qn Bible Quiz", "\\qs Genesis", "\\qu Who made", "\\qu the world?",
			"\\ar God", "\\ae Yes, God made it.", "\\qu Who built the ark?", "\\ac 2", "\\aw Moses",
			"\\aw Hint: think of the flood", "\\ar Noah", "\\ae Read Genesis 6.", "\\ra Well done!", "\\wa Try again.",
			"\\sb Your score:", "\\sc 0-1 Keep reading", "\\sc 2 Excellent", "\\sc x Dropped", "\\pm 2");
		Quiz quiz = book.getQuiz();
		assertEquals (PageType.QUIZ, book.getPageType());
		assertEquals ("Bible Quiz", book.getQuizName());
		assertEquals ("Genesis", book.getQuizSubtitle());
		assertEquals (2, quiz.getQuestions().size());

		Question first = quiz.getQuestions().get (0);
		assertEquals ("Who made the world?", first.getText());
		assertTrue (first.getAnswers().get (0).isRight());
		assertEquals ("Yes, God made it.", first.getAnswers().get (0).getFeedback());

		Question second = quiz.getQuestions().get (1);
		assertEquals (2, second.getAnswers().size());
		assertFalse (second.getAnswers().get (0).isRight());
		assertEquals ("Hint: think of the flood", second.getAnswers().get (0).getHint());
		// In the second question, which has an \ac line, the \ae line is read as the question's
		// feedback. In the first question it is the answer's feedback.
		assertEquals ("Read Genesis 6.", second.getFeedback());

		assertEquals (Arrays.asList ("Well done!"), quiz.getRightAnswers());
		assertEquals (Arrays.asList ("Try again."), quiz.getWrongAnswers());
		assertEquals ("Your score:", quiz.getMessages().get ("score-page-message-before"));
		assertEquals (2, quiz.getScoreRanges().size());
		assertEquals ("Keep reading", quiz.getScoreRanges().get (0).getText());
		// "0-1" gives a range from 0 to 1, and "2" gives a range starting at 2.
		assertEquals (1, quiz.getScoreRanges().get (0).getLast());
		assertEquals (2, quiz.getScoreRanges().get (1).getFirst());
		assertEquals (2, quiz.getPassMark());
	}

	@Test
	public void importIntoParagraphReplacesItsLines()
	{
		parser.importLines (BOOK, book);
		Page chapter = book.getPages().get (1);
		// Chapter 2's "c q1 v" lines are replaced by "p v", including its c line. The page count
		// and the first page stay unchanged.
		parser.importLinesIntoParagraph (Arrays.asList ("\\p", "\\v 1 New text"), book, chapter);
		assertEquals (2, book.getPages().size());
		assertEquals ("p v", markers (chapter.getLines()));
		assertEquals ("New text", chapter.getLines().get (1).getText());
		assertEquals ("s1 c p v v", markers (book.getPages().get (0).getLines()));
	}
}
