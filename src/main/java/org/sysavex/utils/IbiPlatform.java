/*
 * Declares an empty public class with no fields or methods.
 */
package org.sysavex.utils;

public class IbiPlatform {
}
