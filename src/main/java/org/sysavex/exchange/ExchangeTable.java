/*
 * Keeps a persistent table of incoming transfers, mapping a file signature to a two-element Vector
 * of local file path and Long creation time. The table is saved as XML in app data under
 * exchRcvTable.xml after each change and loaded on construction. While loading, entries a month
 * old or more are dropped.
 */
package org.sysavex.exchange;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exchange.utils.ExchangeTableUtils;
import org.sysavex.filemanager.FileManager;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class ExchangeTable {

	/**
	 * Logging
	 */
	private static final IbiLoggerInterface LOG = Log.getLog(ExchangeTable.class.getName());
	
	/**
	 * Lock for table changes; replaced wholesale by loadTable.
	 */
	private Hashtable exchangeHashtable = null;
	/**
	 * Static, so every table uses the FileManager given to the latest constructor.
	 */
	private static FileManager fm = null;

	public ExchangeTable(FileManager fileManager) throws IOException {
		fm = fileManager;
                if (Log.DEBUG_MODE){
		   LOG.debug("in constructor of exchtable");
                }
		if (fm.existsAppData("exchRcvTable.xml")) {
                        if (Log.DEBUG_MODE){
			    LOG.debug("loading table from file");
                        }
			loadTable();
		} else{ 
                        if (Log.DEBUG_MODE){
                           LOG.debug("creating new exchtable");
                        }
			exchangeHashtable = new Hashtable();
		}
	}
	
	/**
	 * Removes entries whose stored time is at or before the current time minus one calendar month,
	 * so an entry 31 days old is always removed. The result is not saved here; it is written on
	 * the next save.
	 */
	private void purgeTable() {
		long currentDate = System.currentTimeMillis();
		synchronized (exchangeHashtable) {
			Enumeration em = exchangeHashtable.keys();
			while (em.hasMoreElements()) {
				String filesignature = (String)em.nextElement();
				Vector tempvt = (Vector) exchangeHashtable.get(filesignature);
				Long sd = (Long)tempvt.elementAt(1);
     
				Calendar syscal = Calendar.getInstance();
				Date d1 = new Date(currentDate);
				syscal.setTime(d1);
				syscal.add(Calendar.MONTH, -1);

				d1 = syscal.getTime();
				Date d2 = new Date(sd.longValue());
				if ( (d2.getTime() <= d1.getTime()) ){
 				  exchangeHashtable.remove(filesignature);
			        }
			}
		}
	}


	/**
	 * Deletes the old file before writing and returns writeAppData's result.
	 */
	private boolean saveTable() throws IOException {
		boolean ok = false;
		String tablestr = null;
		synchronized (exchangeHashtable) {
			tablestr = ExchangeTableUtils.toXmlString(exchangeHashtable).toString();
			try {
				if (fm.existsAppData("exchRcvTable.xml"))
					fm.deleteAppData("exchRcvTable.xml");
				ok = fm.writeAppData("exchRcvTable.xml", tablestr.getBytes("UTF-8"));
			} catch (IOException e) {
					throw e;
			}
		}
		return ok;
	}

	private void loadTable() throws IOException {
		try {
			byte[] data = null;
			data = fm.readAppData("exchRcvTable.xml");
			if (data != null) {
				String datastr = new String(data, "UTF-8");
				exchangeHashtable = ExchangeTableUtils.loadFromXmlString(datastr);
			} else {
				exchangeHashtable = new Hashtable();
			}	
		} catch (IOException e) {
			throw e;
		}
    
		purgeTable();
	}

    	/**
    	 * Example: ("a.txt", 100, 5, "src") gives "a.txt,100,5,src".
    	 */
    	public static String createFileSignature (String fileName, long fileSize, long modDate, String source) {
			return fileName+","+fileSize+","+modDate+","+source;
		}

	/**
	 * A repeated signature replaces the earlier entry and refreshes its time. Returns whether
	 * saving succeeded.
	 */
	public boolean newTransfer(String fileSignature, String localFile) throws InvalidParameterException, IOException {
		if (fileSignature == null || localFile == null) throw new InvalidParameterException("Invalid parameters");
		boolean ok = false;
		synchronized(exchangeHashtable) {
			if (exchangeHashtable != null) {
				Vector vt = new Vector();
				vt.addElement(localFile);
				vt.addElement(new Long(System.currentTimeMillis()));
				exchangeHashtable.put(fileSignature, vt);
				ok = saveTable();
			}
		}
		return ok;	
	}

	/**
	 * Remove file transfer request information from the table after transfer completes.
	 * 
	 * @param fileSignature - file to be removed from table
	 * @throws InvalidParameterException - requested file signature or parameter is null
	 * @throws IOException
	 */
	public void transferCompleted(String fileSignature)	throws InvalidParameterException, IOException {
		if (fileSignature == null) throw new InvalidParameterException("Invalid parameter");
		if (exchangeHashtable != null) {
			if (exchangeHashtable.containsKey(fileSignature)) {
				exchangeHashtable.remove(fileSignature);
				saveTable();
			}
		}
	}
 	

  /**
   * Returns the stored local path for the signature, or null when it is unknown.
   */
  public String fileForExistingTransfer(String fileSignature) throws InvalidParameterException {
	if (fileSignature == null) throw new InvalidParameterException("Invalid parameter");
	String localfile = null;
	if (exchangeHashtable != null && exchangeHashtable.containsKey(fileSignature)) {
			Vector tempvect = (Vector)(exchangeHashtable.get(fileSignature));
			localfile = (String)tempvect.elementAt(0);
	}
	return localfile;
}


}
