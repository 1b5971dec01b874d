package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Component of a GroupContainer - represents a user's membership in the group
 * 
 */
public class GroupMembership extends PersistentObject
{
	/**
	 * Empty by default. The setters ignore null, so through them these ids are never null.
	 */
	private String userId    = "";
	private String groupId   = "";
	private long   creationDate = 0;
	/**
	 * Elements are cast to ItemMembership in append, equals and clone, so any other element type
	 * throws ClassCastException there.
	 */
	protected Vector         registrations = new Vector();

	
	@Override
	public void append(StringBuffer buffer, String tab)
	{
		buffer.append(tab + "- GRP_MB grpId=" + groupId + " usrId=" + userId + "\n");
		super.append(buffer, tab+"  ");
		if(registrations!=null)
		{
			for(int x=0; x<registrations.size(); x++)
			{
				ItemMembership mbr = (ItemMembership)registrations.elementAt(x);
				mbr.append(buffer, tab+"  ");
			}
		}
	}
	
	
	/**
	 * Default constructor.
	 */
	protected GroupMembership()
	{
		super();
	}
	
	
	/**
	 * Get the user id
	 * 
	 * @return
	 */
	public String getUserId()
	{
		return userId;
	}
	

	/**
	 * set the user id.
	 * 
	 * @param userId The user ID of the member
	 */
	public void setUserId(String userId)
	{
		if(userId==null)
		{
			return;
		}
		
		this.userId = userId;
	}

	
	/**
	 * Get the group id
	 * 
	 * @return
	 */
	public String getGroupId()
	{
		return groupId;
	}
	

	/**
	 * Set the group id for the group the user is associated with
	 * 
	 * @param groupId The group ID of the group to join
	 */
	public void setGroupId(String groupId)
	{
		if(groupId==null)
		{
			return;
		}
		
		this.groupId = groupId;
	}

	
	/**
	 * Get the creation date
	 * 
	 * @return
	 */
	public long getCreationDate()
	{
		return creationDate;
	}
	

	/**
	 * Set the creation date
	 * @param creationDate
	 */
	public void setCreationDate(long creationDate)
	{
		this.creationDate = creationDate;
	}
	
	
	/**
	 * Get the vector of member registration info (association between the user and 
	 * the items to which the have committed) for this membership.
	 * 
	 * @return
	 */
	public Vector getRegistrations()
	{
		return registrations;
	}
	

	/**
	 * Set the registrations property.  An ItemMembership object represents the
	 * commitment of this membership's group member to the item in the group.
	 * 
	 * @param	registrations The object representing the item membership
	 */
	public void setRegistrations(Vector registrations)
	{
		if(registrations==null)
		{
			return;
		}
		
		this.registrations = registrations;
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
		
		GroupMembership other = (GroupMembership)obj;
		// Dates must match exactly; no tolerance is applied.
		if (creationDate != other.creationDate)
		{
			return false;
		}
		
		if (groupId == null)
		{
			if (other.groupId != null)
			{
				return false;
			}
		}
		else if (!groupId.equals(other.groupId))
		{
			return false;
		}
		
		if (userId == null)
		{
			if (other.userId != null)
			{
				return false;
			}
		}
		else if (!userId.equals(other.userId))
		{
			return false;
		}
		
		if (registrations.size()!=other.registrations.size())
		{
				return false;
		}
		
		// Order-sensitive: the same registrations in a different order compare unequal.
		for(int x=0; x<registrations.size(); x++)
		{
			if(((ItemMembership)registrations.elementAt(x)).equals((ItemMembership)other.registrations.elementAt(x))==false)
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
	public void clone(GroupMembership source)
	{
		super.clone(source);
		this.userId   = source.userId;					// Immutable so just copy
		this.groupId  = source.groupId;					// Immutable so just copy
		this.creationDate = source.creationDate;
		
		// Cleared in place, then each registration is copied into a new ItemMembership, so none is
		// shared with the source. They are read from a copy taken first, since the source may be
		// this object or share its Vector.
		Vector srcRegistrations = (Vector)source.registrations.clone();
		this.registrations.removeAllElements();
		for(Enumeration e=srcRegistrations.elements(); e.hasMoreElements();)
		{
			ItemMembership tmpItem = (ItemMembership)e.nextElement();
			ItemMembership newItem = new ItemMembership();
			newItem.clone(tmpItem);
			this.registrations.addElement(newItem);
		}
	}
}
