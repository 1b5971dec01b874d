package org.sysavex.communication.common;

import java.util.Vector;

public class CommunicationMode {  
  Vector modes = new Vector();
  
  public CommunicationMode(){
    
  }
  public CommunicationMode(int value){
    addMode(value);
  }
  
  // constructor
  public CommunicationMode(int[] values){
    for (int i = 0; i < values.length; i++){
      addMode(values[i]);
    }
  }
  
  /**
   * add a mode
   * @param code the code to add
   * @return true if it worked, false otherwise
   */
  public boolean addMode(int code){
    // Only 1, 3, 4 and 5 are stored; any other code is ignored and false is returned. Duplicates
    // are not checked, so a mode can appear twice.
    if (code == CommunicationConstants.MODE_SOCKET || code == CommunicationConstants.MODE_PROXY ||
        code == CommunicationConstants.MODE_ST_PROXY || code == CommunicationConstants.MODE_DGRAM){
      modes.addElement(new Integer(code));
      return true;
    }
    else
      return false;
  }
  
  /**
   * Reset the mode list
   *
   */
  public void reset(){
    modes.removeAllElements();
  }
  
  /**
   * Gets the nb of modes in this object
   * @return the nb
   */
  public int size(){
    return modes.size();
  }
  
  /**
   * get the requested mode
   * @param pref the mode index
   * @return the preference if we had it
   */
  public int getMode(int pref){
    // pref is an index in insertion order, not a mode code; an index out of range throws from
    // Vector.elementAt.
    return ((Integer)modes.elementAt(pref)).intValue();
  }
  
  /**
   * Is this mode really valid ?
   * @return true if this mode is valid
   */
  public boolean isValid() {
    return modes.size() > 0; // we have at least one mode !!!
  }
  
  /**
   * Is this communication mode a subset of parameter
   * @param cmFilter the filter
   * @return true if this contains only values that are in cmFilter, false otherwise
   */
  public boolean isSubset(CommunicationMode cmFilter){
    // An empty list is a subset of any filter, so this returns true for it.
    for (int i = 0; i < modes.size(); i++){
      if (!cmFilter.contains(getMode(i)))
        return false; // we did not find a match
    }
    return true;
  }
  
  /**
   * Check if contains a specified communication mode
   * @param mode the mode
   * @return true if the mode is contained in this 'CommunicationMode'
   */
  public boolean contains(int mode){
    for (int i = 0; i < modes.size(); i++){
      if (getMode(i) == mode)
        return true; // we found a match
    }
    return false; // we did not find a match
  }
}
