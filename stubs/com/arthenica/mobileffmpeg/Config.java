// A small stand-in for mobile-ffmpeg that runs Debian's ffmpeg as a process.
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config
{
	static volatile LogCallback logCallback;
	static volatile String lastCommandOutput = "";

	public static void enableLogCallback (LogCallback callback)
	{
		logCallback = callback;
	}

	public static void printLastCommandOutput (int logPriority)
	{
		Log.println (logPriority, "mobile-ffmpeg", lastCommandOutput);
	}
}
