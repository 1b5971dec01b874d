/*
 * Converts the partnership objects (groups, group items, memberships, user profiles and the
 * companies, addresses, phones, web addresses, devices and params they hold) to indented XML text
 * and back. Export starts at a toXMLString overload and recurses through appendX helpers, each
 * writing its start tag, then appendBaseFields for oid and params, then its own fields and nested
 * objects one tab deeper. Import goes load → openDocument → one readX reader → closeDocument. Each
 * reader walks child elements by tag with nextTag, so fields may come in any order. Any unknown
 * element, bad number or parser error becomes an exception that load turns into null.
 */
package org.sysavex.partnership.data;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.sysavex.utils.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML export and import of the partnership objects.
 * <p>
 * Each object is an element holding one child element per field, in the
 * order: oid, params, own fields, then the list entries in list order. Texts
 * are escaped XML element text. The loaders rebuild objects equal to the ones
 * written and return null for null or malformed input.
 */
public final class XMLUtils
{
	// root and object elements
	private static final String TAG_GROUP        = "groupContainer";
	private static final String TAG_MEMBERSHIP   = "groupMembership";
	private static final String TAG_PROFILE      = "userProfile";
	/**
	 * Also the element for each child item inside an item, so item trees nest recursively under
	 * the same tag.
	 */
	private static final String TAG_ITEM         = "groupItem";
	private static final String TAG_REGISTRATION = "itemMembership";
	private static final String TAG_COMPANY      = "company";
	/**
	 * Address, phone and web elements appear both directly inside a profile and inside a company;
	 * the same readers and writers serve both places.
	 */
	private static final String TAG_ADDRESS      = "address";
	private static final String TAG_PHONE        = "phone";
	private static final String TAG_WEB          = "web";
	private static final String TAG_DEVICE       = "device";
	/**
	 * Wraps one param; readBaseField looks for it inside every object that extends
	 * PersistentObject.
	 */
	private static final String TAG_PARAM        = "param";

	// field elements
	private static final String TAG_OID          = "oid";
	private static final String TAG_PARAM_NAME   = "paramName";
	private static final String TAG_PARAM_VALUE  = "paramValue";
	private static final String TAG_ROOT_ITEM_ID = "rootItemId";
	private static final String TAG_USER_ID      = "userId";
	private static final String TAG_GROUP_ID     = "groupId";
	/**
	 * Shared by memberships and item memberships; each reader only sees the children of its own
	 * element, so the two uses never clash.
	 */
	private static final String TAG_CREATION     = "creationDate";
	private static final String TAG_GROUP_ITEM_ID= "groupItemId";
	private static final String TAG_TITLE        = "itemTitle";
	private static final String TAG_NAME         = "itemName";
	private static final String TAG_DESCR        = "itemDescr";
	private static final String TAG_START        = "startDate";
	private static final String TAG_END          = "endDate";
	private static final String TAG_SALUTATION   = "salutation";
	private static final String TAG_FIRST_NAME   = "firstName";
	private static final String TAG_LAST_NAME    = "lastName";
	private static final String TAG_MALE         = "genderIsMale";
	private static final String TAG_BIRTHDATE    = "birthdate";
	/**
	 * Read only inside a company element, so the short name does not collide with the item name
	 * tag used by group items.
	 */
	private static final String TAG_COMPANY_NAME = "name";
	private static final String TAG_DEV_NAME     = "userProvidedName";
	private static final String TAG_MANUFACTURER = "manufacturer";
	private static final String TAG_MODEL        = "model";
	private static final String TAG_DEV_TYPE     = "devType";
	private static final String TAG_CONNECTIVITY = "devConnectivity";
	private static final String TAG_STREET       = "street";
	private static final String TAG_CITY         = "city";
	private static final String TAG_ZIP_CODE     = "zipCode";
	private static final String TAG_REGION       = "region";
	private static final String TAG_COUNTRY      = "country";
	/**
	 * Shared by address, phone and web; each reader maps it to its own setType.
	 */
	private static final String TAG_TYPE         = "type";
	private static final String TAG_NUMBER       = "number";
	private static final String TAG_URL          = "url";

