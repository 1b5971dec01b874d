/*
 * Tests PartnershipManager. Objects are made by its create methods with an owner id, stored by its
 * update methods, and compared after restart(), which makes the manager reload from the database.
 * Ids come from unique(), which combines the time with a counter so they differ from rows kept by
 * earlier runs. The tests cover user profiles with every kind of sub-object, group item trees and
 * the registrations that point into them, and memberships and partners. They also cover export
 * filters, XML export and import, deleteAll, cloning from an object that shares its lists, and
 * refusal of bad ids, duplicates and sub-objects of another owner.
 */
package org.sysavex.partnership.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.partnership.PartnershipManager;

public class PartnershipManagerTest {

	/**
	 * The counter is shared by all tests of the class, so two ids made in the same millisecond
	 * still differ.
	 */
	private static int count = 0;

	private static String unique(String prefix) {
		// For example, unique("pa1") gives pa1_<millis>_0, and the next call in the same
		// millisecond gives pa1_<millis>_1.
		return prefix + "_" + System.currentTimeMillis() + "_" + (count++);
	}

	private static PartnershipManager pm() {
		return TestPlatform.start().getPartnershipManager();
	}

	/** Terminates the platform and starts it again, so the manager reloads from the database. */
	private static PartnershipManager restart() {
		TestPlatform.start().terminate();
		return pm();
	}

	/**
	 * The owner passed here must be the id of the object the param joins; the last test shows that
	 * a sub-object with another owner is refused.
	 */
	private static Param param(PartnershipManager pm, String owner, String name, String value) throws Exception {
		Param p = pm.createParam(owner);
		p.setParamName(name);
		p.setParamValue(value);
		return p;
	}

	/**
	 * Builds an unsaved profile with one of each sub-object, including a company with its own
	 * address, phone and web address. Its text holds markup characters, quotes, CR LF and tabs,
	 * and the birth date is negative, so storage and XML must keep all of these exactly.
	 */
	private static UserProfile fullProfile(PartnershipManager pm, String id) throws Exception {
		UserProfile user = pm.createUserProfile(id);
		user.setSalutation("Dr");
		user.setFirstName("Ann <&> \"Jo\"");
		user.setLastName("Lee");
		user.setGenderIsMale(true);
		user.setBirthdate(-123456789L);
		user.getParams().addElement(param(pm, id, "nick", "a\r\n b\t"));
		Address a = pm.createAddress(id);
		a.setStreet("1 Main St");
		a.setCity("Paris");
		a.setZipCode("75001");
		a.setRegion("IdF");
		a.setCountry("FR");
		a.setType("home");
		a.getParams().addElement(param(pm, id, "floor", "3"));
		user.getAddresses().addElement(a);
		Phone ph = pm.createPhone(id);
		ph.setNumber("+33 1");
		ph.setType("mobile");
		user.getPhones().addElement(ph);
		Web w = pm.createWeb(id);
		w.setUrl("http://a.example/?x=1&y=2");
		w.setType("blog");
		user.getWebAddresses().addElement(w);
		Device d = pm.createDevice(id);
		d.setUserProvidedName("tab");
		d.setManufacturer("Acme");
		d.setModel("T1");
		d.setDevType(Device.DEV_TYPE_TABLET);
		// Connectivity is a bit set, so two flags are combined with OR.
		d.setDevConnectivity(Device.CONNECT_WIFI | Device.CONNECT_BT);
		user.getUserDevices().addElement(d);
		Company c = pm.createCompany(id);
		c.setName("Acme");
		Address ca = pm.createAddress(id);
		ca.setCity("Lyon");
		c.setAddress(ca);
		Phone cp = pm.createPhone(id);
		cp.setNumber("04");
		cp.getParams().addElement(param(pm, id, "ext", "12"));
		c.getPhones().addElement(cp);
		Web cw = pm.createWeb(id);
		cw.setUrl("http://acme.example");
		c.getWebAddresses().addElement(cw);
		user.getUserCompanies().addElement(c);
		return user;
	}

