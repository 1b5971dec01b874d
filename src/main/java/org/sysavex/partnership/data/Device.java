package org.sysavex.partnership.data;

/**
 * Profile device object.  Represents a communications device (phone, computers, etc).
 * 
 */
public class Device extends PersistentObject
{
	/**
	 * Type codes are one value per device kind. setDevType stores any int without checking it
	 * against these.
	 */
	public static final int  DEV_TYPE_UNDEFINED  = 0;
	public static final int  DEV_TYPE_OTHER      = 1;
	public static final int  DEV_TYPE_DESKTOP    = 2;
	public static final int  DEV_TYPE_LAPTOP     = 3;
	public static final int  DEV_TYPE_PHONE      = 4;
	public static final int  DEV_TYPE_PDA        = 5;
	public static final int  DEV_TYPE_SERVER     = 6;
	public static final int  DEV_TYPE_TABLET     = 7;
	public static final int  DEV_TYPE_SMARTPHONE = 8;

	/**
	 * Each connection code is a distinct bit. A combination such as CONNECT_WIRED | CONNECT_WIFI =
	 * 1 | 4 = 5 can still be split back into its parts.
	 */
	public static final int  CONNECT_UNDEFINED   = 0;
	public static final int  CONNECT_WIRED       = 1;
	public static final int  CONNECT_CELL        = 2;
	public static final int  CONNECT_WIFI        = 4;
	public static final int  CONNECT_BT          = 8;
	
	private String userProvidedName  = "";
	private String manufacturer      = "";
	private String model             = "";
	private int    devType           = DEV_TYPE_UNDEFINED;
	private int    devConnectivity   = CONNECT_UNDEFINED;


	@Override
	public void append(StringBuffer buffer, String tab)
	{
		// Model and connectivity are not part of this line.
		buffer.append(tab + "- DEV type=" + this.devType + " name=" + this.userProvidedName + " maker=" + manufacturer + "\n");
		super.append(buffer, tab + "    ");
	}

	
	/**
	 * Gets the device's user-provided name
	 * 
	 * @return  device user provided-name 
	 */
	public String getUserProvidedName()
	{
		return userProvidedName;
	}

	
	/**
	 * Sets the device's user-provided name
	 * 
	 * @param userProvidedName The object to set 
	 */
	public void setUserProvidedName(String userProvidedName)
	{
		if(userProvidedName==null)
		{
			return;
		}
		
		this.userProvidedName = userProvidedName;
	}

	
	/**
	 * Gets the device's manufacturer
	 * 
	 * @return  device manufacturer 
	 */
	public String getManufacturer()
	{
		return manufacturer;
	}
	
	
	/**
	 * Sets the device manufacturer
	 * 
	 * @param manufacturer The object to set 
	 */
	public void setManufacturer(String manufacturer)
	{
		if(manufacturer==null)
		{
			return;
		}
		
		this.manufacturer = manufacturer;
	}

	
	/**
	 * Gets the device's model property
	 * 
	 * @return	Device's model 
	 */
	public String getModel()
	{
		return model;
	}

	
	/**
	 * Sets the device's model property
	 * 
	 * @param model	The device's model 
	 */
	public void setModel(String model)
	{
		if(model==null)
		{
			return;
		}
		
		this.model = model;
	}

	
	/**
	 * Gets the device's type property
	 * 
	 * @return	Device's type 
	 */
	public int getDevType()
	{
		return devType;
	}

	
	/**
	 * Sets the device's type property
	 * 
	 * @param devType	The device's type 
	 */
	public void setDevType(int devType)
	{
		// No range check. Values outside the constants are stored and compared as given.
		this.devType = devType;
	}

	
	/**
	 * Gets the device's connectivity property
	 * 
	 * @return	Device's connectivity 
	 */
	public int getDevConnectivity()
	{
		return devConnectivity;
	}

	
	/**
	 * Sets the device's connectivity property
	 * 
	 * @param devConnectivity	The device's connectivity 
	 */
	public void setDevConnectivity(int devConnectivity)
	{
		// No check. Test a single kind with a mask, e.g. (5 & CONNECT_WIFI) != 0, because 5 itself
		// equals none of the constants.
		this.devConnectivity = devConnectivity;
	}

	
	/**
	 * Compare two Device objects (deep compare)
	 * 
	 * @param obj
	 * @return
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!super.equals(obj))
		{
			return false;
		}
		
		if (getClass() != obj.getClass())
		{
			return false;
		}
		
		Device other = (Device) obj;
		
		// Connectivity is compared as a whole value, so 5 and 1 differ even though both include
		// CONNECT_WIRED.
		if (devConnectivity != other.devConnectivity)
		{
			return false;
		}
		
		if (devType != other.devType)
		{
			return false;
		}
		
		if (manufacturer == null)
		{
			if (other.manufacturer != null)
			{
				return false;
			}
		}
		else if (!manufacturer.equals(other.manufacturer))
		{
			return false;
		}
		
		if (model == null)
		{
			if (other.model != null)
			{
				return false;
			}
		}
		else if (!model.equals(other.model))
		{
			return false;
		}
		
		if (userProvidedName == null)
		{
			if (other.userProvidedName != null)
			{
				return false;
			}
		}
		else if (!userProvidedName.equals(other.userProvidedName))
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Sets the fields in this object to match the data in the given object.
	 * Deep clones where necessary.
	 * 
	 * @param source The device to clone
	 */
	public void clone(Device source)
	{
		// Base-class fields are copied first; every field below is a String or int copied
		// directly.
		super.clone(source);
		this.userProvidedName = source.userProvidedName;	// Immutable so just copy
		manufacturer          = source.manufacturer;		// Immutable so just copy
		model                 = source.model;		    // Immutable so just copy
		devType               = source.devType ;		// Immutable so just copy
		devConnectivity       = source.devConnectivity ;		// Immutable so just copy
	}
}
