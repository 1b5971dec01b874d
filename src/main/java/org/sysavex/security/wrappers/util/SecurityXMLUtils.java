package org.sysavex.security.wrappers.util;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provider for (load) helper functions, which store and load xml strings to and
 * from hashtables and vectors.
 * <br/>
 * These methods assume the elements which reside in the structure (vector or
 * hashtable) which can be casted toString() and contruct() via string can be
 * contructted via a string. Other than that it is important that the key of a
 * entry is always only one single word located in the <KEY> tag.
 * <p/>
 * 
 */
public final class SecurityXMLUtils {

	private SecurityXMLUtils() {
    }

    private final static String TAG_HASHTABLE = "Hashtable";
    private final static String TAG_VECTOR = "Vector";
    private final static String TAG_KEY = "Key";
    private final static String TAG_VALUE = "Value";
    private final static String TAG_STRING = "String";
    private final static String TAG_INTEGER = "Integer";
    /**
     * The newline after tag lines is only layout; the reader uses nextTag, which skips
     * whitespace-only text.
     */
    private final static String STRING_END_TAG = "\n";

	/**
	 * This methods converts a hashtable into a string with a well defined XML
	 * structure.
	 * 
	 * @param hth
	 *            The hashtable which needs to be converted.
	 * @return The XML string.
	 */
	public static String toXMLString(Hashtable hth) {
		if (hth == null)
			return null;
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("<" + TAG_HASHTABLE + ">" + STRING_END_TAG);
		Enumeration em = hth.keys();
		while (em.hasMoreElements()) {

            // Keys must be Strings and values Integers, otherwise the casts throw
            // ClassCastException. {"a"=5} becomes the lines <Hashtable>, <Key>,
            // <String>a</String>, </Key>, <Value>, <Integer>5</Integer>, </Value>, </Hashtable>.
            String key = (String) em.nextElement();
            Integer value = (Integer) hth.get(key);

			strbuf.append("<" + TAG_KEY + ">" + STRING_END_TAG);
			strbuf.append("<" + TAG_STRING + ">");
			// Written without escaping, so a key must not contain XML markup characters; the class
			// note asks for a single word.
			strbuf.append(key);
			strbuf.append("</" + TAG_STRING + ">" + STRING_END_TAG);
			strbuf.append("</" + TAG_KEY + ">" + STRING_END_TAG);

			strbuf.append("<" + TAG_VALUE + ">" + STRING_END_TAG);
			strbuf.append("<" + TAG_INTEGER + ">");
			strbuf.append(value.toString());
			strbuf.append("</" + TAG_INTEGER + ">" + STRING_END_TAG);
			strbuf.append("</" + TAG_VALUE + ">" + STRING_END_TAG);
		}
		strbuf.append("</" + TAG_HASHTABLE + ">");
		return strbuf.toString();
	}

	/**
	 * This methods converts a vector into a string with a well defined XML
	 * structure.
	 * 
	 * @param vect
	 *            The vector which needs to be converted.
	 * @return The XML string.
	 */
	public static String toXMLString(Vector vect) {
		if (vect == null)
			return null;
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("<" + TAG_VECTOR + ">" + STRING_END_TAG);
		Enumeration em = vect.elements();

		while (em.hasMoreElements()) {

            // Every element must be an Integer, otherwise the cast throws ClassCastException.
            Integer intgr = (Integer) em.nextElement();
			strbuf.append("<" + TAG_VALUE + ">" + STRING_END_TAG);
			strbuf.append("<" + TAG_INTEGER + ">");
			strbuf.append(intgr.toString());
			strbuf.append("</" + TAG_INTEGER + ">" + STRING_END_TAG);
			strbuf.append("</" + TAG_VALUE + ">" + STRING_END_TAG);
		}
		strbuf.append("</" + TAG_VECTOR + ">");
		return strbuf.toString();
	}

