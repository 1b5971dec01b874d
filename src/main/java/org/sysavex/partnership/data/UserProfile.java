/*
 * Describes a person with a salutation, names, a gender flag and a birth date, plus lists of
 * companies, addresses, phones, web entries and devices, on top of the parameter list inherited
 * from PersistentObject. append prints a header, then the params, then each list one level deeper.
 * equals checks the scalar fields and then every list element by element, and clone deep-copies
 * another profile into this one's existing Vectors. compareTo orders profiles by last name and
 * then by first name. Setters skip null, and the Vector getters and setters share the caller's
 * Vector rather than copy it.
 */
package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class describing an user profile with companies, addresses, phones, web
 * addresses and devices.
 * 
 */
public class UserProfile extends PersistentObject {
	public void append(StringBuffer b, String tab) {
		// The header shows the names and the gender flag only; salutation and birth date are not
		// printed.
		b.append(tab + "- COMP " + "lname=" + lastName + " fname=" + firstName
				+ " male=" + genderIsMale + "\n");
		// Params land six spaces past tab, because PersistentObject.append adds two spaces to this
		// four-space prefix, while list items below get only two.
		super.append(b, tab + "    ");
		if (userCompanies != null) {
			for (int x = 0; x < userCompanies.size(); x++) {
				Company tmpcomp = (Company) userCompanies.elementAt(x);
				tmpcomp.append(b, tab + "  ");
			}
		}
		if (addresses != null) {
			for (int x = 0; x < addresses.size(); x++) {
				Address tmpaddr = (Address) addresses.elementAt(x);
				tmpaddr.append(b, tab + "  ");
			}
		}
		if (userDevices != null) {
			for (int x = 0; x < userDevices.size(); x++) {
				Device tmpdev = (Device) userDevices.elementAt(x);
				tmpdev.append(b, tab + "  ");
			}
		}
		if (phones != null) {
			for (int x = 0; x < phones.size(); x++) {
				Phone tmpph = (Phone) phones.elementAt(x);
				tmpph.append(b, tab + "  ");
			}
		}
		if (webAddresses != null) {
			for (int x = 0; x < webAddresses.size(); x++) {
				Web tmpweb = (Web) webAddresses.elementAt(x);
				tmpweb.append(b, tab + "  ");
			}
		}
	}

	/**
	 * The name fields start empty, and every later assignment comes from a null-skipping setter or
	 * from another profile's field, so they are never null; compareTo depends on that.
	 */
	private String salutation = "";
	private String firstName = "";
	private String lastName = "";
	private boolean genderIsMale = false;
	private long birthdate = 0;
	/**
	 * append, equals and clone cast each list's elements to one type: Company, Address, Phone, Web
	 * and Device, in field order. An element of any other type throws ClassCastException there.
	 */
	protected Vector userCompanies = new Vector();
	protected Vector addresses = new Vector();
	protected Vector phones = new Vector();
	protected Vector webAddresses = new Vector();
	protected Vector userDevices = new Vector();

	/**
	 * @return the salutation
	 */
	public String getSalutation() {
		return salutation;
	}