	@Test
	public void profilesAreStoredAndReadBackAfterRestart() throws Exception {
		PartnershipManager pm = pm();
		String id = unique("pa1");
		UserProfile user = fullProfile(pm, id);
		pm.updateUserProfile(user);
		user.setLastName("Li");
		user.getPhones().removeAllElements();
		// The second update must replace the stored lists rather than merge them: after restart
		// the profile has no phones and carries the new last name.
		pm.updateUserProfile(user);

		pm = restart();
		assertEquals(user, pm.getUserProfile(id));
		// A stored profile's first group is Contact, which the test never adds itself.
		assertEquals("Contact", ((GroupContainer) pm.getUserGroups(id).elementAt(0)).getOid());
		pm.deleteUserProfile(id);
		// After deletion, even a reloaded manager throws InvalidParameterException for the id.
		assertThrows(InvalidParameterException.class, () -> restart().getUserProfile(id));
	}

	@Test
	public void groupsKeepTheirItemTreeAndDropRegistrationsOfRemovedItems() throws Exception {
		PartnershipManager pm = pm();
		String gid = unique("pa2");
		pm.updateGroup(pm.createGroupContainer(gid));
		GroupItem root = pm.createGroupItem(gid);
		root.setItemTitle("Trip");
		root.setStartDate(1000);
		root.setEndDate(2000);
		GroupItem day1 = pm.createGroupItem(gid);
		GroupItem day2 = pm.createGroupItem(gid);
		day2.getChildItems().addElement(pm.createGroupItem(gid));
		root.getChildItems().addElement(day1);
		root.getChildItems().addElement(day2);
		// The tree is stored with the group; day2 carries a grandchild, which makes the tree three
		// levels deep.
		pm.updateGroup(pm.getGroup(gid), root);
		String uid = unique("pa2u");
		pm.updateUserProfile(pm.createUserProfile(uid));
		GroupMembership m = pm.createGroupMembership(uid, gid);
		// Registrations point at items by oid, one at each day.
		m.getRegistrations().addElement(pm.createItemMembership(uid, day1.getOid()));
		m.getRegistrations().addElement(pm.createItemMembership(uid, day2.getOid()));
		pm.updateMembership(m);

		root.getChildItems().removeElement(day2);
		// Storing the tree without day2 also drops the registration that pointed at it, as the
		// check after restart shows.
		pm.updateGroup(pm.getGroup(gid), root);
		pm = restart();
		assertEquals(root, pm.getGroupRootItem(gid));
		// The group records which item is its root.
		assertEquals(root.getOid(), pm.getGroup(gid).getRootItemId());
		Vector regs = pm.getMembership(uid, gid).getRegistrations();
		assertEquals(1, regs.size());
		assertEquals(day1.getOid(), ((ItemMembership) regs.elementAt(0)).getGroupItemId());

		pm.deleteGroup(gid);
		// After deleteGroup the group is unknown, while the user keeps one membership.
		assertThrows(InvalidParameterException.class, () -> pm().getGroup(gid));
		assertEquals(1, pm.getUserMemberships(uid).size());
	}

	@Test
	public void membershipsGiveMembersAndPartners() throws Exception {
		PartnershipManager pm = pm();
		String gid = unique("pa3");
		String me = unique("pa3me");
		String bob = unique("pa3bob");
		pm.updateGroup(pm.createGroupContainer(gid));
		pm.updateUserProfile(pm.createUserProfile(me));
		pm.updateUserProfile(pm.createUserProfile(bob));
		// With me as the active personal profile, getPartners leaves me out while getMembers
		// counts both profiles.
		pm.setActivePersonalProfile(me);
		GroupMembership mine = pm.createGroupMembership(me, gid);
		// Setting a creation date makes the equality check on the fetched membership cover that
		// field.
		mine.setCreationDate(5);
		pm.updateMembership(mine);
		pm.updateMembership(pm.createGroupMembership(bob, gid));

		assertEquals(2, pm.getMembers(gid).size());
		Vector partners = pm.getPartners(gid);
		assertEquals(1, partners.size());
		assertEquals(bob, ((UserProfile) partners.elementAt(0)).getOid());
		assertEquals(mine, pm.getMembership(me, gid));
		// bob belongs to this group and to Contact, the default group shown by the first test.
		assertEquals(2, pm.getUserGroups(bob).size());

		pm.deleteUserProfile(bob);
		// Deleting a profile also removes its memberships.
		assertEquals(1, pm.getGroupMemberships(gid).size());
		pm.deleteMembership(me, gid);
		// Deleting the last membership leaves the group with no members.
		assertEquals(0, pm.getMembers(gid).size());
	}

