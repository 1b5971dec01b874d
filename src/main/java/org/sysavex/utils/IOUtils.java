package org.sysavex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**The IOUtils class contains several useful methods that are not provided by the standard Java input/outuput libraries,
 * but that are frequently needed for input/output operations.
 **/
public class IOUtils
{
	private static BufferedReader in = null;

	/** Read a single line of the standard input, optionally printing a prompt first.
	 *
	 * @param printMessage true to print a prompt before reading
	 * @return The string consisting of all characters typed up until the first newline, null at the end of the stream,
	 * or an empty string if an I/O error occurs.
	 **/
	public static String readLine(boolean printMessage)
	{
		String res = "";
		if (printMessage) System.out.println("Enter a line of text: ");

		// One reader serves every call, so lines it has read ahead are kept for the next one.
		if (in == null)
		{
			InputStreamReader converter = new InputStreamReader(System.in);
			in = new BufferedReader(converter);
		}
		try
		{
			// Null at end of input. After an IOException, res keeps its empty default.
			res = in.readLine();
		}
		catch (IOException e)
		{

		}

		return res;
	}
}
