package org.sysavex.partnership.data;

/**
 * Root of the stored objects: holds the object id.
 */
public class BasicPersistentObject
{
	/**
	 * The object id. The name must stay "oid": the storage queries match on it by name.
	 */
	protected String oid = "";

	/**
	 * Default constructor
	 */
	protected BasicPersistentObject()
	{
	}

	/**
	 * Gets the object id
	 * 
	 * @return the oid
	 */
	public String getOid()
	{
		return oid;
	}

	/**
	 * Sets the object id
	 * 
	 * @param oid the oid to set; null is ignored
	 */
	public void setOid(String oid)
	{
		if(oid==null)
		{
			return;
		}
		
		this.oid = oid;
	}

	/**
	 * Two objects are equal when they have the same class and the same oid.
	 * A null argument gives false.
	 * hashCode stays Object's: NeoDatis keys its session cache by the stored
	 * objects, and a copy equal to an object it has just deleted must be
	 * stored as a new object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (obj == null)
		{
			return false;
		}
		
		if (getClass() != obj.getClass())
		{
			return false;
		}
		
		BasicPersistentObject other = (BasicPersistentObject) obj;
		if (oid == null)
		{
			return other.oid == null;
		}
		return oid.equals(other.oid);
	}

	/**
	 * Copies the oid of the given object.
	 * 
	 * @param src The object to clone
	 */
	public void clone(BasicPersistentObject src)
	{
		this.oid = src.oid;
	}
}
