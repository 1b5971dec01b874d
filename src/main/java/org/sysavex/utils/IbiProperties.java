/*
 * Creates the properties reader by class name through reflection on each call, returning null if
 * that fails.
 */
package org.sysavex.utils;

/**
 * Main methods to access property file
 */
public final class IbiProperties
{

	private IbiProperties()
	{}

	public static IbiPropertiesInterface getReader()
	{
		try
		{
			return (IbiPropertiesInterface)java.lang.Class.forName("org.sysavex.utils.IbiPropertiesReader").newInstance();
		}
		catch (Exception ex)
		{
		}
		return null;
	}
}
