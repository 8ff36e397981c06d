/*
 * Runs a command string for a Context and reports success, failure or progress through the
 * Callback; reset is left to subclasses.
 */
package z1;

import android.content.Context;

public abstract class CommandRunner
{
	public abstract void reset();

	public abstract void runCommand (Context context, String sCommand, Callback callback);

	public interface Callback
	{
		void onSuccess (String message);

		void onFailure (String message);

		void onProgress (String message, int progress);
	}
}
