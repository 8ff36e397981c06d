/*
 * A mutable quiz model. The lists, the message map and the score ranges are returned live, so
 * callers fill them in place. The messages keep their insertion order. The pass mark is 0 until
 * set, and Quiz does not validate it.
 */
package v3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Quiz
{
	private final List<Question> questions = new ArrayList<>();
	private final List<String> rightAnswers = new ArrayList<>();
	private final List<String> wrongAnswers = new ArrayList<>();
	private final Map<String, String> messages = new LinkedHashMap<>();
	private final ScoreRanges scoreRanges = new ScoreRanges();
	private int passMark;


	public Question addQuestion (String text)
	{
		Question question = new Question (text);
		questions.add (question);
		return question;
	}

	public List<Question> getQuestions()
	{
		return questions;
	}

	public List<String> getRightAnswers()
	{
		return rightAnswers;
	}

	public List<String> getWrongAnswers()
	{
		return wrongAnswers;
	}

	public Map<String, String> getMessages()
	{
		return messages;
	}

	public ScoreRanges getScoreRanges()
	{
		return scoreRanges;
	}

	public int getPassMark()
	{
		return passMark;
	}

	public void setPassMark (int passMark)
	{
		this.passMark = passMark;
	}
}
