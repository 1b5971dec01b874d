package org.sysavex.communication.common;

import java.io.IOException;
import java.io.InputStream;

import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.filemanager.FileManager;
import org.sysavex.filemanager.IbiOutputStream;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This class transfer the content of an http download to the local file manager. 
 * The content is read from a CommonHttpInterface opened on the
 * provided URL corresponding to the destination file. In this class the
 * complete file is transfered to the local file.
 */
public class HTTPDownload extends Thread {

	private static final IbiLoggerInterface LOG = Log.getLog(HTTPDownload.class.getName());

	/**
	 * the reference to the file manager
	 */
	private FileManager fm;

	/**
	 * the url that points to the content to download
	 */
	private String downloadUrl;

	/**
	 * the local filename which addresses the local file
	 */
	private String localFilename;

	/**
	 * true if the content folder is the user content folder, 
	 * false if it is the application data folder
	 */
	private boolean isUserContent;

	/**
	 * indicates if the download is complete
	 */
	private boolean isDownloadComplete;

	/**
	 * true if the transfer was completed with success
	 */
	private boolean isDownloadSuccess;

	/**
	 * the actual progress of the download
	 */
	private int currentTransferAchieved;

	/**
	 * the expected byte size of the file to transfer
	 */
	private long expectedByteSize;
	
	/**
	 * the callback interface for transfer progress indications
	 */
	private HttpDownloadListenner callback;

	/**
	 * HTTP Content Type header
	 */
	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * constant for the token "multipart/form-data"
	 */
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";

	/**
	 * Only changed when Log.DEBUG_MODE is on: incremented when run() starts and decremented at the
	 * end of run(), which the success and cancel paths return before reaching.
	 */
	public static int debugCounterDownloadThreads = 0;

	/**
	 * Constructor of the HttpDownload object. If keepExistingFile is set to true
	 * the download object tests if the local file already exists. If this is the 
	 * case the download is considered successful and does nothing.  
	 * @param callback
	 * @param fm
	 * @param downloadUrl
	 * @param expectedByteSize
	 * @param localFilename
	 * @param isUserContent
	 * @param keepExistingFile
	 */
	public HTTPDownload(HttpDownloadListenner callback, FileManager fm, 
			String downloadUrl, long expectedByteSize, String localFilename, 
			boolean isUserContent, boolean keepExistingFile){
		// initialize the object
		this.fm = fm;
		this.downloadUrl = downloadUrl;
		this.localFilename = localFilename;
		this.isUserContent = isUserContent;
		this.callback = callback;
		this.expectedByteSize = expectedByteSize;
		this.currentTransferAchieved = 0;
		this.isDownloadComplete = false;
		this.isDownloadSuccess = false;
		
		// check if file already exists
		if(keepExistingFile){
			// An IOException from the existence check counts as "not there", so the download goes
			// ahead.
			boolean ok = false;
			try {
				if(isUserContent){
					ok = fm.existsUserContent(localFilename);
				} else {
					ok = fm.existsAppData(localFilename);
				}				
			} catch (IOException e) {}
			if(ok){
				
				// The thread is never started here: waitCompleted() returns true at once and no
				// callback fires, so callers use triggerCompletedCallback() for the notice.
				this.isDownloadComplete = true;
				this.isDownloadSuccess = true;
				// download done : we are done here
				return;				
			}
		}
		
		// start the thread
		this.start();		
	}
	
	/**
	 * Blocks until the worker or cancelTransfer() sets isDownloadComplete; the loop re-checks the
	 * flag after every wakeup, and an interrupt returns false without changing the state.
	 */
	public boolean waitCompleted() {
		synchronized (this) {
			for (;;) {
				if (isDownloadComplete){
					if(Log.DEBUG_MODE) {
						LOG.debug("Download completed but correct ? "+isDownloadSuccess);
					}
					return isDownloadSuccess;
				}
				try {
					if(Log.DEBUG_MODE) {
						LOG.debug("waiting for download to complete ... ");
					}
					// wait for notify()
					this.wait();
				} catch (InterruptedException e) {
					if(Log.DEBUG_MODE) {
						LOG.debug("#### waiting tranfer InterruptedException ");
						e.printStackTrace();
					}
					return false;
				}

			}
		}

	}

