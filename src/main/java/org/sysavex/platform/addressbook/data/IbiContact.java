package org.sysavex.platform.addressbook.data;

import java.util.Vector;

/**
 * A contact of the address book
 */
public class IbiContact {

	/**
	 * The unique id of this contact
	 */
	private String uid = "";

	private String firstName = "";

	private String lastName = "";

	/**
	 * Phone numbers (String)
	 */
	private Vector phones = new Vector();

	/**
	 * E-mail addresses (String)
	 */
	private Vector emails = new Vector();

	private String notes = "";

	public IbiContact() {
	}

	/**
	 * @return Returns the uid.
	 */
	public String getUID() {
		return this.uid;
	}

	/**
	 * @param uid
	 *            The uid to set.
	 */
	public void setUID(String uid) {
		this.uid = uid;
	}

	/**
	 * @return Returns the first name.
	 */
	public String getFirstName() {
		return this.firstName;
	}

	/**
	 * @param firstName
	 *            The first name to set.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @return Returns the last name.
	 */
	public String getLastName() {
		return this.lastName;
	}

	/**
	 * @param lastName
	 *            The last name to set.
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return Returns the phone numbers (Vector of String).
	 */
	public Vector getPhones() {
		return this.phones;
	}

	/**
	 * @param phones
	 *            The phone numbers (Vector of String) to set.
	 */
	public void setPhones(Vector phones) {
		this.phones = phones;
	}

	/**
	 * @return Returns the e-mail addresses (Vector of String).
	 */
	public Vector getEmails() {
		return this.emails;
	}

	/**
	 * @param emails
	 *            The e-mail addresses (Vector of String) to set.
	 */
	public void setEmails(Vector emails) {
		this.emails = emails;
	}

	/**
	 * @return Returns the notes.
	 */
	public String getNotes() {
		return this.notes;
	}

	/**
	 * @param text
	 *            The notes to set.
	 */
	public void setNotes(String text) {
		this.notes = text;
	}
}
