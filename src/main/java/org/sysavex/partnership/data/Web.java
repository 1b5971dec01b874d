package org.sysavex.partnership.data;

/**
 * Represents a web address
 * 
 */
public class Web extends PersistentObject
{
	private String url  = "";
	private String type = "";

	
	/**
	 * Default constructor
	 */
	public Web()
	{
		super();
	}
	
	
	@Override
	public void append(StringBuffer buffer, String tab)
	{
		buffer.append(tab + "- WEB type=" + type + " url=" + url + "\n");
		super.append(buffer, tab + "    ");
	}

	
	/**
	 * Gets the web address type
	 * 
	 * @return web address type
	 */
	public String getType()
	{
		return type;
	}

	
	/**
	 * Sets the web address type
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
	 * Gets the url
	 * 
	 * @return url
	 */
	public String getUrl()
	{
		return url;
	}

	
	/**
	 * Sets the url
	 * 
	 * @param url The value to set
	 */
	public void setUrl(String url)
	{
		if(url==null)
		{
			return;
		}
		
		this.url = url;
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
		
		Web other = (Web) obj;
		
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
		
		if (url == null)
		{
			if (other.url != null)
			{
				return false;
			}
		}
		else if (!url.equals(other.url))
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
	public void clone(Web source)
	{
		super.clone(source);
		this.url  = source.url;			// Immutable so just copy
		this.type = source.type;			// Immutable so just copy
	}
}
