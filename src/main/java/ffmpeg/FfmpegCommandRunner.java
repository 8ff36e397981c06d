/*
 * Runs an FFmpeg command string on a background AsyncTask and reports progress and outcome through
 * a Callback. Before the run, a log callback is registered so that each FFmpeg log line is scanned
 * for a frame count, which is published to the UI thread as progress. After the run, the log
 * callback is removed and the return code is mapped to success, cancellation or failure. reset
 * cancels the FFmpeg execution in progress.
 */
package ffmpeg;

import a3.TextUtil;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import z1.CommandRunner;

public class FfmpegCommandRunner extends CommandRunner
{
	@Override
	public void reset()
	{
		// Stops the running FFmpeg execution; onPostExecute reports return code 255 as a
		// cancellation.
		FFmpeg.cancel();
	}

	@Override
	public void runCommand (Context context, String sCommand, Callback callback)
	{
		new FfmpegTask (sCommand, callback).execute();
	}

	protected static class FfmpegTask extends AsyncTask<Void, Integer, Void>
	{
		private int returnCode;
		private String command;
		private Callback callback;
		private final Pattern frameProgressPattern;

		public FfmpegTask (String command, Callback callback)
		{
			this.command = command;
			this.callback = callback;
			// Captures the digits after "frame=" and any spaces, so "frame=  120 fps=30" publishes
			// 120.
			frameProgressPattern = Pattern.compile ("frame=\\s*(\\d+)");
		}

		private void onLogMessage (LogMessage logMessage)
		{
			handleLogLine (logMessage.getText());
		}

		private void handleLogLine (String line)
		{
			Log.d ("FFmpeg", line);

			if (line.contains ("frame="))
			{
				Matcher matcher = frameProgressPattern.matcher (line);

				if (matcher.find())
				{
					int currentFrame = TextUtil.toInt (matcher.group (1));
					// Called from the log callback while FFmpeg runs; AsyncTask delivers the value
					// to onProgressUpdate on the UI thread.
					publishProgress (currentFrame);
				}
			}
		}

		@Override
		protected Void doInBackground (Void... params)
		{
			// Blocks until FFmpeg finishes; the code is kept in a field because onPostExecute
			// reads it afterwards.
			returnCode = FFmpeg.execute (command);
			return null;
		}

		@Override
		protected void onPostExecute (Void result)
		{
			super.onPostExecute (result);
			// Unregisters the log callback so that later FFmpeg runs do not feed lines into this
			// finished task.
			Config.enableLogCallback (null);

			if ((returnCode != 0) && (returnCode != 255))
				Log.i ("FFmpeg", String.format ("Command execution failed with rc=%d and the output below.", returnCode));
			else if (returnCode == 255)
				Log.i ("FFmpeg", "Command execution cancelled by user.");
			else
				Log.i ("FFmpeg", "Command execution completed successfully.");

			if (returnCode == 0)
				callback.onSuccess ("Command execution completed successfully.");
			else if (returnCode == 255)
				callback.onFailure ("Command execution cancelled");
			else
			{
				// Only real failures dump the last command output, so the log shows why the
				// command failed.
				Config.printLastCommandOutput (Log.INFO);
				callback.onFailure ("Command execution failed");
			}
		}

		@Override
		protected void onProgressUpdate (Integer... values)
		{
			callback.onProgress ("Please wait...", values[0]);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Registered before doInBackground starts, so log lines produced during execution
			// reach handleLogLine.
			Config.enableLogCallback (this::onLogMessage);
		}
	}
}
