package org.sysavex.partnership.data;

/**
 * Represents a postal address
 * 
 */
public class Address extends PersistentObject
{
	private String street  = "";
	private String city    = "";
	private String zipCode = "";
	private String region  = "";
	private String country = "";
	private String type    = "";

	
	/**
	 * Default constructor
	 */
	public Address()
	{
		super();
	}
	
	
	@Override
	public void append(StringBuffer buffer, String tab)
	{
		buffer.append(tab + "- ADDR type=" + type + " street=" + street + " city=" + city
				+ " zip=" + zipCode + " region=" + region + " country=" + country + "\n");
		super.append(buffer, tab + "    ");
	}

	
	/**
	 * Gets the street
	 * 
	 * @return street
	 */
	public String getStreet()
	{
		return street;
	}

	
	/**
	 * Sets the street
	 * 
	 * @param street The value to set
	 */
	public void setStreet(String street)
	{
		if(street==null)
		{
			return;
		}
		
		this.street = street;
	}

	
	/**
	 * Gets the city
	 * 
	 * @return city
	 */
	public String getCity()
	{
		return city;
	}

	
	/**
	 * Sets the city
	 * 
	 * @param city The value to set
	 */
	public void setCity(String city)
	{
		if(city==null)
		{
			return;
		}
		
		this.city = city;
	}

	
	/**
	 * Gets the zip code
	 * 
	 * @return zip code
	 */
	public String getZipCode()
	{
		return zipCode;
	}

	
	/**
	 * Sets the zip code
	 * 
	 * @param zipCode The value to set
	 */
	public void setZipCode(String zipCode)
	{
		if(zipCode==null)
		{
			return;
		}
		
		this.zipCode = zipCode;
	}

	
	/**
	 * Gets the region
	 * 
	 * @return region
	 */
	public String getRegion()
	{
		return region;
	}

	
	/**
	 * Sets the region
	 * 
	 * @param region The value to set
	 */
	public void setRegion(String region)
	{
		if(region==null)
		{
			return;
		}
		
		this.region = region;
	}

	
	/**
	 * Gets the country
	 * 
	 * @return country
	 */
	public String getCountry()
	{
		return country;
	}

	
	/**
	 * Sets the country
	 * 
	 * @param country The value to set
	 */
	public void setCountry(String country)
	{
		if(country==null)
		{
			return;
		}
		
		this.country = country;
	}

	
	/**
	 * Gets the address type
	 * 
	 * @return type
	 */
	public String getType()
	{
		return type;
	}

	
	/**
	 * Sets the address type
	 * 
	 * @param type The value to set
	 */
	public void setType(String type)
	{
		if(type==null)
		{
			return;
		}
		
		this.type = type;
	}

	
	/**
	 * deep compare
	 * 
	 * @param obj
	 * @return
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj==null)
		{
			return false;
		}
		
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
		
		Address other = (Address) obj;
		
		if (street == null)
		{
			if (other.street != null)
			{
				return false;
			}
		}
		else if (!street.equals(other.street))
		{
			return false;
		}
		
		if (city == null)
		{
			if (other.city != null)
			{
				return false;
			}
		}
		else if (!city.equals(other.city))
		{
			return false;
		}
		
		if (zipCode == null)
		{
			if (other.zipCode != null)
			{
				return false;
			}
		}
		else if (!zipCode.equals(other.zipCode))
		{
			return false;
		}
		
		if (region == null)
		{
			if (other.region != null)
			{
				return false;
			}
		}
		else if (!region.equals(other.region))
		{
			return false;
		}
		
		if (country == null)
		{
			if (other.country != null)
			{
				return false;
			}
		}
		else if (!country.equals(other.country))
		{
			return false;
		}
		
		if (type == null)
		{
			if (other.type != null)
			{
				return false;
			}
		}
		else if (!type.equals(other.type))
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Sets the fields in this object to match the data in the given object.
	 * 
	 * @param source The object to clone
	 */
	public void clone(Address source)
	{
		super.clone(source);
		this.street  = source.street;				// Immutable so just copy
		this.city    = source.city;				// Immutable so just copy
		this.zipCode = source.zipCode;				// Immutable so just copy
		this.region  = source.region;				// Immutable so just copy
		this.country = source.country;				// Immutable so just copy
		this.type    = source.type;				// Immutable so just copy
	}
}
