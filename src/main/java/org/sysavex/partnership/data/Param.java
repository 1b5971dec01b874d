package org.sysavex.partnership.data;

/**
 * A named value attached to a persistent object.
 */
public class Param extends BasicPersistentObject
{
	private String paramName  = "";
	private String paramValue = "";

	/**
	 * Builds a param with the given oid
	 * 
	 * @param oid the object id; null leaves it ""
	 */
	public Param(String oid)
	{
		super();
		setOid(oid);
	}

	/**
	 * Gets the param name
	 * 
	 * @return the param name
	 */
	public String getParamName()
	{
		return paramName;
	}

	/**
	 * Sets the param name
	 * 
	 * @param name The name to set; null is ignored
	 */
	public void setParamName(String name)
	{
		if(name==null)
		{
			return;
		}
		
		this.paramName = name;
	}

	/**
	 * Gets the param value
	 * 
	 * @return the param value
	 */
	public String getParamValue()
	{
		return paramValue;
	}

	/**
	 * Sets the param value
	 * 
	 * @param value The value to set; null is ignored
	 */
	public void setParamValue(String value)
	{
		if(value==null)
		{
			return;
		}
		
		this.paramValue = value;
	}

	/**
	 * Appends a one-line description of the param to the buffer.
	 * 
	 * @param b buffer receiving the description
	 * @param tab indentation prefix
	 */
	void append(StringBuffer b, String tab)
	{
		b.append(tab + "- PARAM " + paramName + "=" + paramValue + "\n");
	}

	/**
	 * Compares oid, name and value
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
		{
			return false;
		}
		
		Param other = (Param) obj;
		
		if (paramName == null)
		{
			if (other.paramName != null)
			{
				return false;
			}
		}
		else if (!paramName.equals(other.paramName))
		{
			return false;
		}
		
		if (paramValue == null)
		{
			if (other.paramValue != null)
			{
				return false;
			}
		}
		else if (!paramValue.equals(other.paramValue))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Sets the fields in this object to match the data in the given object.
	 * 
	 * @param src The param to clone
	 */
	public void clone(Param src)
	{
		super.clone(src);
		this.paramName  = src.paramName;			// Immutable so just copy
		this.paramValue = src.paramValue;			// Immutable so just copy
	}
}
