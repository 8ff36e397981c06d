/*
 * A list of answers with checks for whether any answer has a hint or feedback; an empty list gives
 * false.
 */
package v3;

import java.util.ArrayList;

public class Answers extends ArrayList<Answer>
{
	public boolean hasHints()
	{
		for (Answer answer : this)
			if (answer.hasHint())
				return true;

		return false;
	}

	public boolean hasFeedback()
	{
		for (Answer answer : this)
			if (answer.hasFeedback())
				return true;

		return false;
	}
}