	/**
	 * @param salutation
	 *            the salutation to set
	 */
	public void setSalutation(String salutation) {
		// A null argument leaves the old value in place; every String and Vector setter in this
		// class follows the same rule.
		if (salutation == null)
			return;
		this.salutation = salutation;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @param firstName
	 *            the firstName to set
	 */
	public void setFirstName(String firstName) {
		if (firstName == null)
			return;
		this.firstName = firstName;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @param lastName
	 *            the lastName to set
	 */
	public void setLastName(String lastName) {
		if (lastName == null)
			return;
		this.lastName = lastName;
	}

	/**
	 * @return the genderIsMale
	 */
	public boolean isGenderIsMale() {
		return genderIsMale;
	}

	/**
	 * @param genderIsMale
	 *            the genderIsMale to set
	 */
	public void setGenderIsMale(boolean genderIsMale) {
		this.genderIsMale = genderIsMale;
	}

	/**
	 * @return the birthdate
	 */
	public long getBirthdate() {
		return birthdate;
	}

	/**
	 * @param birthdate
	 *            the birthdate to set
	 */
	public void setBirthdate(long birthdate) {
		this.birthdate = birthdate;
	}

	/**
	 * @return the userCompanies
	 */
	public Vector getUserCompanies() {
		// Returns the live Vector, so a caller adding or removing items changes this profile,
		// including its equals result.
		return userCompanies;
	}

	/**
	 * @param userCompanies
	 *            the userCompanies to set
	 */
	public void setUserCompanies(Vector userCompanies) {
		if (userCompanies == null)
			return;
		// The given Vector itself is stored, not copied, so later changes made through the
		// caller's reference show up here.
		this.userCompanies = userCompanies;
	}

	/**
	 * @return the addresses
	 */
	public Vector getAddresses() {
		return addresses;
	}

	/**
	 * @param addresses
	 *            the addresses to set
	 */
	public void setAddresses(Vector addresses) {
		if (addresses == null)
			return;
		this.addresses = addresses;
	}

	/**
	 * @return the phones
	 */
	public Vector getPhones() {
		return phones;
	}

	/**
	 * @param phones
	 *            the phones to set
	 */
	public void setPhones(Vector phones) {
		if (phones == null)
			return;
		this.phones = phones;
	}

	/**
	 * @return the webAddresses
	 */
	public Vector getWebAddresses() {
		return webAddresses;
	}

	/**
	 * @param webAddresses
	 *            the webAddresses to set
	 */
	public void setWebAddresses(Vector webAddresses) {
		if (webAddresses == null)
			return;
		this.webAddresses = webAddresses;
	}

	/**
	 * @return the userDevices
	 */
	public Vector getUserDevices() {
		return userDevices;
	}

	/**
	 * @param userDevices
	 *            the userDevices to set
	 */
	public void setUserDevices(Vector userDevices) {
		if (userDevices == null)
			return;
		this.userDevices = userDevices;
	}

	public boolean equals(Object ptr) {
		if (this == ptr) {
			return true;
		}
		// Null is rejected before the inherited check, which casts the argument and reads its
		// params.
		if (ptr == null) {
			return false;
		}
		if (!super.equals(ptr)) {
			return false;
		}
		// The classes must match exactly, so an instance of a subclass never equals a plain
		// UserProfile even when every field matches.
		if (getClass() != ptr.getClass()) {
			return false;
		}
		UserProfile other = (UserProfile) ptr;
		if (this.birthdate != other.birthdate) {
			return false;
		}
		// Two nulls would count as equal, though the name fields are never null, as noted at their
		// declarations.
		if (this.firstName == null) {
			if (other.firstName != null) {
				return false;
			}
		} else {
			if (!this.firstName.equals(other.firstName)) {
				return false;
			}
		}
		if (this.genderIsMale != other.genderIsMale) {
			return false;
		}
		if (this.lastName == null) {
			if (other.lastName != null) {
				return false;
			}
		} else {
			if (!this.lastName.equals(other.lastName)) {
				return false;
			}
		}
		if (this.salutation == null) {
			if (other.salutation != null) {
				return false;
			}
		} else {
			if (!this.salutation.equals(other.salutation)) {
				return false;
			}
		}
		// Lists compare by size and then position by position, so order matters: addresses [A, B]
		// against [B, A] fail at index 0 unless A equals B.
		if (this.addresses.size() != other.addresses.size()) {
			return false;
		}
		for (int x = 0; x < this.addresses.size(); x++) {
			if (!((Address) this.addresses.elementAt(x))
					.equals((Address) other.addresses.elementAt(x))) {
				return false;
			}
		}
		if (this.userCompanies.size() != other.userCompanies.size()) {
			return false;
		}
		for (int x = 0; x < this.userCompanies.size(); x++) {
			if (!((Company) this.userCompanies.elementAt(x))
					.equals((Company) other.userCompanies.elementAt(x))) {
				return false;
			}
		}
		if (this.userDevices.size() != other.userDevices.size()) {
			return false;
		}
		for (int x = 0; x < this.userDevices.size(); x++) {
			if (!((Device) this.userDevices.elementAt(x))
					.equals((Device) other.userDevices.elementAt(x))) {
				return false;
			}
		}
		if (this.phones.size() != other.phones.size()) {
			return false;
		}
		for (int x = 0; x < this.phones.size(); x++) {
			if (!((Phone) this.phones.elementAt(x))
					.equals((Phone) other.phones.elementAt(x))) {
				return false;
			}
		}
		if (this.webAddresses.size() != other.webAddresses.size()) {
			return false;
		}
		for (int x = 0; x < this.webAddresses.size(); x++) {
			if (!((Web) this.webAddresses.elementAt(x))
					.equals((Web) other.webAddresses.elementAt(x))) {
				return false;
			}
		}
		return true;
	}

	public void clone(UserProfile src) {
		// PersistentObject deep-copies the params first; then the scalar fields are copied across.
		super.clone(src);

		this.salutation = src.salutation;
		this.firstName = src.firstName;
		this.lastName = src.lastName;
		this.genderIsMale = src.genderIsMale;
		this.birthdate = src.birthdate;

		// Lists are cleared in place rather than replaced, so Vectors handed out by the getters or
		// passed to the setters stay in use. Each list of src is read from a copy taken before the
		// clearing, since src may be this object or share a Vector with it.
		Vector srcList = (Vector) src.userCompanies.clone();
		userCompanies.removeAllElements();
		Enumeration e = srcList.elements();
		while (e.hasMoreElements()) {
			Company tmpItem = (Company) e.nextElement();
			// A fresh element is filled by its own clone method, so afterwards the two profiles
			// share no top-level list elements.
			Company newItem = new Company();
			newItem.clone(tmpItem);
			userCompanies.addElement(newItem);
		}

		srcList = (Vector) src.addresses.clone();
		addresses.removeAllElements();
		e = srcList.elements();
		while (e.hasMoreElements()) {
			Address tmpItem = (Address) e.nextElement();
			Address newItem = new Address();
			newItem.clone(tmpItem);
			addresses.addElement(newItem);
		}

		srcList = (Vector) src.phones.clone();
		phones.removeAllElements();
		e = srcList.elements();
		while (e.hasMoreElements()) {
			Phone tmpItem = (Phone) e.nextElement();
			Phone newItem = new Phone();
			newItem.clone(tmpItem);
			phones.addElement(newItem);
		}

		srcList = (Vector) src.webAddresses.clone();
		webAddresses.removeAllElements();
		e = srcList.elements();
		while (e.hasMoreElements()) {
			Web tmpItem = (Web) e.nextElement();
			Web newItem = new Web();
			newItem.clone(tmpItem);
			webAddresses.addElement(newItem);
		}

		srcList = (Vector) src.userDevices.clone();
		userDevices.removeAllElements();
		e = srcList.elements();
		while (e.hasMoreElements()) {
			Device tmpItem = (Device) e.nextElement();
			Device newItem = new Device();
			newItem.clone(tmpItem);
			userDevices.addElement(newItem);
		}
	}

	/**
	 * The argument is cast without a check, so anything other than a UserProfile throws
	 * ClassCastException.
	 */
	public int compareTo(java.lang.Object other) {
		/*
		 * orders by last name, then by first name
		 */
		UserProfile tmpProf = (UserProfile) other;
		// String.compareTo is case-sensitive. For Smith/Ann against Smith/Bob the last names give
		// 0, so Ann against Bob decides and the result is negative; smith would sort after Zed
		// because lowercase letters follow uppercase ones.
		int res = getLastName().compareTo(tmpProf.getLastName());
		if (res == 0) {
			return getFirstName().compareTo(tmpProf.getFirstName());
		} else {
			return res;
		}

	}
}
