/*
 * Converts resource descriptions between a small XML form and objects, and merges lists of
 * descriptions. Parsing turns a string into a UTF-8 stream and then into a KXmlParser placed on
 * the first tag; the parser overload reads the child elements of ResDescr and hands each ResPar
 * element to the ResourceParam overload, which shares the same parser. Serialization appends
 * elements to one shared StringBuffer. The two duplicate-removal methods rely on
 * ResourceDescription.isSame to match entries and isNewer to pick which one to keep.
 */
package org.sysavex.sdp.config;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.utils.StringUtils;

/**
 * Converts ResourceDescriptions to and from XML and merges lists of
 * descriptions.
 */
public final class DiscoveryUtils {

  /**
   * Only static methods are offered, so no instances are created.
   */
  private DiscoveryUtils() {
  }

  /**
   * The string is encoded as UTF-8 to match the encoding given to the parser in the stream
   * overload; false is returned only if UTF-8 is unsupported.
   */
  public static boolean loadFromXML(ResourceDescription res, String str) {
    InputStream is;
    try {
      is = new ByteArrayInputStream(str.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      return false;
    }

    return (loadFromXML(res, is));
  }

  /**
   * Any parse or I/O error yields false, and res may then hold some fields already set by the
   * parser overload.
   */
  public static boolean loadFromXML(ResourceDescription res, InputStream is) {
    KXmlParser parser = new KXmlParser();

    try {
      parser.setInput(is, "UTF-8");
      parser.nextTag();
      return (loadFromXML(res, parser));
    } catch (XmlPullParserException e) {
    } catch (IOException e) {
    }

    return false;
  }

  public static boolean loadFromXML(ResourceDescription res, KXmlParser parser) {
    Vector params = new Vector();

    try {
      // The parser must already sit on a ResDescr start tag; otherwise require throws and the
      // method returns false.
      parser.require(XmlPullParser.START_TAG, null, "ResDescr");
      boolean end = false;
      while (!end) {
        // An unknown child element fails the parse: if it has text, nextTag throws on that text,
        // and if it is empty, its end tag reaches the branch that returns false.
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          if (parser.getName().equals("chk")) {
            String str = parser.nextText();
            res.setChecksum(str);
          }

          if (parser.getName().equals("owner")) {
            String str = parser.nextText();
            res.setOwner(str);
          }
          if (parser.getName().equals("name")) {
            String str = parser.nextText();
            res.setResName(str);
          }
          if (parser.getName().equals("type")) {
            String str = parser.nextText();
            res.setResType(str);
          }
          if (parser.getName().equals("uid")) {
            String str = parser.nextText();
            res.setUID(str);
          }
          if (parser.getName().equals("ver")) {
            // The version is reset first, so text that Integer.parseInt rejects, such as "1.2",
            // leaves 0 rather than an earlier value.
            res.setVersion(0);
            String str = parser.nextText();
            try {
              res.setVersion(Integer.parseInt(str));
            } catch (NumberFormatException e) {
            }
          }
          if (parser.getName().equals("ResPar")) {
            ResourceParam newParam = new ResourceParam();
            // The nested call consumes input through the matching ResPar end tag, so this loop
            // resumes after it; one bad parameter fails the whole description.
            boolean ok = loadFromXML(newParam, parser);
            if (!ok) return false;
            params.addElement(newParam);
          }
        } else if (parser.getEventType() == XmlPullParser.END_TAG) {
          // After nextText the parser rests on each field's own end tag, which the next nextTag
          // skips, so the only end tag expected here is the closing ResDescr.
          if (parser.getName().equals("ResDescr")) {
            end = true;
          } else {
            return false;
          }
        }
      }
      // Parameters are stored only after a complete parse, so a failed parse never replaces the
      // existing params.
      res.setParams(toResourceParamArray(params));
      return true;
    } catch (XmlPullParserException e) {
       e.printStackTrace();
    } catch (IOException e) {
       e.printStackTrace();
    }

    return false;
  }

