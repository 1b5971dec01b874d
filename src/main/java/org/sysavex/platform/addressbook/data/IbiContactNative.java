/*
 * Subclass of IbiContact that adds no members or behavior of its own.
 */
package org.sysavex.platform.addressbook.data;

public class IbiContactNative extends IbiContact {
}
