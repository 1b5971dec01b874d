package org.sysavex.sdp.data;

/**
 * Description of a resource to expose into the SDP service
 */
public class ResourceDescription {

	/** unique ID including publisher */
	private String uid = "";

	/** resource version */
	private int version;

	/** resource type */
	private String resType = "";

	/** resource name */
	private String resName = "";

	/** owner attribute */
	private String owner = "";

	/** checksum attribute */
	private String checksum = "";

	/** key/value parameters list */
	protected ResourceParam[] params;

	/**
	 * Create new description + key/value
	 */
	public ResourceDescription() {
		resType = "";
		resName = "";
		owner = "";
		checksum = "";
		params = new ResourceParam[0];
		version = 0;
	}

	/**
	 * Returns true if resource description is equal
	 * 
	 * @param res
	 *            res description
	 * @return true if resource description is equal
	 */
	public boolean isEqual(ResourceDescription res) {
		// Every compared field must be non-null; a null stored through a setter makes equals throw
		// NullPointerException here.
		if (!getOwner().equals(res.getOwner()))
			return false;
		if (!getResName().equals(res.getResName()))
			return false;
		if (!getResType().equals(res.getResType()))
			return false;
		if (!getUID().equals(res.getUID()))
			return false;
		if (getVersion() != res.getVersion())
			return false;

		// Parameters are compared by position, so the same set in another order is not equal. The
		// checksum is never compared.
		if (getParams().length != res.getParams().length)
			return false;
		for (int x = 0; x < this.params.length; x++) {
			ResourceParam par1 = getParams()[x];
			ResourceParam par2 = res.getParams()[x];
			// A null entry on either side makes the descriptions unequal, even when both entries
			// are null.
			if (par1 == null || par2 == null)
				return false;
			if (!par1.equals(par2))
				return false;
		}
		return true;
	}

	/**
	 * Returns true if the resource description describe same source/identity
	 * 
	 * @param res
	 *            res description
	 * @return true if owner, name, type and unique ID are the same
	 */
	public boolean isSame(ResourceDescription res) {
		// Identity ignores version, checksum and parameters, so two versions of one resource count
		// as the same.
		if (!getOwner().equals(res.getOwner()))
			return false;
		if (!getResName().equals(res.getResName()))
			return false;
		if (!getResType().equals(res.getResType()))
			return false;
		if (!getUID().equals(res.getUID()))
			return false;
		return true;
	}

