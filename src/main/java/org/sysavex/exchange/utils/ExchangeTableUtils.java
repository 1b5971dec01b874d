package org.sysavex.exchange.utils;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * The Class ExchangeTableUtils is a static class to convert an hashtable in 
 * XML string 
 */
public final class ExchangeTableUtils {

	/** The LOG. */
	private static final IbiLoggerInterface LOG = Log.getLog(ExchangeTableUtils.class.getName());

	/** The Constant TAG_HASHTABLE. */
	private static final String TAG_HASHTABLE = "Hashtable";

	/** The Constant TAG_VECTOR. */
	private static final String TAG_VECTOR = "Vector";

	/** The Constant TAG_FILE_SIGNATURE. */
	private static final String TAG_FILE_SIGNATURE = "FileSignature";

	/** The Constant TAG_LOCAL_FILE. */
	private static final String TAG_LOCAL_FILE = "LocalFile";

	/** The Constant TAG_START_DATE. */
	private static final String TAG_START_DATE = "StartDate";

	/** The Constant TAG_STRING. */
	private static final String TAG_STRING = "String";

	/**
	 * Instantiates a new exchange table utils.
	 */
	private ExchangeTableUtils() {
	}

	/**
	 * Escapes the XML special characters of a text value.
	 * 
	 * @param text the text to escape
	 * 
	 * @return the escaped text
	 */
	private static String escapeXml(String text) {
		if (text == null) return null;
		// "&" is replaced first so the "&" added by "&lt;" and "&gt;" is not escaped a second
		// time, e.g. "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * To xml string.
	 * 
	 * @param exchangeHashtable the exchange hashtable
	 * 
	 * @return the string buffer
	 */
	@SuppressWarnings("unchecked")
	public static StringBuffer toXmlString(Hashtable exchangeHashtable) {
		// A null table gives null, not an empty Hashtable element.
		if (exchangeHashtable == null) return null;
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("<" + TAG_HASHTABLE + ">\n");
		Enumeration em = exchangeHashtable.keys();
		while (em.hasMoreElements()) {
			// Keys must be Strings and values Vectors, or the casts throw ClassCastException.
			String filesignature = (String) em.nextElement();
			strbuf.append("<" + TAG_FILE_SIGNATURE + ">\n");
			strbuf.append("<" + TAG_STRING + ">");
			strbuf.append(escapeXml(filesignature));
			strbuf.append("</" + TAG_STRING + ">\n");
			strbuf.append("</" + TAG_FILE_SIGNATURE + ">\n");
			// The Vector element is written right after its FileSignature element, and
			// loadHashtableFromXML depends on that order to pair them.
			Vector vect = (Vector) exchangeHashtable.get(filesignature);
			strbuf.append("<" + TAG_VECTOR + ">\n");
			// The vector holds alternating pairs of local file String and start date Long. Each
			// pass takes two elements, so the element count must be even.
			Enumeration vectem = vect.elements();
			while (vectem.hasMoreElements()) {
				String localfile = (String) vectem.nextElement();
				String startdate = ((Long) vectem.nextElement()).toString();
				strbuf.append("<" + TAG_LOCAL_FILE + ">\n");
				strbuf.append("<" + TAG_STRING + ">");
				strbuf.append(escapeXml(localfile));
				strbuf.append("</" + TAG_STRING + ">\n");
				strbuf.append("</" + TAG_LOCAL_FILE + ">\n");
				strbuf.append("<" + TAG_START_DATE + ">\n");
				strbuf.append("<" + TAG_STRING + ">");
				// The start date is the decimal form of a Long, so it has no characters to escape.
				strbuf.append(startdate);
				strbuf.append("</" + TAG_STRING + ">\n");
				strbuf.append("</" + TAG_START_DATE + ">\n");
			}
			strbuf.append("</" + TAG_VECTOR + ">\n");
		}
		strbuf.append("</" + TAG_HASHTABLE + ">\n");
		return strbuf;
	}

	/**
	 * Load from xml string.
	 * 
	 * @param stringToLoad the string to load
	 * 
	 * @return the hashtable
	 */
	public static Hashtable loadFromXmlString(String stringToLoad) {
		if (stringToLoad == null) return null;
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {

			return null;
		}
		Hashtable resultHsh = null;
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(is, "UTF-8");
			// Moves to the root start tag, which loadHashtableFromXML requires to be Hashtable.
			parser.nextTag();
			resultHsh = loadHashtableFromXML(parser);
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {

			return null;
		}
		// Null stands for null input and for any parse failure alike.
		return resultHsh;
	}

	/**
	 * Load hashtable from xml.
	 * 
	 * @param parser the parser
	 * 
	 * @return the hashtable
	 */
	@SuppressWarnings("unchecked")
	private static Hashtable loadHashtableFromXML(KXmlParser parser) {
		Hashtable hth = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, TAG_HASHTABLE);
			boolean end = false;
			hth = new Hashtable();
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					// Start tags other than FileSignature are passed over, but their end tag
					// reaches the END_TAG branch and makes the whole result null.
					if (parser.getName().equals(TAG_FILE_SIGNATURE)) {
						String filesignature = loadFileSignatureFromXML(parser);
						// The helper stops on the FileSignature end tag, so this step has to land
						// on the Vector start tag that follows it.
						parser.nextTag();
						Vector vect = loadVectorFromXML(parser);
						if (filesignature == null || vect == null)
							return null;
						hth.put(filesignature, vect);

					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					// Any end tag other than the root means the structure is not the expected one,
					// and the whole table is dropped.
					if (parser.getName().equals(TAG_HASHTABLE)) {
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
		return hth;

	}

	/**
	 * Load local file from xml.
	 * 
	 * @param parser the parser
	 * 
	 * @return the string
	 */
	private static String loadLocalFileFromXML(KXmlParser parser) {
		String lf = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, TAG_LOCAL_FILE);
			boolean end = false;
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals(TAG_STRING)) {
						// nextText leaves the parser on the String end tag, so the next nextTag
						// reaches LocalFile's end tag. With several String children, the last one
						// wins.
						lf = parser.nextText();
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(TAG_LOCAL_FILE)) {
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
		return lf;
	}

	/**
	 * Load start date from xml.
	 * 
	 * @param parser the parser
	 * 
	 * @return the long
	 */
	private static Long loadStartDateFromXML(KXmlParser parser) {
		Long sd = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, TAG_START_DATE);
			boolean end = false;
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals(TAG_STRING)) {
						String sdstr = parser.nextText();
						// The text is parsed as the decimal Long written by toXmlString.
						sd = new Long(Long.parseLong(sdstr));
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(TAG_START_DATE)) {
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
		return sd;
	}

