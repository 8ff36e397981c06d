// A small stand-in for mobile-ffmpeg that runs Debian's ffmpeg as a process.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg
{
	private static Process process;
	private static boolean cancelled;

	public static int execute (String command)
	{
		List<String> arguments = parseArguments (command);
		// Runs the ffmpeg executable found on the PATH as a child process, unlike mobile-ffmpeg,
		// which runs its bundled native library inside the app.
		arguments.add (0, "ffmpeg");
		ProcessBuilder builder = new ProcessBuilder (arguments).redirectErrorStream (true);
		StringBuilder output = new StringBuilder();
		Process running;
		synchronized (FFmpeg.class)
		{
			cancelled = false;
			try
			{
				process = builder.start();
			}
			catch (IOException e)
			{
				Config.lastCommandOutput = e.toString();
				return 1;
			}
			running = process;
		}
		int rc;
		try (BufferedReader reader = new BufferedReader (new InputStreamReader (running.getInputStream())))
		{
			running.getOutputStream().close();
			// readLine also splits on '\r', which ffmpeg uses between its progress lines.
			String line;
			while ((line = reader.readLine()) != null)
			{
				output.append (line).append ('\n');
				LogCallback callback = Config.logCallback;
				if (callback != null)
					callback.apply (new LogMessage (line));
			}
			rc = running.waitFor();
		}
		catch (IOException | InterruptedException e)
		{
			running.destroy();
			output.append (e).append ('\n');
			rc = 1;
		}
		Config.lastCommandOutput = output.toString();
		synchronized (FFmpeg.class)
		{
			process = null;
			return cancelled ? 255 : rc;
		}
	}

	public static synchronized void cancel()
	{
		if (process != null)
		{
			cancelled = true;
			process.destroy();
		}
	}

	// Splits on whitespace; single or double quotes keep spaces inside one argument.
	private static List<String> parseArguments (String command)
	{
		List<String> arguments = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inArgument = false;
		char quote = 0;
		for (char c : command.toCharArray())
		{
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
				else
					current.append (c);
			}
			else if ((c == '"') || (c == '\''))
			{
				quote = c;
				inArgument = true;
			}
			else if (Character.isWhitespace (c))
			{
				if (inArgument)
					arguments.add (current.toString());
				current.setLength (0);
				inArgument = false;
			}
			else
			{
				current.append (c);
				inArgument = true;
			}
		}
		if (inArgument)
			arguments.add (current.toString());
		return arguments;
	}
}