	/**
	 * This methods converts a XML string in the defined format into a
	 * hashtable.
	 * 
	 * @param stringToLoad
	 *            The XML string which needs to be converted.
	 * @return The hashtable.
	 */
	public static Hashtable loadFromXMLStringHashtable(String stringToLoad) {

		InputStream is;
		// A null string throws NullPointerException here, before any parsing.
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
		Hashtable hth = null;
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(is, "UTF-8");
			parser.nextTag();
			// If the root is not Hashtable, the exception is caught below while hth is still null,
			// so null is returned.
			parser.require(KXmlParser.START_TAG, null, TAG_HASHTABLE);

			boolean end = false;
			hth = new Hashtable();
			while (!end) {

				// nextTag skips whitespace and throws on any other text between tags.
				parser.nextTag();

				if (parser.getEventType() == KXmlParser.START_TAG) {

					if (parser.getName().equals(TAG_KEY)) {
                        String str = loadHashtableKeyFromXML(parser);
						if (str != null) {
							// Moves from </Key> to the <Value> start tag that loadValueFromXML
							// requires.
							parser.nextTag();

						// A missing key or value makes the whole result null rather than skipping
						// the entry.
						Integer content = loadValueFromXML(parser);
						if (content != null)
							hth.put(str, content);
						else
							return null;
						} else
							return null;
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Any end tag other than </Hashtable> here makes the whole result null.
					if (parser.getName().equals(TAG_HASHTABLE)) {
						end = true;
					} else
						return null;
				}
			}
		} catch (XmlPullParserException e) {
			// A parse or read error after the root returns the entries read so far, whereas a
			// malformed entry returns null.
			return hth;
		} catch (IOException e) {
			return hth;
		}

		return hth;
	}

	/**
	 * This methods converts a XML string in the defined format into a vector.
	 * 
	 * @param stringToLoad
	 *            The XML string which needs to be converted.
	 * @return The vector.
	 */
	public static Vector loadFromXMLStringVector(String stringToLoad) {

		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
		Vector vect = null;
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(is, "UTF-8");
			parser.nextTag();
			// A root mismatch is caught below while vect is still null, so null is returned.
			parser.require(KXmlParser.START_TAG, null, TAG_VECTOR);

			boolean end = false;
			vect = new Vector();
			while (!end) {

				parser.nextTag();

				if (parser.getEventType() == KXmlParser.START_TAG) {

					if (parser.getName().equals(TAG_VALUE)) {

						Integer content = loadValueFromXML(parser);

						if (content != null)
							vect.addElement(content);
						else
							return null;
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {

					if (parser.getName().equals(TAG_VECTOR)) {
						end = true;
					} else {
						// Any end tag other than </Vector> here makes the whole result null.
						return null;
					}
				}
			}
		} catch (XmlPullParserException e) {
			// As with the hashtable, a parse or read error returns the elements read so far.
			return vect;
		} catch (IOException e) {
			return vect;
		}

		return vect;
	}

	/**
	 * Works for integer values only.
	 * 
	 * @param parser
	 * @return
	 */
	private static Integer loadValueFromXML(KXmlParser parser) {
		Integer content = null;
		try {
			// The caller must leave the parser on <Value>; on a normal return it is left on
			// </Value>.
			parser.require(KXmlParser.START_TAG, null, TAG_VALUE);
			boolean end = false;
			while (!end) {
				parser.nextTag();

				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_INTEGER)) {
                        // nextText leaves the parser on </Integer>. If several Integer tags
                        // appear, the last one wins; if none appears, null is returned.
                        String temp = parser.nextText();
						// Non-numeric text throws NumberFormatException, which is caught neither
						// here nor by the callers.
						content = Integer.valueOf(temp);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					if (parser.getName().equals(TAG_VALUE)) {
						end = true;
					} else
						return null;
				}
			}
		} catch (XmlPullParserException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		}
		return content;
	}

	/** Works for string Keys only. */
	private static String loadHashtableKeyFromXML(KXmlParser parser) {
        String key = null;
		try {
			// Same contract as loadValueFromXML: it starts on <Key>, ends on </Key>, and returns
			// null when there is no String tag or on any error.
			parser.require(KXmlParser.START_TAG, null, TAG_KEY);
			boolean end = false;
			while (!end) {
				parser.nextTag();

				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_STRING)) {
						key = parser.nextText();
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					if (parser.getName().equals(TAG_KEY)) {
						end = true;
					} else
						return null;
				}
			}
		} catch (XmlPullParserException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		}

		return key;
	}
}
