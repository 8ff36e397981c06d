/*
 * A question whose text can grow piece by piece until it is complete, along with its answers, an
 * answer count and its feedback.
 */
package v3;

public class Question
{
	private String text;
	/**
	 * Stays 0 until set, so only a positive count marks the question complete.
	 */
	private int answerCount;
	private String feedback = "";
	private final Answers answers = new Answers();


	public Question (String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	// Complete once it has an answer count or an answer; until then more text continues it.
	public boolean isComplete()
	{
		return (answerCount > 0) || ! answers.isEmpty();
	}

	public void appendText (String more)
	{
		// Joins with one space unless the text is still empty: "What" followed by "is love?" gives
		// "What is love?".
		text = text.isEmpty() ? more : text + " " + more;
	}

	public void setAnswerCount (int answerCount)
	{
		this.answerCount = answerCount;
	}

	public Answer addAnswer (String text, boolean isRight)
	{
		Answer answer = new Answer (text, isRight);
		answers.add (answer);
		return answer;
	}

	public Answers getAnswers()
	{
		return answers;
	}

	public String getFeedback()
	{
		return feedback;
	}

	public void setFeedback (String feedback)
	{
		this.feedback = feedback;
	}
}
