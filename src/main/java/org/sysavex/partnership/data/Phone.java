package org.sysavex.partnership.data;

/**
 * Represents a phone number
 * 
 */
public class Phone extends PersistentObject
{
	private String number = "";
	private String type   = "";

	
	/**
	 * Default constructor
	 */
	public Phone()
	{
		super();
	}
	
	
	@Override
	public void append(StringBuffer buffer, String tab)
	{
		buffer.append(tab + "- PHONE type=" + type + " number=" + number + "\n");
		super.append(buffer, tab + "    ");
	}

	
	/**
	 * Gets the phone type
	 * 
	 * @return phone type
	 */
	public String getType()
	{
		return type;
	}

	
	/**
	 * Sets the phone type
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
	 * Gets the phone number
	 * 
	 * @return phone number
	 */
	public String getNumber()
	{
		return number;
	}

	
	/**
	 * Sets the phone number
	 * 
	 * @param number The value to set
	 */
	public void setNumber(String number)
	{
		if(number==null)
		{
			return;
		}
		
		this.number = number;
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
		
		Phone other = (Phone) obj;
		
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
		
		if (number == null)
		{
			if (other.number != null)
			{
				return false;
			}
		}
		else if (!number.equals(other.number))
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
	public void clone(Phone source)
	{
		super.clone(source);
		this.number = source.number;			// Immutable so just copy
		this.type   = source.type;			// Immutable so just copy
	}
}
