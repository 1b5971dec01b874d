/*
 * Checks that MetaDataList turns a Hashtable of keys to string Vectors into XML text that parses
 * back to an equal table, and that it yields null when a key has no values.
 */
package org.sysavex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class MetaDataListTest {

	@Test
	public void metadataRoundTripsThroughXml() {
		Hashtable table = new Hashtable();
		Vector tags = new Vector();
		// The & and < values make the round trip go through XML escaping.
		tags.addElement("a & b");
		tags.addElement("<c>");
		table.put("tags", tags);
		Vector author = new Vector();
		author.addElement("alice");
		table.put("author", author);

		MetaDataList read = new MetaDataList();
		read.fromXMLString(new MetaDataList(table).toXMLstring());
		assertEquals(table, read.getMetaData());

		table.put("empty", new Vector());
		assertNull("a key without values is refused", new MetaDataList(table).toXMLstring());
	}
}
