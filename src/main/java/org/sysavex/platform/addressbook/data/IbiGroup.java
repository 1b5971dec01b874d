package org.sysavex.platform.addressbook.data;

/**
 * A group of contacts of the address book
 */
public class IbiGroup {

	/**
	 * The unique id of this group
	 */
	private String uid = "";

	/**
	 * The name of this group
	 */
	private String name = "";

	public IbiGroup() {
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
	 * @return Returns the name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
