package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds filter information
 * 
 */
public class Filter
{	
	/**
	 * Extends nothing, unlike the data classes, so it carries no oid of its own.
	 */
	private Vector oids = new Vector();
	protected String name = "";
	private String  personalProfileId = "";
	
	
	/**
	 * get the oids to filter
	 * 
	 * @return
	 */
	public Vector getOids()
	{
		return this.oids;
	}
	
	
	/**
	 * set the oids to filter
	 * 
	 * @param oids
	 */
	public void setOids(Vector oids)
	{
		// Stored as given, null included. A null Vector makes clone and toString throw
		// NullPointerException.
		this.oids = oids;
	}
	

	/**
	 * get the filter name
	 * 
	 * @return
	 */
	public String getName()
	{
		return this.name;
	}

	
	/**
	 * set the filter name
	 * 
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	

	/**
	 * Get the profile id associated with this filter
	 * 
	 * @return
	 */
	public String getPersonalProfileId() 
	{
		return this.personalProfileId;
	}
	

	/**
	 * Set the profile id associated with this filter
	 * 
	 * @param personalProfileId the profile id to set
	 */
	public void setPersonalProfileId(String personalProfileId) 
	{
		this.personalProfileId = personalProfileId;
	}

	
	/**
	 * clone this object
	 * 
	 * @param filter
	 */
	public void clone(Filter filter)
	{
		// Clone this instance to match the passed object
		this.name = filter.name;
		this.personalProfileId = filter.personalProfileId;
		
		// Replaces the oids in this filter's own Vector. The source's are read from a copy taken
		// first, since the source may be this filter or share that Vector through setOids.
		Vector srcOids = (Vector)filter.oids.clone();
		this.oids.removeAllElements();
		for(Enumeration e=srcOids.elements(); e.hasMoreElements();)
		{
			this.oids.addElement((String)e.nextElement());
		}
	}
	
	
	/**
	 * Overridden method here so that a full description of the object
	 * will be printed.
	 */
	@Override
	public String toString()
	{
		StringBuffer     res = new StringBuffer();

		res.append("name : "+this.name);
		res.append(" - profile : "+this.personalProfileId);
		// For name "a", profile "p" and oids x, y this gives "name : a - profile : p - oid : x -
		// oid : y".
		for(Enumeration e=this.oids.elements();e.hasMoreElements();)
		{
			String oid = (String)e.nextElement();

			res.append(" - oid : "+oid);
		}

		return res.toString();
	}
}