	@Test
	public void filtersLimitTheExportedPersonalProfile() throws Exception {
		PartnershipManager pm = pm();
		String me = unique("pa4");
		UserProfile user = fullProfile(pm, me);
		pm.updateUserProfile(user);
		pm.setActivePersonalProfile(me);
		assertEquals(user, pm.getActivePersonalProfile());

		// A filter made from a profile lists the oids of its parts, and removing an oid hides that
		// part from filtered export.
		Filter filter = pm.createFilter(unique("f"), user);
		filter.getOids().removeElement(((Device) user.getUserDevices().elementAt(0)).getOid());
		filter.getOids().removeElement(((Param) user.getParams().elementAt(0)).getOid());
		pm.updateFilter(filter);
		String partner = unique("pa4p");
		String other = unique("pa4o");
		pm.setFilterForPartner(partner, filter.getName());
		pm.setFilterForPartner(other, filter.getName());
		// Exporting through the partner's filter and importing the result gives the profile
		// without the device and the param.
		UserProfile shown = pm.importUserProfile(pm.exportFilteredUserProfile(pm.getFilterForPartner(partner)));
		user.getUserDevices().removeAllElements();
		user.getParams().removeAllElements();
		assertEquals(user, shown);

		user.getWebAddresses().removeAllElements();
		pm.updateUserProfile(user);
		// After the web addresses leave the stored profile, cleanFilter returns true, and the
		// partner's filter fetched from the manager then holds the same oids as this object.
		assertTrue(pm.cleanFilter(filter));
		assertEquals(filter.getOids(), pm.getFilterForPartner(partner).getOids());

		pm.unsetFilterForPartner(partner);
		PartnershipManager back = restart();
		// Unsetting is stored: after restart the first partner has no filter, while the other
		// partner still uses the shared one.
		assertThrows(InvalidParameterException.class, () -> back.getFilterForPartner(partner));
		assertEquals(filter.getName(), back.getFilterForPartner(other).getName());
	}

	@Test
	public void xmlExportAndImportRoundTrip() throws Exception {
		PartnershipManager pm = pm();
		String id = unique("pa5");
		UserProfile user = fullProfile(pm, id);
		// The full profile, markup and control characters included, survives export and import
		// unchanged.
		assertEquals(user, pm.importUserProfile(pm.exportUserProfile(user)));

		GroupItem root = pm.createGroupItem(id);
		root.setItemTitle("t");
		root.setItemName("n");
		root.setItemDescr("d & more");
		root.setStartDate(7);
		root.setEndDate(8);
		root.getParams().addElement(param(pm, id, "k", "v"));
		GroupItem child = pm.createGroupItem(id);
		child.getChildItems().addElement(pm.createGroupItem(id));
		root.getChildItems().addElement(child);
		// The item tree, with its params and a nested child, survives export and import.
		assertEquals(root, pm.importGroupItem(pm.exportGroupItem(root)));

		GroupContainer group = pm.createGroupContainer(id);
		group.setRootItem(root.getOid());
		group.getParams().addElement(param(pm, id, "k", "v"));
		assertEquals(group, pm.importGroup(pm.exportGroup(group)));

		GroupMembership m = pm.createGroupMembership(id, id);
		m.setCreationDate(9);
		ItemMembership reg = pm.createItemMembership(id, child.getOid());
		reg.setCreationDate(10);
		reg.getParams().addElement(param(pm, id, "role", "driver"));
		m.getRegistrations().addElement(reg);
		// Registrations inside a membership, with their dates and params, survive as well.
		assertEquals(m, pm.importMembership(pm.exportMembership(m)));

		// Truncated XML makes import return null rather than throw.
		assertNull(pm.importUserProfile("<userProfile><oid>x</oid>"));
	}

