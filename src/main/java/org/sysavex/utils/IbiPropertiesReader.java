package org.sysavex.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties file reader handed out by IbiProperties.getReader()
 */
public class IbiPropertiesReader implements IbiPropertiesInterface {

	private Properties properties = new Properties();

	/**
	 * @param key property name
	 * @return the value, null if the key is not loaded
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * @param key property name
	 * @return true if the key is loaded
	 */
	public boolean existProperty(String key) {
		return properties.containsKey(key);
	}

	/**
	 * Load the properties of a file (java.util.Properties format)
	 * @param filename path of the file
	 * @return true if the file was read
	 */
	public boolean loadProperties(String filename) {
		try (InputStream is = new FileInputStream(filename)) {
			properties.load(is);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