	/**
	 * One tab per nesting level: a top-level object's tags have none, its fields have one, a
	 * nested object's fields two, and so on.
	 */
	private static final String TAB = "\t";

	/**
	 * Only static helpers, so the class is never instantiated.
	 */
	private XMLUtils()
	{
	}

	
	// ------------------------------------------------------------------
	// import
	// ------------------------------------------------------------------

	/**
	 * Builds a group from its XML form
	 * 
	 * @param xml text made by toXMLString(GroupContainer)
	 * @return the group, or null for null or malformed input
	 */
	public static GroupContainer loadGroupContainerFromXMLString(String xml)
	{
		// The cast holds because load picks the reader from this same tag.
		return (GroupContainer)load(xml, TAG_GROUP);
	}

	/**
	 * Builds a membership from its XML form
	 * 
	 * @param xml text made by toXMLString(GroupMembership)
	 * @return the membership, or null for null or malformed input
	 */
	public static GroupMembership loadGroupMembershipFromXMLString(String xml)
	{
		return (GroupMembership)load(xml, TAG_MEMBERSHIP);
	}

	/**
	 * Builds a user profile from its XML form
	 * 
	 * @param xml text made by toXMLString(UserProfile)
	 * @return the profile, or null for null or malformed input
	 */
	public static UserProfile loadUserProfileFromXMLString(String xml)
	{
		return (UserProfile)load(xml, TAG_PROFILE);
	}

