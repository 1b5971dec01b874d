package org.sysavex.utils;

/**
 * Interface to access property file
 */

public interface IbiPropertiesInterface {
  /**
   * Implementations come from IbiProperties.getReader, which can return null.
   */
  public String getProperty(String key);

  boolean existProperty(String key);

  boolean loadProperties(String filename);
}