	public boolean isDownloaded() {
		synchronized (this) {
			return isDownloadComplete;
		}
	}
	
	/**
	 * this method calls the callback for a successful completed download
	 * It is important that this method is called not inside a callback to avoid
	 * dead lock situations.
	 */
	public void triggerCompletedCallback() {
		synchronized (this) {
			if (isDownloadSuccess && isDownloadComplete) {
				callback.downloadCompleted(this);
			}
		}
	}

	/**
	 * cancels the transfer of this download object and removes the temporary created file
	 * @return true if the transfer was canceled successfully
	 */
	public boolean cancelTransfer() {
		// Fast path without the lock; the flag is tested again under the lock so only one caller
		// can cancel.
		if (isDownloadComplete) {
			return false;
		}
		synchronized (this) {
			if (isDownloadComplete) {
				return false;
			}
			// The flags are set before the wakeup so waiters return false, and the run loop takes
			// its cancel branch at its next check.
			isDownloadSuccess = false;
			isDownloadComplete = true;
			this.notifyAll();
			this.interrupt();
			
			// delete the not completed file
			try {
				if(isUserContent){
					this.fm.deleteUserContent(localFilename);
				} else {
					this.fm.deleteAppData(localFilename);
				}
			} catch (IOException e) {}
			
			return true;
		}
	}

	/**
	 * get back the local filename
	 */
	public String getLocalFilename() {
		return localFilename;
	}

	/**
	 * achieved size
	 * 
	 * @return
	 */
	public int getCurrentTransferAchieved() {
		return currentTransferAchieved;
	}

	/**
	 * expected size
	 * 
	 * @return
	 */
	public long getExpectedByteSize() {
		return expectedByteSize;
	}

	/**
	 * releases the download (should be called when download is completly done)
	 */
	public void releaseDownload() {
		synchronized (this) {
			// With callback null, run() skips all further progress, completion and failure
			// notices.
			this.interrupt();
			callback = null;
		}
	}