	/**
	 * Load file signature from xml.
	 * 
	 * @param parser the parser
	 * 
	 * @return the string
	 */
	private static String loadFileSignatureFromXML(KXmlParser parser) {
		String fs = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, TAG_FILE_SIGNATURE);
			boolean end = false;
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals(TAG_STRING)) {
						fs = parser.nextText();
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(TAG_FILE_SIGNATURE)) {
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
		return fs;
	}

	/**
	 * Load vector from xml.
	 * 
	 * @param parser the parser
	 * 
	 * @return the vector
	 */
	@SuppressWarnings("unchecked")
	private static Vector loadVectorFromXML(KXmlParser parser) {
		Vector vect = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, TAG_VECTOR);
			boolean end = false;
			vect = new Vector();
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					// Entries are added in document order, which rebuilds the alternating file and
					// date pairs. Each helper returns on its own end tag, so the next nextTag sees
					// a sibling.
					if (parser.getName().equals(TAG_LOCAL_FILE)) {
						String lf = loadLocalFileFromXML(parser);
						vect.addElement(lf);
					} else if (parser.getName().equals(TAG_START_DATE)) {
						Long sd = loadStartDateFromXML(parser);
						vect.addElement(sd);
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(TAG_VECTOR)) {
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
		return vect;
	}
}
