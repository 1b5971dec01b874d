package org.sysavex.broker.common;

/**
 * <p>
 * Title: Class NotifierManager
 * </p>
 * 
 */

public class NotifierManager {}
