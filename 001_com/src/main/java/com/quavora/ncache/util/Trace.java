package com.quavora.ncache.util;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Trace class which can be used for debugging purposes only
 * the classes using it should import com.quavora.ncache.util.Trace
 */
public class Trace
{
	private static boolean traceOn = false;	
	public static PrintStream out = null;
	
	static public void setOn(boolean traceIt)
	{
		// Opens log.txt in the working directory only once, even when called with false.
		if (out == null)
		{
			try 
			{
				out = new PrintStream("log.txt");
			} 
			catch (FileNotFoundException e) 
			{
				// out stays null, the flag is still updated, and later calls retry.
				e.printStackTrace();
			}
		}
		traceOn = traceIt;
	}

	static public boolean isOn()
	{
		return traceOn;
	}

	
}
