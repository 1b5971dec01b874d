package org.sysavex.partnership.data;

/**
 * Represents an SysaVex group. The group's item tree is stored apart and
 * referenced by the id of its root item.
 * 
 */
public class GroupContainer extends PersistentObject
{
	/**
	 * "" while the group has no item tree; never null.
	 */
	private String rootItemId = "";
	
	
	/**
	 * Default constructor
	 */
	public GroupContainer()
	{
		super();
	}
	
	
	/**
	 * Builds a group for the given root item. The item is not attached: the
	 * root item id stays "" until the tree is given with
	 * PartnershipManager.updateGroup(group, rootItem).
	 * 
	 * @param rootItem the root item, may be null
	 */
	public GroupContainer(GroupItem rootItem)
	{
		super();
	}
	
	
	/**
	 * Gets the id of the root item
	 * 
	 * @return the root item id, "" when there is none
	 */
	public String getRootItemId()
	{
		if(rootItemId==null)
		{
			return "";
		}
		
		return rootItemId;
	}

	
	/**
	 * Sets the id of the root item
	 * 
	 * @param rootItemId The id to set; null clears it to ""
	 */
	public void setRootItem(String rootItemId)
	{
		if(rootItemId==null)
		{
			this.rootItemId = "";
			return;
		}
		
		this.rootItemId = rootItemId;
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
		
		GroupContainer other = (GroupContainer) obj;
		
		return getRootItemId().equals(other.getRootItemId());
	}

	
	/**
	 * Sets the fields in this object to match the data in the given object
	 * 
	 * @param source The object to clone
	 */
	public void clone(GroupContainer source)
	{
		super.clone(source);
		this.rootItemId = source.getRootItemId();		// Immutable so just copy
	}
}
