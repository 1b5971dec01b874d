/*
 * Reads and writes ResourceParam as XML in the shape the generator emits, with tag constants for
 * the root and its name and value fields. toXmlString wraps the escaped name and value elements in
 * the root element, while the three loadFromXML overloads chain from string to UTF-8 stream to
 * pull parser, and only the last one walks the elements and calls the setters. Every load reports
 * failure by returning false instead of throwing.
 */
package org.sysavex.parser;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.utils.StringUtils;

public class test {
	private static final String TAG_RESOURCEPARAM = "ResourceParam";
	private static final String TAG_NAME = "name";
	private static final String TAG_VALUE = "value";
	public static String toXmlString(ResourceParam res) {
		StringBuffer xmlAsString = new StringBuffer();
		toXmlString(res, xmlAsString);
		return xmlAsString.toString();
	}
	public static void toXmlString(ResourceParam res, StringBuffer xmlAsString) {
		// For name a and value b this writes <ResourceParam>, a newline,
		// <name>a</name><value>b</value>, </ResourceParam> and a newline, with each value as
		// StringUtils.writeEscaped returns it.
		xmlAsString.append("<" + TAG_RESOURCEPARAM + ">\n" );
		xmlAsString.append("<" + TAG_NAME + ">");
		xmlAsString.append(StringUtils.writeEscaped(res.getName(),-1) );
		xmlAsString.append("</" + TAG_NAME + ">");
		xmlAsString.append("<" + TAG_VALUE + ">");
		xmlAsString.append(StringUtils.writeEscaped(res.getValue(),-1) );
		xmlAsString.append("</" + TAG_VALUE + ">");
		xmlAsString.append("</" + TAG_RESOURCEPARAM + ">\n" );
	}
	public static boolean loadFromXML(ResourceParam res, String str) {
		InputStream is;
		try {
			is = new ByteArrayInputStream(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		return loadFromXML(res, is);
	}
	public static boolean loadFromXML(ResourceParam res, InputStream is) {
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(new InputStreamReader(is,"UTF-8"));
			// Moves onto the root start tag, which the parser overload requires as its starting
			// position.
			parser.nextTag();
			return loadFromXML(res, parser);
		} catch (XmlPullParserException e) {
			// process error
		} catch (IOException e) {
			// process error
		}
		return false;
	}
	/**
	 * A leaf element other than name or value leads to false, either through the end-tag check
	 * below or through the exception nextTag throws on its text.
	 */
	public static boolean loadFromXML(ResourceParam res, KXmlParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, null, TAG_RESOURCEPARAM );
			boolean end = false;
			while (!end) {
				if (parser.nextTag() == XmlPullParser.START_TAG) {
					if( parser.getName().equals(TAG_NAME) ) {
						String str = parser.nextText();
						res.setName( str );
					} else if( parser.getName().equals(TAG_VALUE) ) {
						String str = parser.nextText();
						res.setValue( str );
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(TAG_RESOURCEPARAM)) {
						end = true;
					} else {
						return false;
					}
				}
			}
			return true;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return false;
	}
}
