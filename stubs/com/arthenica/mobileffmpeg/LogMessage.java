// A small stand-in for mobile-ffmpeg that runs Debian's ffmpeg as a process.
package com.arthenica.mobileffmpeg;

public class LogMessage
{
	private final String text;

	public LogMessage (String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
