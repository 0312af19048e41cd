package com.pelvino.tritonsdk;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class Logger2 {
	
	private static final DateFormat TIME_FORMAT;
	private static PrintStream logStream;
	private static boolean debugEnabled = false;
	private static boolean verboseEnabled = false;
	private static final String TAG = "q";
	static
	{
		logStream = null;
		debugEnabled = false;
		verboseEnabled = false;
		TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS",
                Locale.US);
	}
	
	private Logger2() {
		
	}
	
	public static synchronized void logException(String tag, Exception ex)
	{
	}
	
	public static synchronized void logInfo(String tag, String message)
	{
	}
	
	public static synchronized void logWarning(String tag, String message)
	{
	}
}
