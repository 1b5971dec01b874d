package org.sysavex.filemanager;

import java.net.URLConnection;

/**
 * Maps file names to MIME types, using the platform file name map
 */
public class MimeMap {

	/**
	 * Create a MIME map
	 */
	public MimeMap() {
	}

	/**
	 * Returns the MIME type of the given file
	 * 
	 * @param fileName
	 *            absolute path of the file
	 * @return MIME type, null if unknown
	 */
	public String getContentTypeFor(String fileName) {
		return URLConnection.getFileNameMap().getContentTypeFor(fileName);
	}
}
