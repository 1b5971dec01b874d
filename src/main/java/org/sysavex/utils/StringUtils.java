package org.sysavex.utils;

import java.util.Vector;

/**
 * String helpers: XML escaping, regular expression escaping and splitting.
 */
public final class StringUtils {

	/**
	 * Name of the UTF-8 encoding
	 */
	public static final String UTF8 = "UTF-8";

	private static final String REGEXP_SPECIAL = "\\^$.[]|()?*+{}";

	private StringUtils() {
	}

	/**
	 * Escape a string for XML.
	 * 
	 * @param s the text to escape
	 * @param quot '"' or '\'' to escape that quote too (attribute values), -1 for element text
	 * @return the escaped text, "" for null
	 */
	public static String writeEscaped(String s, int quot) {
		if (s == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
			case '\'':
				if (c == quot) {
					buf.append(c == '"' ? "&quot;" : "&apos;");
				} else {
					buf.append(c);
				}
				break;
			default:
				if (c < 0x20 && c != '\t' && c != '\n') {
					buf.append("&#" + (int) c + ";");
				} else {
					buf.append(c);
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Escape the characters that have a meaning in a regular expression.
	 * 
	 * @param s the literal text
	 * @return the text with a '\' before each special character, "" for null
	 */
	public static String escapeRegExpChar(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (REGEXP_SPECIAL.indexOf(c) >= 0) {
				buf.append('\\');
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Split a string on every occurrence of a literal separator, empty parts kept.
	 * 
	 * @param s the string to split
	 * @param separator the separator
	 * @return the parts
	 */
	public static String[] getStringArray(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int index;
		while ((index = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, index));
			start = index + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