	/**
	 * Return true if this description relates to a newer version of the resource
	 * than the provided resource
	 * 
	 * @param res
	 *            res description
	 * @return true if same resource with a higher version
	 */
	public boolean isNewer(ResourceDescription res) {
		if (isSame(res)) {
			// The version must be strictly higher, so equal versions are not newer. A different
			// resource is never newer whatever its version.
			if (getVersion() > res.getVersion()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Create a copy of this resource description
	 * 
	 * @return a copy of this resource description
	 */
	public ResourceDescription copy() {
		ResourceDescription res = new ResourceDescription();
		// basic atributes
		res.setChecksum(getChecksum());
		res.setOwner(getOwner());
		res.setResName(getResName());
		res.setResType(getResType());
		res.setUID(getUID());
		res.setVersion(getVersion());

		// copy resource parameters
		if (params == null) {
			res.params = new ResourceParam[0];
		} else {
			res.params = new ResourceParam[params.length];
			for (int x = 0; x < params.length; x++) {
				// Each parameter is copied, so edits to the copy's parameters leave this
				// description untouched. A null entry throws NullPointerException.
				res.params[x] = params[x].copy();
			}
		}
		return res;
	}

	/**
	 * Set the description content with provided resource description
	 * 
	 * @param res
	 *            res description source
	 */
	public void setWith(ResourceDescription res) {
		// basic atributes
		setChecksum(res.getChecksum());
		setOwner(res.getOwner());
		setResName(res.getResName());
		setResType(res.getResType());
		setUID(res.getUID());
		setVersion(res.getVersion());

		// copy resource parameters
		if (res.params == null) {
			params = new ResourceParam[0];
		} else {
			// The source's parameters replace the current ones rather than merging with them, and
			// the source keeps its own parameter objects.
			params = new ResourceParam[res.params.length];
			for (int x = 0; x < res.params.length; x++) {
				params[x] = res.params[x].copy();
			}
		}
	}

	/**
	 * Returns checksum attribute
	 * 
	 * @return checksum attribute
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * Get the owner attribute value
	 * 
	 * @return owner attribute value
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Get all resource parameters
	 * 
	 * @return all resource parameters
	 */
	public ResourceParam[] getParams() {
		// Returns the internal array, so writing into it changes this description. A null list is
		// replaced once by an empty array.
		if (params == null)
			params = new ResourceParam[0];
		return params;
	}

	/**
	 * Returns resource name
	 * 
	 * @return resource name
	 */
	public String getResName() {
		return resName;
	}

	/**
	 * Get the resource type attribute
	 * 
	 * @return resource type attribute value
	 */
	public String getResType() {
		return resType;
	}

	/**
	 * Get unique ID attribute value
	 * 
	 * @return unique ID attribute value
	 */
	public String getUID() {
		return uid;
	}

	/**
	 * Returns resource version
	 * 
	 * @return resource version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Get the resource parameter value
	 * 
	 * @param paramName
	 *            param to extract
	 * @return resource parameter value
	 */
	public String paramValue(String paramName) {
		if (params == null)
			return null;
		// When names repeat, the first parameter with the name wins. Null means the name is absent
		// or there are no parameters.
		for (int x = 0; x < params.length; x++) {
			ResourceParam arg = params[x];
			if (arg.getName().equals(paramName)) {
				return arg.getValue();
			}
		}
		return null;
	}

	/**
	 * Set the checksum attribute value
	 * 
	 * @param checksum
	 *            checksum attribute value
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Set the resource owner
	 * 
	 * @param owner
	 *            new resource owner value
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Define the resource parameter list
	 * 
	 * @param params
	 *            resource parameter list
	 */
	public void setParams(ResourceParam[] params) {
		if (params != null) {
			// Only the array is copied. The parameter objects stay shared with the caller, so
			// addParam with override can change the caller's objects.
			this.params = new ResourceParam[params.length];
			System.arraycopy(params, 0, this.params, 0, params.length);
		} else {
			// A null list is kept here, and getParams later turns it into an empty array.
			this.params = params;
		}
	}

	/**
	 * Add a new resource parameter
	 * 
	 * @param param
	 *            new resouce parameter
	 * @param override
	 *            if override or not
	 */
	public boolean addParam(ResourceParam param, boolean override) {
		if (param != null) {
			if (this.params == null)
				this.params = new ResourceParam[0];

			// replace exiting value of key
			boolean find = false;
			// Override updates the value of the first parameter with the same name in place.
			// Without override, a duplicate name is appended.
			if (override)
				for (int i = 0; i < this.params.length; i++) {
					ResourceParam parseParm = this.params[i];
					if (parseParm.getName().equals(param.getName())) {
						parseParm.setValue(param.getValue());
						find = true;
						break;
					}
				}

			// add param
			if (!find) {
				// The array grows by exactly one slot per added parameter: 3 params become 4, with
				// the new one last.
				int newSize = this.params.length + 1;

				ResourceParam[] params = new ResourceParam[newSize];
				System.arraycopy(this.params, 0, params, 0,
						this.params.length);
				params[params.length - 1] = param;
				this.params = new ResourceParam[newSize];
				System.arraycopy(params, 0, this.params, 0, params.length);
			}
		}

		// Always true, whether the parameter was replaced, appended, or was null and ignored.
		return true;
	}

	/**
	 * Remove an existing parameter (key/value)
	 * 
	 * @param param
	 *            param to remove
	 */
	public void removeParam(ResourceParam param) {
		if (param != null) {
			if (this.params == null)
				this.params = new ResourceParam[0];

			// keep params that differ from the one to remove
			ResourceParam[] params = new ResourceParam[this.params.length];
			int nbParam = 0;
			for (int i = 0; i < this.params.length; i++) {
				ResourceParam parseParm = this.params[i];
				// Every entry equal in both name and value is removed. An entry with the same name
				// but another value stays.
				if (!parseParm.getName().equals(param.getName())
						|| !parseParm.getValue().equals(param.getValue())) {
					params[nbParam] = parseParm;
					nbParam++;
				}
			}

			// copy params
			this.params = new ResourceParam[nbParam];
			System.arraycopy(params, 0, this.params, 0, nbParam);
		}
	}

	/**
	 * Remove all parameters with the given name
	 * 
	 * @param paramName
	 *            name of the param to remove
	 */
	public void removeParam(String paramName) {
		if (paramName != null) {
			if (this.params == null)
				this.params = new ResourceParam[0];

			ResourceParam[] params = new ResourceParam[this.params.length];
			int nbParam = 0;
			for (int i = 0; i < this.params.length; i++) {
				ResourceParam parseParm = this.params[i];
				// Every entry with this name is removed, not only the first, and the rest keep
				// their order.
				if (!parseParm.getName().equals(paramName)) {
					params[nbParam] = parseParm;
					nbParam++;
				}
			}

			// copy params
			this.params = new ResourceParam[nbParam];
			System.arraycopy(params, 0, this.params, 0, nbParam);
		}
	}

	/**
	 * Set the resouce name
	 * 
	 * @param value
	 *            resource name
	 */
	public void setResName(String value) {
		resName = value;
	}

	/**
	 * Set the resource type
	 * 
	 * @param value
	 *            resource type
	 */
	public void setResType(String value) {
		resType = value;
	}

	/**
	 * Set unique ID
	 * 
	 * @param value
	 *            resource unique ID
	 */
	public void setUID(String value) {
		uid = value;
	}

	/**
	 * Set resource version
	 * 
	 * @param version
	 *            resource version
	 */
	public void setVersion(int version) {
		this.version = version;
	}

}
