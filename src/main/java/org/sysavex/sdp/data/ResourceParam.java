package org.sysavex.sdp.data;

/**
 * One key/value parameter of a resource description
 */
public class ResourceParam {

	/** parameter name */
	private String name;

	/** parameter value */
	private String value;

	/**
	 * Create an empty parameter, with name and value set to ""
	 */
	public ResourceParam() {
		name = "";
		value = "";
	}

	/**
	 * Create a parameter with the given name and value
	 * 
	 * @param name
	 *            parameter name
	 * @param value
	 *            parameter value
	 */
	public ResourceParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the parameter name
	 * 
	 * @return parameter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the parameter name
	 * 
	 * @param name
	 *            parameter name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the parameter value
	 * 
	 * @return parameter value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set the parameter value
	 * 
	 * @param value
	 *            parameter value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Create a copy of this parameter
	 * 
	 * @return a new parameter with the same name and value
	 */
	public ResourceParam copy() {
		return new ResourceParam(name, value);
	}

	/**
	 * Returns true if obj is a parameter with the same name and value
	 * 
	 * @param obj
	 *            object to compare with
	 * @return true if name and value are equal (null equals null)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ResourceParam))
			return false;
		ResourceParam other = (ResourceParam) obj;
		if (name == null ? other.name != null : !name.equals(other.name))
			return false;
		if (value == null ? other.value != null : !value.equals(other.value))
			return false;
		return true;
	}

	/**
	 * Returns a hash code built from name and value
	 * 
	 * @return hash code consistent with equals
	 */
	public int hashCode() {
		int hash = (name == null) ? 0 : name.hashCode();
		hash = 31 * hash + ((value == null) ? 0 : value.hashCode());
		return hash;
	}
}
