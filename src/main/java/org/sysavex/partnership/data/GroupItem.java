package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents an item that may be contained within an SysaVex group.
 * Ex. monetary transfer, meeting, form of payment, etc.
 * 
 */
public class GroupItem extends PersistentObject
{
	private String itemTitle = "";
	private String itemName  = "";
	private String itemDescr = "";
	/**
	 * Zero until set; equals compares them exactly.
	 */
	private long   startDate = 0;
	private long   endDate   = 0;
	/**
	 * Holds GroupItem children, forming a tree. append, equals and clone all recurse into it.
	 */
	protected Vector         childItems = new Vector();
	
	
	@Override
	public void append(StringBuffer buffer, String tab)
	{
		buffer.append(tab + "- GRP_ITEM itemTitle=" + itemTitle + " itemName=" + itemName + "\n");
		super.append(buffer, tab+"  ");
		if(childItems!=null)
		{
			for(int x=0; x<childItems.size(); x++)
			{
				GroupItem tmp = (GroupItem)childItems.elementAt(x);
				// Each level adds two spaces, so an item n levels below the root is indented 2n
				// spaces more.
				tmp.append(buffer, tab+"  ");
			}
		}
	}

	
	/**
	 * Default constructor
	 * 
	 */
	protected GroupItem()
	{	
	}
	
	
	/**
	 * Get the item title
	 * 
	 * @return
	 */
	public String getItemTitle()
	{
		return itemTitle;
	}
	

	/**
	 * Set the item title
	 * 
	 * @param itemTitle The title of the item 
	 */
	public void setItemTitle(String itemTitle)
	{
		if(itemTitle==null)
		{
			return;
		}
		
		this.itemTitle = itemTitle;
	}

	
	/**
	 * Gets the item name
	 * 
	 * @return item name 
	 */
	public String getItemName()
	{
		return itemName;
	}

	
	/**
	 * Sets the item's name
	 * 
	 * @param itemName The value to set 
	 */
	public void setItemName(String itemName)
	{
		if(itemName==null)
		{
			return;
		}
		
		this.itemName = itemName;
	}

	
	/**
	 * Get the item description
	 * 
	 * @return
	 */
	public String getItemDescr()
	{
		return itemDescr;
	}
	

	/**
	 * Set the item description
	 * 
	 * @param itemDescr The description of the item 
	 */
	public void setItemDescr(String itemDescr)
	{
		if(itemDescr==null)
		{
			return;
		}
		
		this.itemDescr = itemDescr;
	}

	
	/**
	 * Gets the item start date
	 * 
	 * @return item start date 
	 */
	public long getStartDate()
	{
		return startDate;
	}

	
	/**
	 * Sets the item start date
	 * 
	 * @param startDate The value to set 
	 */
	public void setStartDate(long startDate)
	{
		this.startDate = startDate;
	}

	
	/**
	 * Gets the item end date
	 * 
	 * @return item end date 
	 */
	public long getEndDate()
	{
		return endDate;
	}

	
	/**
	 * Sets the item end date
	 * 
	 * @param endDate The value to set 
	 */
	public void setEndDate(long endDate)
	{
		this.endDate = endDate;
	}

	
	/**
	 * Gets the Vector of child items
	 * 
	 * @return Vector of child items
	 */
	public Vector getChildItems()
	{
		return childItems;
	}

	
	/**
	 * Sets the child item's
	 * 
	 * @param childItems The value to set 
	 */
	public void setChildItems(Vector childItems)
	{
		if(childItems==null)
		{
			return;
		}
		
		// The caller's Vector is kept by reference, not copied.
		this.childItems = childItems;
	}
	
	
	/**
	 * deep compare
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
		
		GroupItem other = (GroupItem)obj;
		
		if (endDate != other.endDate)
		{
			return false;
		}
		
		if(startDate != other.startDate)
		{
			return false;
		}
		
		if(itemDescr == null)
		{
			if(other.itemDescr != null)
			{
				return false;
			}
		}
		else if(!itemDescr.equals(other.itemDescr))
		{
			return false;
		}
		
		if (itemName == null)
		{
			if (other.itemName != null)
			{
				return false;
			}
		}
		else if (!itemName.equals(other.itemName))
		{
			return false;
		}
		
		if (itemTitle == null)
		{
			if (other.itemTitle != null)
			{
				return false;
			}
		}
		else if (!itemTitle.equals(other.itemTitle))
		{
			return false;
		}
		
		// Children are compared position by position and recursively. Order matters, and a deep
		// tree is walked level by level.
		if (childItems.size()!=other.childItems.size())
		{
				return false;
		}
		
		for(int x=0; x<childItems.size(); x++)
		{
			if(((GroupItem)childItems.elementAt(x)).equals((GroupItem)other.childItems.elementAt(x))==false)
			{
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * Sets the fields in this object to match the data in the given object
	 * Deep clones where necessary.
	 * 
	 * @param source The object to clone
	 */
	public void clone(GroupItem source)
	{
		super.clone(source);
		this.itemTitle  = source.itemTitle;				// Immutable so just copy
		this.itemName   = source.itemName;				// Immutable so just copy
		this.itemDescr  = source.itemDescr;				// Immutable so just copy
		this.startDate  = source.startDate;				// Immutable so just copy
		this.endDate    = source.endDate;				// Immutable so just copy
		
		// Cleared in place, so the same Vector instance is kept. The children are read from a copy
		// taken first, since the source may be this item or share its Vector.
		Vector srcChildItems = (Vector)source.childItems.clone();
		this.childItems.removeAllElements();
		for(Enumeration e=srcChildItems.elements(); e.hasMoreElements();)
		{
			GroupItem tmpItem = (GroupItem)e.nextElement();
			GroupItem newItem = new GroupItem();
			// Each child is copied recursively, so the copied subtree shares no GroupItem with the
			// source.
			newItem.clone(tmpItem);
			this.childItems.addElement(newItem);
		}
	}
}
