/*
 * Holds metadata as a Hashtable from string keys to Vectors of string values, and converts it to
 * and from the MetadataList XML shown in the method comments. Serialization escapes each key and
 * value. Parsing uses a kXML pull parser, one helper per nesting level: each descends into its
 * element and returns at its matching end tag.
 */
package org.sysavex.exchange;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.StringUtils;

public class MetaDataList {

	/**
	 * Keys are Strings and values are Vectors of Strings; both converters cast to these types.
	 */
	private Hashtable metadata;

	private static final String TAG_METADATA_LIST = "MetadataList";
	private static final String TAG_METADATA = "metadata";
	private static final String TAG_KEY = "key";
	private static final String TAG_VALUES = "values";
	private static final String TAG_VALUE  = "value";
	
	public MetaDataList () {
		metadata = new Hashtable();
	}

	public MetaDataList(Hashtable metaData) {
		this.metadata = metaData;
	}

	public void setMetaData(Hashtable data) {
		metadata = data;
	}

	public Hashtable getMetaData() {
		return metadata;
	}

	/**
	<MetadataList>
		<metadata>
			<key></key>
			<values>
				<value></value>
			</values>
		</metadata>
	</MetadataList>
	
	*/
	public String toXMLstring() {
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("<"+ TAG_METADATA_LIST +">\n");
		// Elements follow Hashtable enumeration order, not insertion order.
		Enumeration em = metadata.keys();
		while (em.hasMoreElements()) {
			String key = (String)em.nextElement();
			Vector values = (Vector)metadata.get(key);
			// A single key with an empty Vector makes the whole result null.
			if (values.size() == 0)
				return null;
			strbuf.append("<"+ TAG_METADATA +">\n");
			strbuf.append("<"+ TAG_KEY	+">");
			strbuf.append(StringUtils.writeEscaped(key, -1));
			strbuf.append("</"+ TAG_KEY +">\n");
			strbuf.append("<"+ TAG_VALUES +">\n");
			for (int index = 0; index < values.size(); index++) {
				strbuf.append("<"+ TAG_VALUE +">");
				strbuf.append(StringUtils.writeEscaped((String)values.elementAt(index), -1));
				strbuf.append("</"+ TAG_VALUE +">\n");
			}
			strbuf.append("</"+ TAG_VALUES +">\n");
			strbuf.append("</"+ TAG_METADATA +">\n");
		}
		strbuf.append("</"+ TAG_METADATA_LIST +">\n");
		return strbuf.toString();		
	}


	/**
	<MetadataList>
		<metadata>
			<key></key>
			<values>
				<value></value>
			</values>
		</metadata>
	</MetadataList>
	
	*/
	public void fromXMLString(String xml) {
		// Builds a fresh table and installs it only when the closing MetadataList tag is reached.
		// Parse errors or another closing tag leave the current metadata unchanged.
		Hashtable htb = new Hashtable();

		KXmlParser parser = new KXmlParser();

		try {
			parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, TAG_METADATA_LIST);
			
			boolean end = false;
			while(!end) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					parser.getName();
					if (parser.getName().equals(TAG_METADATA)) {
						loadHashtableEntryFromXML(parser, htb);
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(TAG_METADATA_LIST)) end = true;
					else return;
				}
			}
			setMetaData(htb);
		}  catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}


	/**
	 * Reads one metadata element. The key must come before values, or the entry is skipped and the
	 * method returns early. An unexpected end tag or parse error returns without adding anything,
	 * and a later key replaces an earlier entry with the same key.
	 */
	private static void loadHashtableEntryFromXML(KXmlParser parser, Hashtable htb) {
		String key = null;

		try {
			parser.require(XmlPullParser.START_TAG, null, TAG_METADATA);
			
			boolean end = false;
			while(!end) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals(TAG_KEY)) {
						key = parser.nextText();
					} else if (parser.getName().equals(TAG_VALUES)) {
						Vector values = loadMDValuesFromXML(parser);
						if (key != null && values != null)
							htb.put(key, values);
						else
							return;
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(TAG_METADATA)) end = true;
					else return;
				}
			}
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
	}

	/**
	 * Collects the text of each value element in order. It returns null on a stray end tag or
	 * parse error, and an empty Vector for values with no value children.
	 */
	private static Vector loadMDValuesFromXML(KXmlParser parser) {
		Vector res = new Vector();
		try {
			parser.require(XmlPullParser.START_TAG, null, TAG_VALUES);

			boolean end = false;
			while(!end) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals(TAG_VALUE)) {
						String val = parser.nextText();
						res.addElement(val);
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(TAG_VALUES)) end = true;
					else return null;
				}
			}		
		} catch (XmlPullParserException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		}
		return res;
	}
}
