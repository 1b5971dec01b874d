package org.sysavex.utils;

import java.util.Enumeration;
import java.util.Stack;

/**
 * 	Break a string into tokens; this class embodies Java's
 * 	idiom for enumeration implementation.  Similar in functionality
 * 	to <code>java.util.StringTokenizer<code>, this version also returns
 * 	the delimiting tokens as an option.
 *
 * 	@see java.util.StringTokenizer
 * 	@see java.lang.String
 */
public class StringTokenizer implements Enumeration
{
	/**
	 * Each getInstance call builds a new tokenizer on the string and delimiters it passes.
	 */
	public static StringTokenizer getInstance(String str)
	{
		return new StringTokenizer(str);
	}

	public static StringTokenizer getInstance(String str, String delim)
	{
		return new StringTokenizer(str, delim);
	}

	public static StringTokenizer getInstance(String str, String delim, boolean returnDelims)
	{
		return new StringTokenizer(str, delim, returnDelims);
	}



	/**
 	* 	Default constructor using the whitespace characters as delimiters.
 	* 	The default returnDelims is false.
 	*
 	* 	@param  	str		A String to tokenize.
 	*/
	public StringTokenizer(String str)
	{
		String delim = " \t\n\r\f";
		tokenize(str, delim, false);
	}


	/**
 	* 	A constructor which can be used to set an alternative
 	* 	delimiter set.  Bear in mind that <code>returnDelims</code>
 	* 	will be false.
   * @param  		str    		A String to tokenize.
 	* 	@param		delim		A String of delimiters to use.
  	*/
	public StringTokenizer(String str, String delim)
	{
		tokenize(str, delim, false);
	}

	/**
  	* 	Another constructor which can be used to set an alternative
 	* 	delimiter set and indicate whether or not delimiters should
   * 	be returned as tokens.
  	* 	@param		str			A String to tokenize.
 	* 	@param		delim		A String of delimiters to use.
 	* 	@param		returnDelims	A boolean, true if one want to get each delimiter as a token.
   */
	public StringTokenizer(String str, String delim, boolean returnDelims)
	{
		tokenize(str, delim, returnDelims);
	}

	/**
 	* 	Get the count of remaining tokens.
 	*
	* 	@return		The number of tokens present.
  	*/
	public int countTokens()
	{
		return count;
	}

	/**
  	* 	Implement this Enumeration method to determine if there are more
 	* 	tokens to retrieve.
 	*
  * 	@return		True if there are more tokens.
  	*/
	public boolean hasMoreElements()
	{
		if (stack.empty())
			return false;
		else
			return true;
	}

	/**
 	* 	Implement this Enumerator method to return the next token.
 	*
  * 	@return		The next token.
  	*/
	public Object nextElement()
	{
		// Past the last token, pop throws EmptyStackException.
		count--;
		return stack.pop();
	}

	/**
  	* 	Get the next token from the tokenizer.
  	*
 	* 	@return	Next token from the tokenizer.
 	*/
	public String nextToken()
	{
		count--;
		return (String)stack.pop();
	}

	/**
  	* 	This fuction checks that a character is in the list of delimiter characters
 	* 	(that is to say checks if the character is one marked as delimiter ...).
 	*
  * 	@param		c	character to check.
 	* 	@return		true if the character is a delimiter.
  	*/
	private boolean checkChar(char c)
	{
		for (int i = 0; i < delimArray.length; i++)
		{
			if (c == delimArray[i])
				return true;
		}
		return false;
	}

	/**
  	* 	This fuction operate a string tokenization and stores tokens
 	* 	into an ordered collection (a stack).
 	*
  * 	@param		input	input String to tokenize.
 	*	@param		delim	String of delimiters.
 	* 	@param		returnDelims	true if delimiters are to be sent back as tokens.
  	*/
	private void tokenize(String input, String delim, boolean returnDelims)
	{
		char[] charArray;
		int i;
		int start;
		String token = "";

		// A null input or delim throws NullPointerException here.
		charArray = input.toCharArray();

		// Tokens are pushed right to left, so pops return them left to right. "a,,b" with delim
		// "," and returnDelims true yields a , , b; empty text between adjacent delimiters is
		// skipped.
		stack = new Stack();

		delimArray = delim.toCharArray();


		// start from the end of the string  ...
		// ... and walk down to detect delimiters.
		start = charArray.length;
				for (i = charArray.length - 1; i >= 0; i--)
				{
					if (checkChar(charArray[i]) == true)
					{
						if (i < start)
						{
							// we are at the end of a token
							token = input.substring(i + 1, start);
							if (token.length() > 0)
							{
								stack.push(token);
								count++;
							}
						}

						// our new index to start
						start = i;

						if (returnDelims == true)
						{
							// we need to add a token with a delimiter value
							stack.push(input.substring(i, i + 1));
							count++;
						}
					}
				}

				// i is -1 here, so this pushes any text before the first delimiter.
				if (i < start)
				{
					// got the last item
					token = input.substring(i + 1, start);
					if (token.length() > 0)
					{
						stack.push(token);
						count++;
					}
				}
	}

	/**
	 * Public and meant to match the stack size. Writing it directly makes countTokens disagree
	 * with the tokens left.
	 */
	public int count = 0;
 	private char[] delimArray;
    private Stack stack;

}
