/*
 * Holds a group item id and a creation time on top of the parameter list inherited from
 * PersistentObject. append, equals and clone each handle these two fields and pass the parameters
 * to the superclass.
 */
package org.sysavex.partnership.data;

public class ItemMembership extends PersistentObject
{
	private long creationDate = 0;
	private String groupItemId = "";
	public void append(StringBuffer b, String tab)
	{
		b.append(tab + "- ITEM_MB grpId=" + groupItemId + "\n");
		// Params end up four spaces past tab, because PersistentObject.append adds two more spaces
		// to this prefix.
		super.append(b, tab + "  ");
	}
	protected ItemMembership(){
		
	}
	
	/**
	 * @return the creationDate
	 */
	public long getCreationDate()
	{
		return creationDate;
	}
	
	/**
	 * @param creationDate the creationDate to set
	 */
	public void setCreationDate(long creationDate)
	{
		this.creationDate = creationDate;
	}
	
	/**
	 * @return the groupItemId
	 */
	public String getGroupItemId()
	{
		return groupItemId;
	}
	
	/**
	 * @param groupItemId the groupItemId to set
	 */
	public void setGroupItemId(String groupItemId)
	{
		// A null argument leaves the old id in place, so the field stays non-null when it is set
		// through here.
		if (groupItemId == null)
			return;
		this.groupItemId = groupItemId;
	}
	
	public boolean equals(Object ptr)
	{
		if (this == ptr)
		{
			return true;
		}
		// PersistentObject compares the params element by element, in list order.
		if (!super.equals(ptr))
		{
			return false;
		}
		if (getClass() != ptr.getClass())
		{
			return false;
		}
		ItemMembership other = (ItemMembership) ptr;
		if (this.creationDate != other.creationDate)
		{
			return false;
		}
		if (this.groupItemId == null)
		{
			if (other.groupItemId != null)
			{
				return false;
			}
		}
		else
		{
			if (!this.groupItemId.equals(other.groupItemId))
			{
				return false;
			}
		}
		return true;
	}

	public void clone(ItemMembership src)
	{
		// The superclass deep-copies the params before the two own fields are copied.
		super.clone(src);
		this.groupItemId = src.groupItemId;
		this.creationDate = src.creationDate;
	}
}
