// A small stand-in for mobile-ffmpeg that runs Debian's ffmpeg as a process.
package com.arthenica.mobileffmpeg;

public interface LogCallback
{
	void apply (LogMessage message);
}