	/**
	 * Builds a group item, with its children, from its XML form
	 * 
	 * @param xml text made by toXMLString(GroupItem)
	 * @return the item, or null for null or malformed input
	 */
	public static GroupItem loadGroupItemFromXMLString(String xml)
	{
		return (GroupItem)load(xml, TAG_ITEM);
	}

	
	/**
	 * Reads a whole document whose root element is rootTag.
	 * 
	 * @return the object it holds, or null for null or malformed input
	 */
	private static Object load(String xml, String rootTag)
	{
		// Catches more than parser errors: NumberFormatException from Long.parseLong or
		// Integer.parseInt on a numeric field also ends here and gives null.
		try
		{
			XmlPullParser parser = openDocument(xml, rootTag);
			if(parser==null)
			{
				return null;
			}
			Object res;
			// The final else reads an item for any tag besides the first three; the public loaders
			// only ever pass TAG_ITEM there.
			if(TAG_GROUP.equals(rootTag))
			{
				res = readGroupContainer(parser);
			}
			else if(TAG_MEMBERSHIP.equals(rootTag))
			{
				res = readGroupMembership(parser);
			}
			else if(TAG_PROFILE.equals(rootTag))
			{
				res = readUserProfile(parser);
			}
			else
			{
				res = readGroupItem(parser);
			}
			// The object is discarded unless the document ends right after the root. For example,
			// a complete group followed by another element yields null even though the group
			// itself was read without error.
			return closeDocument(parser) ? res : null;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Starts parsing a document and moves to its root element.
	 * 
	 * @return the parser on the root start tag, or null when the input is
	 *         null or the root element has another name
	 */
	private static XmlPullParser openDocument(String xml, String rootTag)
		throws XmlPullParserException, IOException
	{
		if(xml==null)
		{
			return null;
		}
		// A fresh parser per call, so no parser state carries over from one load to the next.
		XmlPullParser parser = new KXmlParser();
		parser.setInput(new StringReader(xml));
		// nextTag skips leading white space and stops on the first start tag. Non-white text
		// before it, or an empty input, throws, and load returns null.
		parser.nextTag();
		if(!rootTag.equals(parser.getName()))
		{
			return null;
		}
		return parser;
	}

	/**
	 * Checks that nothing but white space follows the root element.
	 * 
	 * @return true when the document ends properly
	 */
	private static boolean closeDocument(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		// The reader left the parser on the root end tag; next() steps past it.
		int type = parser.next();
		// Skips white space such as the newline that appendEnd writes after the root end tag.
		while(type==XmlPullParser.TEXT && parser.isWhitespace())
		{
			type = parser.next();
		}
		return type==XmlPullParser.END_DOCUMENT;
	}

	/**
	 * Reads a field common to every persistent object: its oid or one of
	 * its params. The parser is on the start tag of the field.
	 * 
	 * @return false when the element is not such a field
	 */
	private static boolean readBaseField(XmlPullParser parser, String tag, PersistentObject obj)
		throws XmlPullParserException, IOException
	{
		// Each object reader calls this first, which is why oid and params are accepted anywhere
		// among the other fields.
		if(TAG_OID.equals(tag))
		{
			// nextText leaves the parser on the field's end tag, so the caller's next nextTag
			// moves on to the following sibling.
			obj.setOid(parser.nextText());
		}
		else if(TAG_PARAM.equals(tag))
		{
			// readParam consumes everything up to the param's end tag. Params are appended in the
			// order they appear.
			obj.getParams().addElement(readParam(parser));
		}
		else
		{
			// false hands the element back to the caller, which tries its own field tags next.
			return false;
		}
		return true;
	}

	/**
	 * Builds the exception thrown for an element that has no place here
	 */
	private static XmlPullParserException unexpected(XmlPullParser parser)
	{
		return new XmlPullParserException("unexpected element " + parser.getName(), parser, null);
	}

	/**
	 * Parses a boolean written as "true" or "false"
	 */
	private static boolean parseBoolean(XmlPullParser parser, String text)
		throws XmlPullParserException
	{
		// Exact, case-sensitive match. "TRUE", "1" or an empty text throws, and load then returns
		// null.
		if("true".equals(text))
		{
			return true;
		}
		if("false".equals(text))
		{
			return false;
		}
		throw new XmlPullParserException("invalid boolean " + text, parser, null);
	}

	/*
	 * Each reader below starts on the start tag of its element and ends on
	 * its end tag.
	 */

	private static Param readParam(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		// Param is not a PersistentObject, so it cannot use readBaseField and reads its oid here
		// itself; it holds no params of its own.
		Param res = new Param("");
		// nextTag returns START_TAG for each child field and END_TAG once the element's own end
		// tag is reached, which ends the loop. Any non-white text between fields makes nextTag
		// throw.
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(TAG_OID.equals(tag))
			{
				res.setOid(parser.nextText());
			}
			else if(TAG_PARAM_NAME.equals(tag))
			{
				res.setParamName(parser.nextText());
			}
			else if(TAG_PARAM_VALUE.equals(tag))
			{
				res.setParamValue(parser.nextText());
			}
			else
			{
				// An unknown child is not skipped; it fails the whole load.
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static GroupContainer readGroupContainer(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		GroupContainer res = new GroupContainer();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_ROOT_ITEM_ID.equals(tag))
			{
				// An empty element gives "", the same value a group with no item tree holds.
				res.setRootItem(parser.nextText());
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static GroupItem readGroupItem(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		GroupItem res = new GroupItem();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_TITLE.equals(tag))
			{
				res.setItemTitle(parser.nextText());
			}
			else if(TAG_NAME.equals(tag))
			{
				res.setItemName(parser.nextText());
			}
			else if(TAG_DESCR.equals(tag))
			{
				res.setItemDescr(parser.nextText());
			}
			else if(TAG_START.equals(tag))
			{
				// An empty or non-numeric date throws NumberFormatException, caught in load.
				res.setStartDate(Long.parseLong(parser.nextText()));
			}
			else if(TAG_END.equals(tag))
			{
				res.setEndDate(Long.parseLong(parser.nextText()));
			}
			else if(TAG_ITEM.equals(tag))
			{
				// Recursive call. The child reader stops on the child's end tag, so this loop
				// continues with the next sibling; nesting depth is bounded only by the call
				// stack.
				res.getChildItems().addElement(readGroupItem(parser));
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static GroupMembership readGroupMembership(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		GroupMembership res = new GroupMembership();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_USER_ID.equals(tag))
			{
				res.setUserId(parser.nextText());
			}
			else if(TAG_GROUP_ID.equals(tag))
			{
				res.setGroupId(parser.nextText());
			}
			else if(TAG_CREATION.equals(tag))
			{
				res.setCreationDate(Long.parseLong(parser.nextText()));
			}
			else if(TAG_REGISTRATION.equals(tag))
			{
				// Registrations are appended in document order, the order appendGroupMembership
				// wrote them.
				res.getRegistrations().addElement(readItemMembership(parser));
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static ItemMembership readItemMembership(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		ItemMembership res = new ItemMembership();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_GROUP_ITEM_ID.equals(tag))
			{
				res.setGroupItemId(parser.nextText());
			}
			else if(TAG_CREATION.equals(tag))
			{
				res.setCreationDate(Long.parseLong(parser.nextText()));
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static UserProfile readUserProfile(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		UserProfile res = new UserProfile();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_SALUTATION.equals(tag))
			{
				res.setSalutation(parser.nextText());
			}
			else if(TAG_FIRST_NAME.equals(tag))
			{
				res.setFirstName(parser.nextText());
			}
			else if(TAG_LAST_NAME.equals(tag))
			{
				res.setLastName(parser.nextText());
			}
			else if(TAG_MALE.equals(tag))
			{
				// parseBoolean rejects anything but the exact words written by
				// String.valueOf(boolean).
				res.setGenderIsMale(parseBoolean(parser, parser.nextText()));
			}
			else if(TAG_BIRTHDATE.equals(tag))
			{
				res.setBirthdate(Long.parseLong(parser.nextText()));
			}
			else if(TAG_COMPANY.equals(tag))
			{
				// Entries of the five lists may be interleaved; each is appended to its own list
				// in the order met.
				res.getUserCompanies().addElement(readCompany(parser));
			}
			else if(TAG_ADDRESS.equals(tag))
			{
				res.getAddresses().addElement(readAddress(parser));
			}
			else if(TAG_PHONE.equals(tag))
			{
				res.getPhones().addElement(readPhone(parser));
			}
			else if(TAG_WEB.equals(tag))
			{
				res.getWebAddresses().addElement(readWeb(parser));
			}
			else if(TAG_DEVICE.equals(tag))
			{
				res.getUserDevices().addElement(readDevice(parser));
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static Company readCompany(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		Company res = new Company();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_COMPANY_NAME.equals(tag))
			{
				res.setName(parser.nextText());
			}
			else if(TAG_ADDRESS.equals(tag))
			{
				// A company holds one address: if several address elements appear, each call
				// replaces the last, so the last one wins.
				res.setAddress(readAddress(parser));
			}
			else if(TAG_PHONE.equals(tag))
			{
				res.getPhones().addElement(readPhone(parser));
			}
			else if(TAG_WEB.equals(tag))
			{
				res.getWebAddresses().addElement(readWeb(parser));
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static Device readDevice(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		Device res = new Device();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_DEV_NAME.equals(tag))
			{
				res.setUserProvidedName(parser.nextText());
			}
			else if(TAG_MANUFACTURER.equals(tag))
			{
				res.setManufacturer(parser.nextText());
			}
			else if(TAG_MODEL.equals(tag))
			{
				res.setModel(parser.nextText());
			}
			else if(TAG_DEV_TYPE.equals(tag))
			{
				// Device type and connectivity are decimal ints; non-numeric text throws and the
				// load returns null.
				res.setDevType(Integer.parseInt(parser.nextText()));
			}
			else if(TAG_CONNECTIVITY.equals(tag))
			{
				res.setDevConnectivity(Integer.parseInt(parser.nextText()));
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static Address readAddress(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		Address res = new Address();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_STREET.equals(tag))
			{
				res.setStreet(parser.nextText());
			}
			else if(TAG_CITY.equals(tag))
			{
				res.setCity(parser.nextText());
			}
			else if(TAG_ZIP_CODE.equals(tag))
			{
				res.setZipCode(parser.nextText());
			}
			else if(TAG_REGION.equals(tag))
			{
				res.setRegion(parser.nextText());
			}
			else if(TAG_COUNTRY.equals(tag))
			{
				res.setCountry(parser.nextText());
			}
			else if(TAG_TYPE.equals(tag))
			{
				res.setType(parser.nextText());
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static Phone readPhone(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		Phone res = new Phone();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_NUMBER.equals(tag))
			{
				res.setNumber(parser.nextText());
			}
			else if(TAG_TYPE.equals(tag))
			{
				res.setType(parser.nextText());
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	private static Web readWeb(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		Web res = new Web();
		while(parser.nextTag()==XmlPullParser.START_TAG)
		{
			String tag = parser.getName();
			if(readBaseField(parser, tag, res))
			{
				continue;
			}
			if(TAG_URL.equals(tag))
			{
				res.setUrl(parser.nextText());
			}
			else if(TAG_TYPE.equals(tag))
			{
				res.setType(parser.nextText());
			}
			else
			{
				throw unexpected(parser);
			}
		}
		return res;
	}

	
	// ------------------------------------------------------------------
	// export
	// ------------------------------------------------------------------

	/**
	 * Writes a group as XML
	 * 
	 * @param group the group
	 * @return the XML text, empty for a null group
	 */
	public static StringBuffer toXMLString(GroupContainer group)
	{
		StringBuffer b = new StringBuffer();
		// A null object gives an empty buffer, and loading an empty text returns null, so null
		// survives a round trip.
		if(group!=null)
		{
			// A top-level object starts with no indentation.
			appendGroupContainer(b, "", group);
		}
		return b;
	}

	/**
	 * Writes a membership, with its item registrations, as XML
	 * 
	 * @param membership the membership
	 * @return the XML text, empty for a null membership
	 */
	public static StringBuffer toXMLString(GroupMembership membership)
	{
		StringBuffer b = new StringBuffer();
		if(membership!=null)
		{
			appendGroupMembership(b, "", membership);
		}
		return b;
	}

	/**
	 * Writes a user profile, with its companies, addresses, phones, web
	 * addresses and devices, as XML
	 * 
	 * @param profile the profile
	 * @return the XML text, empty for a null profile
	 */
	public static StringBuffer toXMLString(UserProfile profile)
	{
		StringBuffer b = new StringBuffer();
		if(profile!=null)
		{
			appendUserProfile(b, "", profile);
		}
		return b;
	}

	/**
	 * Writes a group item, with its children, as XML
	 * 
	 * @param item the item
	 * @return the XML text, empty for a null item
	 */
	public static StringBuffer toXMLString(GroupItem item)
	{
		StringBuffer b = new StringBuffer();
		if(item!=null)
		{
			appendGroupItem(b, "", item);
		}
		return b;
	}

	
	/**
	 * Writes one text element on its own line
	 */
	private static void appendText(StringBuffer b, String tab, String tag, String value)
	{
		// Writes one line. For example, appendText(b, "\t", "oid", "g1") appends a tab, then the
		// oid start tag, "g1", the oid end tag and a newline.
		b.append(tab).append('<').append(tag).append('>');
		b.append(StringUtils.writeEscaped(value, -1));
		b.append("</").append(tag).append(">\n");
	}

	private static void appendStart(StringBuffer b, String tab, String tag)
	{
		b.append(tab).append('<').append(tag).append(">\n");
	}

	private static void appendEnd(StringBuffer b, String tab, String tag)
	{
		b.append(tab).append("</").append(tag).append(">\n");
	}

	/**
	 * Writes the oid and the params of a persistent object
	 */
	private static void appendBaseFields(StringBuffer b, String tab, PersistentObject obj)
	{
		// Oid comes first, then the params, ahead of every object's own fields.
		appendText(b, tab, TAG_OID, obj.getOid());
		Vector params = obj.getParams();
		// A null list or a null entry is skipped, so no empty param element is written.
		if(params!=null)
		{
			for(int x=0; x<params.size(); x++)
			{
				Param param = (Param)params.elementAt(x);
				if(param!=null)
				{
					// The param's tags sit at the same indent as the object's fields and its own
					// fields one tab deeper.
					appendStart(b, tab, TAG_PARAM);
					appendText(b, tab + TAB, TAG_OID, param.getOid());
					appendText(b, tab + TAB, TAG_PARAM_NAME, param.getParamName());
					appendText(b, tab + TAB, TAG_PARAM_VALUE, param.getParamValue());
					appendEnd(b, tab, TAG_PARAM);
				}
			}
		}
	}

	private static void appendGroupContainer(StringBuffer b, String tab, GroupContainer group)
	{
		// Children are indented one tab more than this element's own start and end tags.
		String in = tab + TAB;
		appendStart(b, tab, TAG_GROUP);
		appendBaseFields(b, in, group);
		appendText(b, in, TAG_ROOT_ITEM_ID, group.getRootItemId());
		appendEnd(b, tab, TAG_GROUP);
	}

	private static void appendGroupItem(StringBuffer b, String tab, GroupItem item)
	{
		String in = tab + TAB;
		appendStart(b, tab, TAG_ITEM);
		appendBaseFields(b, in, item);
		appendText(b, in, TAG_TITLE, item.getItemTitle());
		appendText(b, in, TAG_NAME, item.getItemName());
		appendText(b, in, TAG_DESCR, item.getItemDescr());
		appendText(b, in, TAG_START, String.valueOf(item.getStartDate()));
		appendText(b, in, TAG_END, String.valueOf(item.getEndDate()));
		Vector children = item.getChildItems();
		if(children!=null)
		{
			for(int x=0; x<children.size(); x++)
			{
				GroupItem child = (GroupItem)children.elementAt(x);
				if(child!=null)
				{
					// Children go at the same indent as this item's fields, so an item at depth d
					// has its tags indented by d tabs.
					appendGroupItem(b, in, child);
				}
			}
		}
		appendEnd(b, tab, TAG_ITEM);
	}

	private static void appendGroupMembership(StringBuffer b, String tab, GroupMembership membership)
	{
		String in = tab + TAB;
		appendStart(b, tab, TAG_MEMBERSHIP);
		appendBaseFields(b, in, membership);
		appendText(b, in, TAG_USER_ID, membership.getUserId());
		appendText(b, in, TAG_GROUP_ID, membership.getGroupId());
		appendText(b, in, TAG_CREATION, String.valueOf(membership.getCreationDate()));
		Vector registrations = membership.getRegistrations();
		if(registrations!=null)
		{
			for(int x=0; x<registrations.size(); x++)
			{
				ItemMembership reg = (ItemMembership)registrations.elementAt(x);
				if(reg!=null)
				{
					// Registrations are written inline: their tags at field level and their fields
					// at in + TAB, two tabs below the membership's own tags.
					appendStart(b, in, TAG_REGISTRATION);
					appendBaseFields(b, in + TAB, reg);
					appendText(b, in + TAB, TAG_GROUP_ITEM_ID, reg.getGroupItemId());
					appendText(b, in + TAB, TAG_CREATION, String.valueOf(reg.getCreationDate()));
					appendEnd(b, in, TAG_REGISTRATION);
				}
			}
		}
		appendEnd(b, tab, TAG_MEMBERSHIP);
	}

	private static void appendUserProfile(StringBuffer b, String tab, UserProfile profile)
	{
		String in = tab + TAB;
		appendStart(b, tab, TAG_PROFILE);
		appendBaseFields(b, in, profile);
		appendText(b, in, TAG_SALUTATION, profile.getSalutation());
		appendText(b, in, TAG_FIRST_NAME, profile.getFirstName());
		appendText(b, in, TAG_LAST_NAME, profile.getLastName());
		// String.valueOf gives "true" or "false", the only two texts parseBoolean accepts.
		appendText(b, in, TAG_MALE, String.valueOf(profile.isGenderIsMale()));
		appendText(b, in, TAG_BIRTHDATE, String.valueOf(profile.getBirthdate()));
		// Lists are written in the fixed order companies, addresses, phones, web addresses,
		// devices; null lists and null entries are skipped.
		Vector list = profile.getUserCompanies();
		if(list!=null)
		{
			for(int x=0; x<list.size(); x++)
			{
				Company company = (Company)list.elementAt(x);
				if(company!=null)
				{
					appendCompany(b, in, company);
				}
			}
		}
		list = profile.getAddresses();
		if(list!=null)
		{
			for(int x=0; x<list.size(); x++)
			{
				Address address = (Address)list.elementAt(x);
				if(address!=null)
				{
					appendAddress(b, in, address);
				}
			}
		}
		list = profile.getPhones();
		if(list!=null)
		{
			for(int x=0; x<list.size(); x++)
			{
				Phone phone = (Phone)list.elementAt(x);
				if(phone!=null)
				{
					appendPhone(b, in, phone);
				}
			}
		}
		list = profile.getWebAddresses();
		if(list!=null)
		{
			for(int x=0; x<list.size(); x++)
			{
				Web web = (Web)list.elementAt(x);
				if(web!=null)
				{
					appendWeb(b, in, web);
				}
			}
		}
		list = profile.getUserDevices();
		if(list!=null)
		{
			for(int x=0; x<list.size(); x++)
			{
				Device device = (Device)list.elementAt(x);
				if(device!=null)
				{
					appendDevice(b, in, device);
				}
			}
		}
		appendEnd(b, tab, TAG_PROFILE);
	}

	private static void appendCompany(StringBuffer b, String tab, Company company)
	{
		String in = tab + TAB;
		appendStart(b, tab, TAG_COMPANY);
		appendBaseFields(b, in, company);
		appendText(b, in, TAG_COMPANY_NAME, company.getName());
		// With no address nothing is written, and readCompany then leaves the address Company
		// starts with.
		if(company.getAddress()!=null)
		{
			appendAddress(b, in, company.getAddress());
		}
		Vector list = company.getPhones();
		if(list!=null)
		{
			for(int x=0; x<list.size(); x++)
			{
				Phone phone = (Phone)list.elementAt(x);
				if(phone!=null)
				{
					appendPhone(b, in, phone);
				}
			}
		}
		list = company.getWebAddresses();
		if(list!=null)
		{
			for(int x=0; x<list.size(); x++)
			{
				Web web = (Web)list.elementAt(x);
				if(web!=null)
				{
					appendWeb(b, in, web);
				}
			}
		}
		appendEnd(b, tab, TAG_COMPANY);
	}

	private static void appendDevice(StringBuffer b, String tab, Device device)
	{
		String in = tab + TAB;
		appendStart(b, tab, TAG_DEVICE);
		appendBaseFields(b, in, device);
		appendText(b, in, TAG_DEV_NAME, device.getUserProvidedName());
		appendText(b, in, TAG_MANUFACTURER, device.getManufacturer());
		appendText(b, in, TAG_MODEL, device.getModel());
		// Ints are written as decimal text for Integer.parseInt in readDevice.
		appendText(b, in, TAG_DEV_TYPE, String.valueOf(device.getDevType()));
		appendText(b, in, TAG_CONNECTIVITY, String.valueOf(device.getDevConnectivity()));
		appendEnd(b, tab, TAG_DEVICE);
	}

	private static void appendAddress(StringBuffer b, String tab, Address address)
	{
		String in = tab + TAB;
		appendStart(b, tab, TAG_ADDRESS);
		appendBaseFields(b, in, address);
		appendText(b, in, TAG_STREET, address.getStreet());
		appendText(b, in, TAG_CITY, address.getCity());
		appendText(b, in, TAG_ZIP_CODE, address.getZipCode());
		appendText(b, in, TAG_REGION, address.getRegion());
		appendText(b, in, TAG_COUNTRY, address.getCountry());
		// The same type tag that phones and webs use; readAddress maps it to the address type.
		appendText(b, in, TAG_TYPE, address.getType());
		appendEnd(b, tab, TAG_ADDRESS);
	}

	private static void appendPhone(StringBuffer b, String tab, Phone phone)
	{
		String in = tab + TAB;
		appendStart(b, tab, TAG_PHONE);
		appendBaseFields(b, in, phone);
		appendText(b, in, TAG_NUMBER, phone.getNumber());
		appendText(b, in, TAG_TYPE, phone.getType());
		appendEnd(b, tab, TAG_PHONE);
	}

	private static void appendWeb(StringBuffer b, String tab, Web web)
	{
		String in = tab + TAB;
		appendStart(b, tab, TAG_WEB);
		appendBaseFields(b, in, web);
		appendText(b, in, TAG_URL, web.getUrl());
		appendText(b, in, TAG_TYPE, web.getType());
		appendEnd(b, tab, TAG_WEB);
	}
}
