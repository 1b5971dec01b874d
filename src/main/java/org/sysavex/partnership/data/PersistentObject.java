package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class providing function which can be applied on all persistent parameters.
 */
public class PersistentObject extends BasicPersistentObject
{
	protected Vector params = new Vector();

	/**
	* Appends a textual description of the parameters to the buffer.
	* @param b buffer receiving the description
	* @param tab indentation prefix
	*/
	protected void append(StringBuffer b, String tab)
	{
		if (params != null)
		{
			for(int x = 0; x < params.size(); x++)
			{
				Param tmppar = (Param) params.elementAt(x);
				tmppar.append(b, tab + "  ");
			}
		}
	}

	protected PersistentObject()
	{
		super();
	}

	/**
	 * @return the params
	 */
	public Vector getParams()
	{
		return params;
	}
	
	/**
	 * @param params the params to set
	 */
	public void setParams(Vector params)
	{
		// Null is ignored. Otherwise the Vector is kept by reference, not copied, so later changes
		// by the caller show through here.
		if (params == null)
			return;
		this.params = params;
	}
	
	public boolean equals(Object ptr)
	{
		if (!super.equals(ptr))
		{
			return false;
		}
		
		PersistentObject other = (PersistentObject) ptr;
		if (this.params.size() != other.params.size())
		{
			return false;
		}
		// Params are compared pairwise by position, so the same params in a different order make
		// the objects unequal.
		for(int x = 0; x < this.params.size(); x++)
		{
			if (!((Param) this.params.elementAt(x)).equals((Param) other.params.elementAt(x)))
			{
				return false;
			}
		}
		return true;
	}


	public void clone(PersistentObject src)
	{
		super.clone(src);
		
		// The list is cleared before copying so the result holds only the params of src. They are
		// read from a copy taken first, since src may be this object or share its Vector.
		Vector srcParams = (Vector) src.params.clone();
		params.removeAllElements();
		Enumeration e = srcParams.elements();
		while (e.hasMoreElements())
		{
			Param tmpItem = (Param) e.nextElement();
			Param newItem = new Param("");
			newItem.clone(tmpItem);
			params.addElement(newItem);
		}
	}

	/**
	 * Returns the first param whose name matches exactly (case-sensitive), or null when none
	 * matches.
	 */
	public Param getParam(String name)
	{
		for(int x = 0; x < params.size(); x++)
		{
			Param param = (Param) params.elementAt(x);
			if (param.getParamName().equals(name))
			{
				return param;
			}
		}
		return null;
	}
}
