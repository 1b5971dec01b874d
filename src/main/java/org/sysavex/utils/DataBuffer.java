package org.sysavex.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A byte array with a separate logical length. Only the first dataLength bytes count, and
 * dataLength may be smaller than internalData.length.
 */
public class DataBuffer
{
  public byte[] internalData;
  public int dataLength;

  public DataBuffer(byte[] data)
  {
    this.internalData = data;
    this.dataLength = data.length;
  }

  public DataBuffer(int length)
  {
    this.internalData = new byte[length];
    this.dataLength = length;
  }

  /**
   * Wraps dest without copying it, and takes length as given.
   */
  public DataBuffer(byte[] dest,int length)
  {
    this.internalData = dest;
    this.dataLength = length;
  }

  /**
   * Only grows. A smaller size just lowers dataLength and keeps the array. A larger size puts a
   * new zeroed array in place of the old content and returns true.
   */
  synchronized public boolean resize(int s)
  {
    this.dataLength = s;
    if (s<=this.internalData.length) return false;
    this.internalData = new byte[s];
    return true;
  }

  /**
   * Fill a data buffer
   * @param src
   * @param srcPos
   * @param destPos
   * @param length
   */
  synchronized public void fill(byte[] src,int srcPos,int destPos,int length)
  {
    // Covers the end of the copy: destPos 10 and length 5 need 15 bytes. A grown array takes the
    // old bytes first, so those before destPos are kept.
    byte[] old = this.internalData;
    if (this.resize(destPos+length)) System.arraycopy(old,0,this.internalData,0,old.length);
    System.arraycopy(src,srcPos,this.internalData,destPos,length);
    this.dataLength = destPos+length;
  }

  synchronized public void fill(DataBuffer src)
  {
    this.resize(src.dataLength);
    System.arraycopy(src.internalData,0,this.internalData,0,src.dataLength);
    this.dataLength = src.dataLength;
  }

  public byte[] toArray()
  {
    byte[] b = new byte[this.dataLength];
    System.arraycopy(this.internalData,0,b,0,b.length);
    return b;
  }

  public void write(OutputStream os) throws IOException
  {
    os.write(this.internalData,0,dataLength);
  }
}