	public void run() {
		if(Log.DEBUG_MODE){
			LOG.debug("HTTPDOWNLOAD THREAD ADD " + (++debugCounterDownloadThreads));
		}


		// Null when the class cannot be loaded or the open fails; both lead to the failure block
		// at the end.
		CommonHttpInterface conn = openHttpConnectionForDownload();

		if (conn != null) {
			try {
				// extract the input stream from the http interface
				// this stream will be used to copy the bits to the local
				// file system
				InputStream is = conn.getIs();

				// open
				IbiOutputStream ios = new IbiOutputStream(fm, localFilename, isUserContent);

				// buffer for the incoming packet
				byte[] tmpBuf = new byte[100000]; 
				
				// last read
				int count = 0;
				// count starts at 0 so the loop is entered; it ends only when read returns -1, and
				// a read of 0 bytes writes nothing.
				while (count > -1) {

					// Cancel path: notifies failure, deletes the partial file and returns, so the
					// final failure block is not run.
					if (isDownloadComplete) {
						// the transfer was canceled meanwhile
						synchronized (this) {
							if (callback != null) {
								callback.downloadFailed(this);
							}
							this.notify();
							try {
								if(isUserContent){
									this.fm.deleteUserContent(localFilename);
								} else {
									this.fm.deleteAppData(localFilename);
								}
							} catch (IOException e){
								if(Log.DEBUG_MODE) {
									LOG.debug("#### tranfer IOException ");
									e.printStackTrace();
								}
							}
							return;
						}
					}

					count = is.read(tmpBuf, 0, tmpBuf.length);
					if (count > 0) {
						// The block is written and reported before the counter grows, so at the
						// first callback after a full 100000-byte read
						// getCurrentTransferAchieved() still returns 0.
						ios.write(tmpBuf, 0, count);
						if (callback != null) {
							callback.downloadBlockReceived(this);
						}
						// The total is kept in an int, so past Integer.MAX_VALUE bytes it wraps
						// negative, unlike the long expectedByteSize.
						currentTransferAchieved += count;

					}

				}
				if(Log.DEBUG_MODE) {
					LOG.debug("#### tranfer completed total "
							+ currentTransferAchieved + " and last " + count);
				}

				// A failing close is ignored and the download is still reported as successful.
				try {
					conn.close();
					conn = null;
				} catch (IOException e1) {
				}
				// Both flags are set under the lock before notify() so a waiter sees a consistent
				// result.
				synchronized (this) {
					isDownloadSuccess = true;
					isDownloadComplete = true;
					if (callback != null) {
						callback.downloadCompleted(this);
					}
					this.notify();
					return;
				}

			} catch (IOException e) {
				if(Log.DEBUG_MODE) {
					LOG.debug("#### tranfer IOException 2 cannot write file "+localFilename);
					e.printStackTrace();
				}

				try {
					conn.close();
					conn = null;
				} catch (Exception e1) {
				}
			}

		} else {
			// unable to open http connection ! finished here
			if(Log.DEBUG_MODE) {
				LOG.warn("#### unable to open HTTP connection");
			}
		}

		// Reached when the connection could not be opened or the copy threw IOException;
		// localFilename is deleted from its content area and a delete error is only logged.
		synchronized (this) {
			
			// delete the not completed file
			try {
				if(isUserContent){
					this.fm.deleteUserContent(localFilename);
				} else {
					this.fm.deleteAppData(localFilename);
				}
			} catch (IOException e){
				if(Log.DEBUG_MODE) {
					LOG.warn("unable to delete user content file "+localFilename);
				}
			}
			
			// transfer was not complete
			isDownloadSuccess = false;
			isDownloadComplete = true;
			if (callback != null) {
				callback.downloadFailed(this);
			}
			this.notify();
		}
		if (Log.DEBUG_MODE) {
			LOG.debug("HTTPDOWNLOAD THREAD END " + (--debugCounterDownloadThreads));
		}
	}

	/**
	 * opens the http connection for the download
	 * @return the opened connection or null on failure
	 */
	private CommonHttpInterface openHttpConnectionForDownload() {
		CommonHttpInterface conn = null;

		// create common http object
		try {
			// open http connection
			if(Log.DEBUG_MODE){
				LOG.trace("Creating http connection object");
			}
			// The implementation is loaded by name at run time; each failure caught below gives
			// null instead of an exception.
			conn = (CommonHttpInterface) Class.forName(
									"org.sysavex.communication.proxy.CommonHttp")
									.newInstance();
			// The boundary is the current time in milliseconds, e.g. 123456789 gives
			// "multipart/form-data; boundary=123456789".
			String boundary = Long.toString(System.currentTimeMillis());
			conn.setRequestProperty(CONTENT_TYPE, MULTIPART_FORM_DATA
					+ "; boundary=" + boundary);
			if(Log.DEBUG_MODE) {
				LOG.debug("Opening http connection to "+downloadUrl);
			}
			conn.open(downloadUrl);
			if(Log.DEBUG_MODE){
				LOG.trace("connection open");
			}

		} catch (InstantiationException e) {
			if(Log.DEBUG_MODE) {
				LOG.warn("#### InstantiationException "+e.getMessage());
			}
			return null;
		} catch (IllegalAccessException e) {
			if(Log.DEBUG_MODE) {
				LOG.warn("#### IllegalAccessException "+e.getMessage());
			}
			return null;
		} catch (ClassNotFoundException e) {
			if(Log.DEBUG_MODE) {
				LOG.warn("#### ClassNotFoundException "+e.getMessage());
			}
			return null;
		} catch (IOException e) {
			if(Log.DEBUG_MODE) {
				LOG.warn("#### IOException "+e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		return conn;
	}
}
