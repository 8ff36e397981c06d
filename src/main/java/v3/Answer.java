/*
 * One answer choice with a fixed right flag and an optional hint and feedback. Both start as "",
 * and the has methods call isEmpty on them, so the setters must not receive null.
 */
package v3;

public class Answer
{
	private final String text;
	private final boolean right;
	private String hint = "";
	private String feedback = "";


	public Answer (String text, boolean right)
	{
		this.text = text;
		this.right = right;
	}

	public boolean isRight()
	{
		return right;
	}

	public boolean hasHint()
	{
		return ! hint.isEmpty();
	}

	public String getHint()
	{
		return hint;
	}

	public void setHint (String hint)
	{
		this.hint = hint;
	}

	public boolean hasFeedback()
	{
		return ! feedback.isEmpty();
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
