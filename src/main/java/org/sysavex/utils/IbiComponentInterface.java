package org.sysavex.utils;

/**
 * Common designation interface for the different sysavex components
 */

public interface IbiComponentInterface
{
	/**
	 * Should terminate the component, releasing all the resources that have been used.
	 */
  public void terminate();
}
