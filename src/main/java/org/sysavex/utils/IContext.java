package org.sysavex.utils;

import java.util.Hashtable;

/**
 * Process-wide registry of objects by id.
 */
final public class IContext
{
  private static Hashtable table=new Hashtable();
  private IContext(){}

  /**
   * save an object inside the context.
   * @param obj
   */
  public static void put(String id,Object obj)
  {
    // Hashtable rejects a null id or object with NullPointerException. An existing id is
    // overwritten.
    table.put(id,obj);
  }

  /**
   * get an object inside the context.
   * @param id
   * @return Object
   */
  public static Object get(String id)
  {
   return table.get(id);
  }

  /**
   * check if an object is already in the context.
   * @param id String
   * @return boolean
   */
  public static boolean exist(String id)
  {
    return table.containsKey(id);
  }

  public static void init()
  {
    // Discards every stored entry.
    table=new Hashtable();
  }
}
