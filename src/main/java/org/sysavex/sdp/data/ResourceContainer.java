package org.sysavex.sdp.data;

/**
 * Entry of a discovery store: a resource description with its owner, its
 * remaining duration and its publication date
 */
public class ResourceContainer {

	/** stored resource description */
	private ResourceDescription res;

	/** id of the user owning the resource ("" for the local node) */
	private String userId = "";

	/** duration of the resource, in seconds */
	private int duration;

	/** true if the resource was registered locally */
	private boolean local;

	/** date the duration was last set, in ms */
	private long publicationDate;

	/**
	 * Create an empty container, published now with a duration of 60 seconds
	 */
	public ResourceContainer() {
		publicationDate = System.currentTimeMillis();
		duration = 60;
	}

	/**
	 * Returns the stored resource description
	 * 
	 * @return resource description
	 */
	public ResourceDescription getRes() {
		return res;
	}

	/**
	 * Set the stored resource description
	 * 
	 * @param res
	 *            resource description
	 */
	public void setRes(ResourceDescription res) {
		this.res = res;
	}

	/**
	 * Returns true if the resource was registered locally
	 * 
	 * @return true if local
	 */
	public boolean isLocal() {
		return local;
	}

	/**
	 * Set whether the resource was registered locally
	 * 
	 * @param local
	 *            true if local
	 */
	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * Returns the duration of the resource
	 * 
	 * @return duration in seconds
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * Set the duration of the resource, counted from now: the publication
	 * date is set to the current time
	 * 
	 * @param seconds
	 *            duration in seconds
	 */
	public void setDuration(int seconds) {
		this.duration = seconds;
		this.publicationDate = System.currentTimeMillis();
	}

	/**
	 * Returns the date the duration was last set
	 * 
	 * @return publication date in ms
	 */
	public long getPublicationDate() {
		return publicationDate;
	}

	/**
	 * Returns the id of the user owning the resource
	 * 
	 * @return user id, never null
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Set the id of the user owning the resource; null is stored as ""
	 * 
	 * @param userId
	 *            user id
	 */
	public void setUserId(String userId) {
		this.userId = (userId == null) ? "" : userId;
	}
}