  /**
   * Mirrors the description parser: reads n and v children until the closing ResPar tag, and fails
   * on any other end tag.
   */
  public static boolean loadFromXML(ResourceParam res, KXmlParser parser) {
    try {
      parser.require(XmlPullParser.START_TAG, null, "ResPar");
      boolean end = false;
      while (!end) {
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          if (parser.getName().equals("n")) {
            String str = parser.nextText();
            res.setName(str);
          }
          if (parser.getName().equals("v")) {
            String str = parser.nextText();
            res.setValue(str);
          }
        } else if (parser.getEventType() == XmlPullParser.END_TAG) {
          if (parser.getName().equals("ResPar")) {
            end = true;
          } else {
            return false;
          }
        }
      }
      return true;
    } catch (XmlPullParserException e) {
    } catch (IOException e) {
    }
    return false;
  }

  /**
   * Each element is cast, so a Vector holding anything other than ResourceParam objects throws
   * ClassCastException.
   */
  public static ResourceParam[] toResourceParamArray(Vector vec) {
    ResourceParam[] res = new ResourceParam[vec.size()];
    for (int x = 0; x < vec.size(); x++) {
      res[x] = (ResourceParam) vec.elementAt(x);
    }
    return res;
  }

  public static String toXmlString(ResourceDescription res) {
    StringBuffer xmlAsString = new StringBuffer();
    toXmlString(res, xmlAsString);
    return xmlAsString.toString();
  }

  /**
   * Elements are written in the order chk, owner, each ResPar, name, type, uid, ver; the parser
   * accepts the children in any order.
   */
  public static void toXmlString(ResourceDescription res, StringBuffer xmlAsString) {
    xmlAsString.append("<ResDescr>\n");

    xmlAsString.append("<chk>");
    xmlAsString.append(res.getChecksum());
    xmlAsString.append("</chk>\n");

    xmlAsString.append("<owner>");
    xmlAsString.append(StringUtils.writeEscaped(res.getOwner(), -1));
    xmlAsString.append("</owner>\n");

    ResourceParam params[] = res.getParams();
    for (int x = 0; x < res.getParams().length; x++) {
      toXmlString(params[x], xmlAsString);
    }

    xmlAsString.append("<name>");
    xmlAsString.append(StringUtils.writeEscaped(res.getResName(), -1));
    xmlAsString.append("</name>\n");

    xmlAsString.append("<type>");
    xmlAsString.append(StringUtils.writeEscaped(res.getResType(), -1));
    xmlAsString.append("</type>\n");

    xmlAsString.append("<uid>");
    xmlAsString.append(StringUtils.writeEscaped(res.getUID(), -1));
    xmlAsString.append("</uid>\n");

    xmlAsString.append("<ver>");
    // The int version is turned into text by concatenation with an empty string before escaping.
    xmlAsString.append(StringUtils.writeEscaped("" + res.getVersion(), -1));
    xmlAsString.append("</ver>\n");

    xmlAsString.append("</ResDescr>\n");
  }

  public static void toXmlString(ResourceParam param, StringBuffer xmlAsString) {
    xmlAsString.append("<ResPar>\n");

    xmlAsString.append("<n>");
    xmlAsString.append(StringUtils.writeEscaped(param.getName(), -1));
    xmlAsString.append("</n>\n");

    xmlAsString.append("<v>");
    xmlAsString.append(StringUtils.writeEscaped(param.getValue(), -1));
    xmlAsString.append("</v>\n");

    xmlAsString.append("</ResPar>\n");
  }

  /**
   * Merges two lists so each resource appears once; the result is null only when both inputs are
   * null. Example: res1 = [A1, B], res2 = [A2, C] with A1.isSame(A2): the first pass adds A1 if
   * A1.isNewer(A2), else A2; the second pass adds B; the third adds C, giving [A, B, C].
   */
  public static Vector removeDescriptionDuplicates(Vector res1, Vector res2) {
    if ((res1 == null) && (res2 == null)) { return null; }
    if (res1 == null) { res1 = new Vector(); }
    if (res2 == null) { res2 = new Vector(); }
    Vector res = new Vector();
    for (int y = 0; y < res1.size(); y++) {
      ResourceDescription tmpRes1 = (ResourceDescription) res1.elementAt(y);

      for (int x = 0; x < res2.size(); x++) {
        ResourceDescription tmpRes2 = (ResourceDescription) res2.elementAt(x);
        if (tmpRes1.isSame(tmpRes2)) {
          // When isNewer returns false, including when both are equal in age, the entry from res2
          // is kept.
          if (tmpRes1.isNewer(tmpRes2)) {
            res.addElement(tmpRes1);
          } else {
            res.addElement(tmpRes2);
          }
        }
      }
    }

    // Adds entries of res1 that have no match in the result yet, after the matched pairs.
    for (int y = 0; y < res1.size(); y++) {
      ResourceDescription tmpRes1 = (ResourceDescription) res1.elementAt(y);

      boolean found = false;
      for (int x = 0; x < res.size(); x++) {
        ResourceDescription tmpRes2 = (ResourceDescription) res.elementAt(x);
        if (tmpRes1.isSame(tmpRes2)) {
          found = true;
        }
      }
      if (!found) {
        res.addElement(tmpRes1);
      }
    }

    // Adds entries of res2 that have no match in the result, so unmatched entries from both lists
    // follow the merged pairs.
    for (int y = 0; y < res2.size(); y++) {
      ResourceDescription tmpRes2 = (ResourceDescription) res2.elementAt(y);

      boolean found = false;
      for (int x = 0; x < res.size(); x++) {
        ResourceDescription tmpRes1 = (ResourceDescription) res.elementAt(x);
        if (tmpRes1.isSame(tmpRes2)) {
          found = true;
        }
      }
      if (!found) {
        res.addElement(tmpRes2);
      }
    }

    return res;
  }

  /**
   * Removes duplicates in place: on the first matching pair it drops the entry that isNewer does
   * not favor and restarts the scan from the start.
   */
  public static void removeDescriptionDuplicates(Vector res) {
    for (int y = 0; y < res.size(); y++) {
      ResourceDescription tmpRes1 = (ResourceDescription) res.elementAt(y);
      for (int x = y + 1; x < res.size(); x++) {
        ResourceDescription tmpRes2 = (ResourceDescription) res.elementAt(x);
        if (tmpRes1.isSame(tmpRes2)) {
          if (tmpRes1.isNewer(tmpRes2)) {
            res.removeElementAt(x);
          } else {
            res.removeElementAt(y);
          }
          // Removing an element shifts the later indices, so the scan restarts by recursion; the
          // recursion depth grows by one for each removal.
          removeDescriptionDuplicates(res);
          return;
        }
      }
    }
  }
}
