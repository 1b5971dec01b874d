package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a company and its information
 * 
 */
public class Company extends PersistentObject
{
	private String name = "";
	protected Address address = null;
	/**
	 * The setters ignore null, so through them these Vectors are never null. equals and clone read
	 * their size without a null check.
	 */
	protected Vector phones = new Vector();
	protected Vector webAddresses = new Vector();
	
	@Override
	public void append(StringBuffer buffer, String tab)
	{
		buffer.append(tab + "- COMP name=" + name + "\n");
		// Base-class fields are indented further than the company's own children.
		super.append(buffer, tab + "    ");
		if(address!=null)
		{
			address.append(buffer, tab+"  ");
		}
		if(phones!=null)
		{
			for(int x=0; x<phones.size(); x++)
			{
				Phone tmpph = (Phone)phones.elementAt(x);
				tmpph.append(buffer, tab+"  ");
			}
		}
		if(webAddresses!=null)
		{
			for(int x=0; x<webAddresses.size(); x++)
			{
				Web tmpweb = (Web)webAddresses.elementAt(x);
				tmpweb.append(buffer, tab+"  ");
			}
		}
	}
	
	/**
	 * Gets the company's name
	 * 
	 * @return  company name 
	 */
	public String getName()
	{
		return name;
	}

	
	/**
	 * Sets the company's name
	 * 
	 * @param name The object to set 
	 */
	public void setName(String name)
	{
		// A null argument leaves the previous name in place rather than clearing it.
		if(name==null)
		{
			return;
		}
		
		this.name = name;
	}

	
	/**
	 * Gets the company's address
	 * 
	 * @return  company address 
	 */
	public Address getAddress()
	{
		return address;
	}

	
	/**
	 * Sets the company's address
	 * 
	 * @param address The object to set 
	 */
	public void setAddress(Address address)
	{
		if(address==null)
		{
			return;
		}
		
		this.address = address;
	}

	
	/**
	 * Gets the company's phones
	 * 
	 * @return Vector of Phone 
	 */
	public Vector getPhones()
	{
		return phones;
	}

	
	/**
	 * Sets the company's phones
	 * 
	 * @param phones The Vector of Phone to set
	 */
	public void setPhones(Vector phones)
	{
		if(phones==null)
		{
			return;
		}
		
		// The caller's Vector is kept by reference. Later changes the caller makes to it show up
		// in this company.
		this.phones = phones;
	}

	
	/**
	 * Gets the company's web sites
	 * 
	 * @return Vector of Web 
	 */
	public Vector getWebAddresses()
	{
		return webAddresses;
	}

	
	/**
	 * Sets the company's web sites
	 * 
	 * @param webAddresses The web sites to set
	 */
	public void setWebAddresses(Vector webAddresses)
	{
		if(webAddresses==null)
		{
			return;
		}
		
		this.webAddresses = webAddresses;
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
		
		Company other = (Company) obj;
		
		if (address == null)
		{
			if (other.address != null)
			{
				return false;
			}
		}
		else if (!address.equals(other.address))
		{
			return false;
		}
		
		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else if (!name.equals(other.name))
		{
			return false;
		}
		
		// Compared position by position, so the same phones in a different order make the
		// companies unequal.
		if (phones.size()!=other.phones.size())
		{
				return false;
		}
		
		for(int x=0; x<phones.size(); x++)
		{
			if(((Phone)phones.elementAt(x)).equals((Phone)other.phones.elementAt(x))==false)
			{
				return false;
			}
		}
		
		if (webAddresses.size()!=other.webAddresses.size())
		{
				return false;
		}
		
		for(int x=0; x<webAddresses.size(); x++)
		{
			if(((Web)webAddresses.elementAt(x)).equals((Web)other.webAddresses.elementAt(x))==false)
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Sets the fields in this object to match the data in the given object.
	 * Deep clones where necessary.
	 * 
	 * @param source The object to clone
	 */
	public void clone(Company source)
	{
		super.clone(source);
		this.name 		= source.name;				// Immutable so just copy
		
		if(source.address==null)
		{
			this.address = null;
		}
		else
		{
			// A fresh Address, so later edits to the source's address do not reach this copy.
			this.address = new Address();				// deep clone it
			this.address.clone(source.address);
		}
		
		// Cleared in place rather than replaced. Anyone holding the Vector from getPhones sees the
		// new content. The source's entries are read from a copy taken first, since the source may
		// be this company or share its Vector through setPhones.
		Vector srcPhones = (Vector)source.phones.clone();
		this.phones.removeAllElements();			
		for(Enumeration e=srcPhones.elements(); e.hasMoreElements();)
		{
			Phone tmpItem = (Phone)e.nextElement();
			Phone newItem = new Phone();
			newItem.clone(tmpItem);
			this.phones.addElement(newItem);
		}
		
		Vector srcWebAddresses = (Vector)source.webAddresses.clone();
		this.webAddresses.removeAllElements();			
		for(Enumeration e=srcWebAddresses.elements(); e.hasMoreElements();)
		{
			Web tmpItem = (Web)e.nextElement();
			Web newItem = new Web();
			newItem.clone(tmpItem);
			this.webAddresses.addElement(newItem);
		}
	}
}
