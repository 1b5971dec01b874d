package org.sysavex.partnership.data;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The configuration of the partnership manager. A single instance is stored.
 * The manager reads and writes the fields directly.
 */
public class ConfigInfo
{
	/**
	 * User id of the active personal profile
	 */
	public String activePersonalProfileId = "";
	
	/**
	 * User ids (String) of the personal profiles
	 */
	public Vector personalProfileIds = new Vector();
	
	/**
	 * Filter name (String) to Filter
	 */
	public Hashtable activeFilters = new Hashtable();
	
	/**
	 * Partner user id (String) to filter name (String)
	 */
	public Hashtable partnersFilters = new Hashtable();
	
	
	/**
	 * Default constructor
	 */
	public ConfigInfo()
	{
	}
}
