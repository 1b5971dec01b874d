/*
 * Holds the subject, recipient lists, body and attachment names of an e-mail message. The
 * constructor starts every field empty, each array setter stores its own copy of the given array,
 * and getters hand back the stored array itself.
 */
package org.sysavex.platform.contact.data;

/** store the components of an e-mail message
 */
public class EmailContent {

  private String subject;
  private String[] destinations;
  private String[] cc;
  private String[] bcc;
  private String body; //body
  private String[] attachments;

  /**
   * Empty values instead of null let callers read lengths and text without a null check until a
   * setter is given null.
   */
  public EmailContent()
  {
    subject = "";
    destinations = new String[0];
    cc = new String[0];
    bcc = new String[0];
    body = "";
    attachments = new String[0];
  }
  
  
  public void setSubject(String subj)
  {
    subject = subj;
  }
  public String getSubject()
  {
    return subject;
  }

  public void setDestinations(String[] dests)
  {
    if (dests!=null) {
      // A new array is filled so later changes to the caller's array do not alter the stored
      // recipients; a null argument is stored as null.
      destinations = new String[dests.length];
      System.arraycopy(dests,0,destinations,0,dests.length);
    } else { destinations = dests; }
  }
  public String[] getDestinations()
  {
    return destinations;
  }

  public void setCC(String[] cc)
  {
    if (cc!=null) {
      this.cc = new String[cc.length];
      System.arraycopy(cc,0,this.cc,0,cc.length);
    } else { this.cc = null;}
  }
  public String[] getCC() 
  {
    return cc;
  }

  public void setBCC(String[] bcc)
  {
    if (bcc!=null) {
      this.bcc = new String[bcc.length];
      System.arraycopy(bcc,0,this.bcc,0,bcc.length);
    } else { this.bcc = null; }
  }
  public String[] getBCC()
  {
    return bcc;
  }

  public void setBody(String body)
  {
    this.body = body;
  }
  public String getBody()
  {
    return body;
  }

  public void setAttachments(String[] attach)
  {
    if (attach!=null) {
      this.attachments = new String[attach.length];
      for (int index=0;index<attach.length;index++) {
        this.attachments[index] = attach[index];
      }
    } else { this.attachments = null; }
  }

  public String[] getAttachments()
  {
    return attachments;
  }

}