	@Test
	public void deleteAllLeavesTheDefaults() throws Exception {
		PartnershipManager pm = pm();
		pm.updateUserProfile(pm.createUserProfile(unique("pa6")));
		pm.updateGroup(pm.createGroupContainer(unique("pa6")));
		// deleteAll leaves exactly the Contact group and a generated default user, which becomes
		// the active profile and Contact's only member.
		pm.deleteAll();

		Vector groups = pm.getGroups();
		assertEquals(1, groups.size());
		assertEquals("Contact", ((GroupContainer) groups.elementAt(0)).getOid());
		UserProfile def = pm.getActivePersonalProfile();
		assertTrue(def.getOid().startsWith("DefaultUser_"));
		assertEquals(def, pm.getMembers("Contact").elementAt(0));
		assertEquals(1, pm.getMembers("Contact").size());
	}

	@Test
	public void cloneFromItselfOrASharedListKeepsTheEntriesAndReplacesOldOnes() throws Exception {
		PartnershipManager pm = pm();
		String id = unique("pa7");
		UserProfile user = fullProfile(pm, id);
		UserProfile copy = new UserProfile();
		copy.clone(user);
		// Cloning from itself must keep the lists intact; the result equals a copy cloned into a
		// fresh profile.
		user.clone(user);
		assertEquals(copy, user);
		Company company = (Company) user.getUserCompanies().elementAt(0);
		Company sharing = new Company();
		sharing.setPhones(company.getPhones());
		sharing.setWebAddresses(company.getWebAddresses());
		// The source's lists are the very Vectors the target holds, yet each still has one entry
		// afterwards, not zero or two.
		sharing.clone(company);
		assertEquals(1, company.getPhones().size());
		assertEquals(1, company.getWebAddresses().size());

		GroupItem item = pm.createGroupItem(id);
		item.getChildItems().addElement(pm.createGroupItem(id));
		// Item children and membership registrations likewise survive a self-clone.
		item.clone(item);
		assertEquals(1, item.getChildItems().size());
		GroupMembership m = pm.createGroupMembership(id, id);
		m.getRegistrations().addElement(pm.createItemMembership(id, item.getOid()));
		m.clone(m);
		assertEquals(1, m.getRegistrations().size());

		Filter source = new Filter();
		source.getOids().addElement("a");
		Filter filter = new Filter();
		filter.getOids().addElement("old");
		// Cloning replaces the target's old oids instead of appending to them.
		filter.clone(source);
		assertEquals(source.getOids(), filter.getOids());
	}

	@Test
	public void refusesForbiddenCharactersDuplicatesAndForeignSubObjects() throws Exception {
		PartnershipManager pm = pm();
		String id = unique("ref");
		assertThrows(InvalidParameterException.class, () -> pm.createUserProfile(id + "#1"));
		// A '#' or a non-ASCII letter each make an id invalid.
		assertThrows(InvalidParameterException.class, () -> pm.createGroupContainer(id + "\u00e9"));

		pm.updateUserProfile(pm.createUserProfile(id));
		pm.updateGroup(pm.createGroupContainer(id));
		// Once an id is stored, it cannot be created again.
		assertThrows(InvalidParameterException.class, () -> pm.createUserProfile(id));
		assertThrows(InvalidParameterException.class, () -> pm.createGroupContainer(id));

		String other = unique("ref");
		UserProfile user = pm.createUserProfile(other);
		user.getAddresses().addElement(pm.createAddress(id));
		// An address owned by another id makes the whole update fail, and no part of the profile
		// is stored.
		assertThrows(InvalidParameterException.class, () -> pm.updateUserProfile(user));
		assertThrows(InvalidParameterException.class, () -> pm.getUserProfile(other));
		GroupItem root = pm.createGroupItem(id);
		root.getChildItems().addElement(pm.createGroupItem(other));
		// The same holds for a child item made for another owner.
		assertThrows(InvalidParameterException.class, () -> pm.updateGroup(pm.getGroup(id), root));
	}
}
